package com.torsarix.vmnac.eap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.torsarix.vmnac.R;
import com.torsarix.vmnac.exceptions.KeyStoreLockedException;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class Utils {

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Adds the configuration to the device's WiFi, enables it and connects to it.
     * @param disableOthers whether the other configured networks are disabled, so that the device connects to this one
     * @return true when the network was added, enabled and the device reconnects
     * @throws KeyStoreLockedException when a network with certificates is refused, as the credential storage is locked
     */
    public static boolean connectToRouter(Context context, WifiConfiguration configuration, boolean disableOthers) throws KeyStoreLockedException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        int networkId = wifiManager.addNetwork(configuration);
        if(networkId == -1) {
            WifiEnterpriseConfig enterpriseConfig = configuration.enterpriseConfig;
            if(enterpriseConfig != null && (enterpriseConfig.getCaCertificate() != null || enterpriseConfig.getClientCertificate() != null))
                throw new KeyStoreLockedException();
            return false;
        }

        return wifiManager.enableNetwork(networkId, disableOthers) && wifiManager.reconnect();
    }

    public static void displayWiFiAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wifi_disabled_title)
                .setMessage(R.string.wifi_disabled)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static X509Certificate convertCertificate(String certificate) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
    }

    /**
     * @param pem RSA private key in PKCS#8 PEM ("-----BEGIN PRIVATE KEY-----")
     */
    public static PrivateKey convertPem(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "");
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
