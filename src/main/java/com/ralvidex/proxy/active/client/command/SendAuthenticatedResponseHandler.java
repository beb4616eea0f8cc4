package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

/**
 * Answers the agent's login with a success Status. It holds no key, so it writes straight to
 * the session instead of going through sendRequest.
 */
public class SendAuthenticatedResponseHandler extends AbstractSendCommandHandler {

    public SendAuthenticatedResponseHandler(ActiveProxyClient client) {
        super(client);
    }

    public void process(String clientId, IoSession session) {
        session.write(PrimaryProtocol.Status.newBuilder().setCode(0).setId(clientId).build());
    }
}
