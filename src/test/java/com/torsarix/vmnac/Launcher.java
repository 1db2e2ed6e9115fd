package com.torsarix.vmnac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays the device and starts the app as its user does, then prints what the user sees.
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=URI] [-Dclick=VIEW_ID] [-Dvmnac.api_url=URL]
 * -Dwifi=off starts with the device's Wi-Fi off, -Dkeystore=locked with its credential storage locked.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(!"off".equals(System.getProperty("wifi")));
        if ("locked".equals(System.getProperty("keystore"))) {
            shadowOf(wifiManager).setAddNetworkFailure();
        }
        Activity activity = launch(System.getProperty("link")).get();
        settle();
        String click = System.getProperty("click");
        if (click != null) {
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            settle();
        }

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            System.out.println("Wi-Fi network: " + network.SSID + ", EAP " + WifiEnterpriseConfig.Eap.strings[network.enterpriseConfig.getEapMethod()]);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started activity: action " + next.getAction() + ", data " + next.getData()
                    + ", component " + next.getComponent() + ", flags 0x" + Integer.toHexString(next.getFlags()));
        }
    }

    /** Starts the activity that the manifest resolves: the launcher one without a link, else the one that opens the link. */
    static ActivityController<? extends Activity> launch(String link) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = link == null ? packageManager.getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo activity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper until no progress dialog shows, for 10 seconds at most. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
                return;
            }
            Thread.sleep(100);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  Image: " + (icon > 0 ? view.getResources().getResourceEntryName(icon) : "?"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
