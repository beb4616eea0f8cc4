/*
 * Asks the agent for a sub-connection (147). The caller supplies the request id because the
 * agent's new session sends it back, and the server handler finds the client from the text before
 * its last "~".
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendRequireNewConnectCommandHandler extends AbstractSendCommandHandler {

    public SendRequireNewConnectCommandHandler(ActiveProxyClient client) {
        super(client);
    }

    public void process(IoSession session, byte[] key, String requestId) throws Exception {
        sendRequest(session, PrimaryProtocol.Request.newBuilder()
                .setCommand(147)
                .setId(requestId), key);
    }
}
