package com.ralvidex.proxy.active.client.callback;

import com.ralvidex.proxy.active.client.ActiveProxyClient;

/**
 * Implemented by the host: called with each valid client that has logged in.
 */
public interface LoginCallback {
    void onLogin(ActiveProxyClient client) throws Exception;
}
