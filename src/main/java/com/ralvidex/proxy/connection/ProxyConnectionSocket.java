/*
 * TLS settings for proxy sockets: only TLS 1.2 and 1.3, plus six AES-GCM suites, the TLS 1.3 ones
 * first, then ECDHE with ECDSA or RSA.
 */
package com.ralvidex.proxy.connection;

public class ProxyConnectionSocket {
    public static final String[] ENABLED_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    public static final String[] ENABLED_CIPHERS = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };
}
