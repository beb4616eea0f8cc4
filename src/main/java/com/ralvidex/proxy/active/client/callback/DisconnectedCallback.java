package com.ralvidex.proxy.active.client.callback;

import com.ralvidex.proxy.active.client.ActiveProxyClient;

/**
 * Implemented by the host: called when a client's main session has closed.
 */
public interface DisconnectedCallback {
    void onDisconnected(ActiveProxyClient client);
}
