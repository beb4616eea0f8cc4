package com.ralvidex.proxy.active.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for a host's own key material: loads stubs/test-keystore.p12 (PKCS12, self-signed,
 * CN=localhost, password "changeit"), for the example, the stand-in agent and the tests. Paths are
 * relative to the project folder, where Maven runs them.
 */
public class TestKeyStore {
    private static final String PATH = "stubs/test-keystore.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyStore load() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(PATH)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public static KeyManagerFactory keyManagers() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(), PASSWORD);
        return kmf;
    }

    public static TrustManagerFactory trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load());
        return tmf;
    }
}
