/*
 * Sends REJECT_CONNECT (146) under a fresh random id through sendRequest with the key. The agent's
 * Status for that id is passed to onRejectResponse by the server handler.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import java.util.UUID;

import org.apache.mina.core.session.IoSession;

public class SendRejectCommandHandler extends AbstractSendCommandHandler {

    public SendRejectCommandHandler(ActiveProxyClient client) {
        super(client);
    }

    public void process(String clientId, IoSession session, byte[] key) throws Exception {
        sendRequest(session, PrimaryProtocol.Request.newBuilder()
                .setCommand(146)
                .setId(UUID.randomUUID().toString()), key);
    }
}
