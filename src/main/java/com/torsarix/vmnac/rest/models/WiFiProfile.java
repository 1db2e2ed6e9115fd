package com.torsarix.vmnac.rest.models;

import android.net.wifi.WifiConfiguration;

import com.torsarix.vmnac.eap.EapPEAP;
import com.torsarix.vmnac.eap.EapTLS;
import com.torsarix.vmnac.eap.EapTTLS;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * WiFi profile returned by the Onboarding REST API.
 */
public class WiFiProfile {

    private String ssid;
    private String eapMethod;
    private String identity;
    private String password;
    private String caCertificate;
    private String clientCertificate;
    private String privateKey;
    private String privateKeyId;
    private int priority;
    private boolean hidden;

    /**
     * Builds the WifiConfiguration of this profile with the class of its EAP method (PEAP, TLS or TTLS).
     */
    public WifiConfiguration getWifiConfiguration() throws ReflectiveOperationException, GeneralSecurityException, IOException {
        switch (eapMethod) {
            case "PEAP":
                return EapPEAP.getWifiConfiguration(ssid, identity, password, caCertificate, priority, hidden);
            case "TLS":
                return EapTLS.getWifiConfiguration(ssid, identity, clientCertificate, privateKey, privateKeyId, caCertificate, priority, hidden);
            case "TTLS":
                return EapTTLS.getWifiConfiguration(ssid, identity, password, caCertificate, priority, hidden);
            default:
                throw new IllegalArgumentException("Unknown EAP method: " + eapMethod);
        }
    }
}
