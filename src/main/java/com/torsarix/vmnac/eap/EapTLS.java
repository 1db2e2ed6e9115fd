/*
 * Builds a WifiConfiguration for a WPA/WPA2 enterprise network that authenticates with EAP-TLS,
 * using a client certificate and private key plus a CA certificate. getWifiConfiguration chooses
 * the builder by API level: from API 18 a WifiEnterpriseConfig is filled with converted
 * certificate and key objects, while older releases write the same values as strings by reflection
 * into the configuration's enterprise fields. Both builders set identical network, key management,
 * cipher and protocol bits and differ only in how the EAP values are stored.
 */
package com.torsarix.vmnac.eap;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public class EapTLS {

    /**
     * Written as the anonymous identity by both builders.
     */
    private static final String ENTERPRISE_ANON_IDENT = "";

    /**
     * Returns a new configuration not yet saved to the system; the reflection exceptions come from
     * the older path, and the certificate, key and key store exceptions from the API 18 path.
     */
    public static WifiConfiguration getWifiConfiguration(String ssid,
            String identity,
            String clientCertificate,
            String privateKey,
            String privateKeyId,
            String caCertificate,
            int priority,
            boolean hidden) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeySpecException, UnrecoverableKeyException, KeyStoreException {


        // API 18, JELLY_BEAN_MR2, added WifiEnterpriseConfig: SDK 17 goes to preEAPTLSConfig, SDK
        // 18 or higher to postEAPTLSConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return postEAPTLSConfig(ssid, identity, clientCertificate, privateKey, privateKeyId, caCertificate, priority, hidden);
        } else {
            return preEAPTLSConfig(ssid, identity, clientCertificate, privateKey, privateKeyId, caCertificate, priority, hidden);
        }

    }

    private static WifiConfiguration preEAPTLSConfig(String ssid,
            String identity,
            String clientCertificate,
            String privateKey,
            String privateKeyId,
            String caCertificate,
            int priority,
            boolean hidden) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        WifiConfiguration config = new WifiConfiguration();
        // A text SSID must be quoted, so Lab becomes "Lab" with the quote characters stored in the
        // field.
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        config.hiddenSSID = hidden;
        // The allowed sets are BitSets indexed by the framework constants; clearing before setting
        // leaves exactly the listed bits, here WPA_EAP and IEEE8021X.
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // Before API 18 enterprise settings are written through the hidden EnterpriseField class via reflection
        Class<?>[] enterpriseFieldArray = WifiConfiguration.class.getClasses();
        Class<?> enterpriseFieldClass = null;
        // getClasses returns only public member classes, so the hidden type is matched by its
        // binary name and stays null on releases without it.
        for(Class<?> fieldClass : enterpriseFieldArray) {
            if(fieldClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                enterpriseFieldClass = fieldClass;
                break;
            }
        }

        boolean noEnterpriseFieldType = false;
        if(enterpriseFieldClass == null) {
            noEnterpriseFieldType = true;
        }

        // Public fields are matched by exact name; TLS looks up client_cert and private_key where
        // the password-based builders look up password and phase2.
        Field[] wcClassFields = WifiConfiguration.class.getFields();
        Field identityField = null;
        Field anonymousIdentityField = null;
        Field caCertField = null;
        Field clientCertField = null;
        Field privateKeyField = null;
        Field eapField = null;

        for(Field field : wcClassFields) {
            if(field.getName().equals("anonymous_identity")) {
                anonymousIdentityField = field;
            } else if(field.getName().equals("ca_cert")) {
                caCertField = field;
            } else if(field.getName().equals("client_cert")) {
                clientCertField = field;
            } else if(field.getName().equals("eap")) {
                eapField = field;
            } else if(field.getName().equals("identity")) {
                identityField = field;
            } else if(field.getName().equals("private_key")) {
                privateKeyField = field;
            }
        }

        Method setValueMethod = null;
        if(!noEnterpriseFieldType) {
            Method[] methods = enterpriseFieldClass.getMethods();
            // No break here, so the last public method named setValue is the one kept.
            for (Method method : methods) {
                if (method.getName().trim().equals("setValue")) {
                    setValueMethod = method;
                }
            }
        }

        if(!noEnterpriseFieldType) {
            // get(config) returns the EnterpriseField object of this config and setValue stores
            // the text on it; TLS uses no inner method, so no phase2 value is written.
            setValueMethod.invoke(eapField.get(config), "TLS");
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(anonymousIdentityField.get(config), ENTERPRISE_ANON_IDENT);
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(caCertField.get(config), caCertificate);
        }

        if(!noEnterpriseFieldType) {
            // Certificates and the private key are stored as the raw strings received; nothing is
            // parsed on this path.
            setValueMethod.invoke(clientCertField.get(config), clientCertificate);
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(identityField.get(config), identity);
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(privateKeyField.get(config), privateKey);
        }

        // If the EnterpriseField type was absent every reflective write was skipped, so the
        // configuration holds only the network and cipher settings.
        return config;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static WifiConfiguration postEAPTLSConfig(String ssid, String identity, String clientCertificate, String privateKey,
                                         String privateKeyId, String caCertificate, int priority, boolean hidden) throws CertificateException, NoSuchAlgorithmException, IOException, InvalidKeySpecException, IllegalArgumentException, UnrecoverableKeyException, KeyStoreException {

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        config.hiddenSSID = hidden;
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        WifiEnterpriseConfig tlsConfig = new WifiEnterpriseConfig();
        // No phase2 method or password is set; the client proves itself with the key entry below.
        tlsConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS); // 0 - PEAP,  1 - TLS, 2 - TTLS

        // setCaCertificate takes an X509Certificate, so the text is converted first; an exception
        // there propagates and no configuration is returned.
        tlsConfig.setCaCertificate(Utils.convertCertificate(caCertificate));
        tlsConfig.setIdentity(identity);
        // setClientKeyEntry takes the private key and its matching certificate together, so
        // Utils.convertPem must yield a PrivateKey and Utils.convertCertificate an
        // X509Certificate; any exception from either leaves this method before config is touched
        // further.
        tlsConfig.setClientKeyEntry(Utils.convertPem(privateKey), Utils.convertCertificate(clientCertificate));
        tlsConfig.setAnonymousIdentity(ENTERPRISE_ANON_IDENT);

        // Attached only after every setter has run, so the returned configuration always carries
        // the full enterprise settings.
        config.enterpriseConfig = tlsConfig;

        return config;
    }


}
