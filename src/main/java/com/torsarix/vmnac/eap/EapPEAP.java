/*
 * Builds a WifiConfiguration for a WPA/WPA2 enterprise network that authenticates with PEAP and
 * MSCHAPV2 as the inner method, checked against a CA certificate. getWifiConfiguration picks the
 * builder by API level: from API 18 the EAP settings go into a WifiEnterpriseConfig, while older
 * releases write them by reflection into the configuration's own enterprise fields. Both builders
 * set the same network, key management, cipher and protocol bits; only the storage of the EAP
 * values differs.
 */
package com.torsarix.vmnac.eap;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;

public class EapPEAP {

    /**
     * Written as the anonymous identity only by the reflection path; postPEAPConfig sets no
     * anonymous identity.
     */
    private static final String ENTERPRISE_ANON_IDENT = "";

    /**
     * Returns a new configuration that is not yet added to the system; the reflection exceptions
     * come from the pre-API-18 path and CertificateException from the API 18 path.
     */
    public static WifiConfiguration getWifiConfiguration(String ssid,
            String identity,
            String password,
            String caCertificate,
            int priority,
            boolean hidden) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, CertificateException {



        // JELLY_BEAN_MR2 is API 18, the release that added WifiEnterpriseConfig: a device at SDK
        // 17 takes the reflection path, one at 18 or above the public API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return postPEAPConfig(ssid, identity, password, caCertificate, priority, hidden);
        } else {
            return prePEAPConfig(ssid, identity, password, caCertificate, priority, hidden);
        }

    }

    private static WifiConfiguration prePEAPConfig(String ssid,
            String identity,
            String password,
            String caCertificate,
            int priority,
            boolean hidden) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {


        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a text network name in double quotes, so an ssid of Campus is
        // stored as "Campus" with the quote characters included.
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        config.hiddenSSID = hidden;
        // Each allowed set is a BitSet indexed by the framework constants; clearing first leaves
        // exactly the bits set below, whatever the constructor put there.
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
        // getClasses lists public member classes, so the hidden type is matched by its binary
        // name; where it does not exist the loop ends with the class still null.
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

        // getFields returns public fields only; each enterprise field on the configuration is
        // found by its exact name.
        Field[] wcClassFields = WifiConfiguration.class.getFields();
        Field phase2Field = null;
        Field identityField = null;
        Field anonymousIdentityField = null;
        Field passwordField = null;
        Field caCertField = null;
        Field eapField = null;

        for(Field field : wcClassFields) {
            if(field.getName().equals("anonymous_identity")) {
                anonymousIdentityField = field;
            } else if(field.getName().equals("ca_cert")) {
                caCertField = field;
            } else if(field.getName().equals("eap")) {
                eapField = field;
            } else if(field.getName().equals("identity")) {
                identityField = field;
            } else if(field.getName().equals("password")) {
                passwordField = field;
            } else if(field.getName().equals("phase2")) {
                phase2Field = field;
            }
        }

        Method setValueMethod = null;
        if(!noEnterpriseFieldType) {
            Method[] methods = enterpriseFieldClass.getMethods();
            // The loop has no break, so if several public methods are named setValue the last one
            // returned is used.
            for (Method method : methods) {
                if (method.getName().trim().equals("setValue")) {
                    setValueMethod = method;
                }
            }
        }

        if(!noEnterpriseFieldType) {
            // Each field holds an EnterpriseField object belonging to this config, so get(config)
            // fetches it and setValue stores the text on it; phase2 takes the auth=NAME form.
            setValueMethod.invoke(eapField.get(config), "PEAP");
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(phase2Field.get(config), "auth=MSCHAPV2");
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(anonymousIdentityField.get(config), ENTERPRISE_ANON_IDENT);
        }

        if(!noEnterpriseFieldType) {
            // On this path the CA certificate is stored as the string it arrived as, with no
            // conversion.
            setValueMethod.invoke(caCertField.get(config), caCertificate);
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(identityField.get(config), identity);
        }

        if(!noEnterpriseFieldType) {
            setValueMethod.invoke(passwordField.get(config), password);
        }


        // When the EnterpriseField type was not found, every reflective step above is skipped and
        // the configuration carries only the network and cipher settings.
        return config;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static WifiConfiguration postPEAPConfig(String ssid,
            String identity,
            String password,
            String caCertificate,
            int priority,
            boolean hidden) throws CertificateException {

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

        // Filled completely before being attached to config below, so a throwing setter means no
        // configuration is returned at all.
        WifiEnterpriseConfig peapConfig = new WifiEnterpriseConfig();
        peapConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP); // 0 - PEAP,  1 - TLS, 2 - TTLS
        peapConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        // setCaCertificate takes an X509Certificate, so the text certificate goes through
        // Utils.convertCertificate first; any exception from it propagates to the caller.
        peapConfig.setCaCertificate(Utils.convertCertificate(caCertificate));
        peapConfig.setIdentity(identity);
        peapConfig.setPassword(password);

        config.enterpriseConfig = peapConfig;

        return config;
    }


}
