package com.torsarix.vmnac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * WifiConfigActivity opened by the portal's link, against an API on 127.0.0.1 that answers the stand-in's sample profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigActivityTest {

    private static HttpServer server;
    private static String issuedQuery;
    private static byte[] profile;

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/onboarding/android/profile", exchange -> {
            if (profile == null) {
                exchange.close(); // drops the connection
                return;
            }
            boolean issued = exchange.getRequestURI().getQuery().equals(issuedQuery);
            exchange.sendResponseHeaders(issued ? 200 : 404, issued ? profile.length : -1);
            if (issued) {
                exchange.getResponseBody().write(profile);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("vmnac.api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/onboarding/android/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String sample(String token) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/profiles/" + token + "_device1.json")));
    }

    /** The API answers json for token and device1; the portal's link then opens the app with the link's token. */
    private static ActivityController<? extends Activity> open(String token, String json, String linkToken) throws Exception {
        issuedQuery = "token=" + token + "&identifier=device1";
        profile = json == null ? null : json.getBytes();
        ActivityController<? extends Activity> controller = Launcher.launch("vmnac://onboarding?token=" + linkToken + "&identifier=device1");
        assertTrue(controller.get() instanceof WifiConfigActivity);
        Launcher.settle();
        return controller;
    }

    private static ActivityController<? extends Activity> open(String token) throws Exception {
        return open(token, sample(token), token);
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiEnterpriseConfig onlyNetwork(String ssid, int eapMethod) {
        List<WifiConfiguration> networks = wifiManager().getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals(ssid, networks.get(0).SSID);
        assertEquals(eapMethod, networks.get(0).enterpriseConfig.getEapMethod());
        return networks.get(0).enterpriseConfig;
    }

    private static void assertScreen(Activity activity, int icon, int text, int textId, int backVisibility) {
        ImageView resultIcon = activity.findViewById(R.id.result_icon);
        assertEquals(icon, shadowOf(resultIcon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(textId)).getText().toString());
        assertEquals(backVisibility, activity.findViewById(R.id.back_button).getVisibility());
    }

    private static void assertSuccess(Activity activity) {
        assertScreen(activity, R.drawable.ic_done, R.string.success, R.id.result_success_text, View.INVISIBLE);
        assertEquals(activity.getString(R.string.success_desc), ((TextView) activity.findViewById(R.id.result_success_desc)).getText().toString());
    }

    private static void assertError(Activity activity) {
        assertScreen(activity, R.drawable.ic_report_problem, R.string.error, R.id.result_error_text, View.VISIBLE);
    }

    @Test
    public void peapProfileConfiguresWifiAndFinishesOnReturn() throws Exception {
        ActivityController<? extends Activity> controller = open("peap");

        WifiEnterpriseConfig config = onlyNetwork("\"Campus-PEAP\"", WifiEnterpriseConfig.Eap.PEAP);
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, config.getPhase2Method());
        assertEquals("alice", config.getIdentity());
        assertEquals("CN=Onboarding Example CA", config.getCaCertificate().getSubjectX500Principal().getName());
        assertSuccess(controller.get());

        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tlsProfileSetsClientKeyAndCaCertificate() throws Exception {
        Activity activity = open("tls").get();

        WifiEnterpriseConfig config = onlyNetwork("\"Campus-TLS\"", WifiEnterpriseConfig.Eap.TLS);
        assertEquals("CN=device1", config.getClientCertificate().getSubjectX500Principal().getName());
        assertNotNull(config.getClientPrivateKey());
        assertEquals("CN=Onboarding Example CA", config.getCaCertificate().getSubjectX500Principal().getName());
        assertSuccess(activity);
    }

    @Test
    public void ttlsProfileSetsCaCertificate() throws Exception {
        Activity activity = open("ttls").get();

        WifiEnterpriseConfig config = onlyNetwork("\"Campus-TTLS\"", WifiEnterpriseConfig.Eap.TTLS);
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, config.getPhase2Method());
        assertEquals("bob", config.getIdentity());
        assertNotNull(config.getCaCertificate());
        assertSuccess(activity);
    }

    @Test
    public void unknownTokenShowsErrorAndBackStartsMainActivity() throws Exception {
        Activity activity = open("peap", sample("peap"), "unknown").get();

        assertError(activity);
        activity.findViewById(R.id.back_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void wifiOffShowsAlertAndAddsNothing() throws Exception {
        wifiManager().setWifiEnabled(false);
        Activity activity = open("peap").get();

        assertEquals(activity.getString(R.string.wifi_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());
        assertError(activity);
    }

    @Test
    public void lockedCredentialStorageShowsError() throws Exception {
        shadowOf(wifiManager()).setAddNetworkFailure();
        Activity activity = open("tls").get();

        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());
        assertError(activity);
    }

    @Test
    public void unusableProfileOrApiShowsError() throws Exception {
        assertError(open("peap", sample("peap").replace("\"PEAP\"", "\"LEAP\""), "peap").get());
        assertError(open("ttls", sample("ttls").replace("MII", "XXX"), "ttls").get());
        assertError(open("peap", null, "peap").get());
        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());
    }
}
