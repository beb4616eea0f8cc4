/*
 * Routes every decoded message by what its session already is. A first Request with command 147
 * tags the session as a sub-connection of the client named in its id. Any other first Request is a
 * login: it creates a client, registers it in ActiveProxyServerSocket's shared registry and calls
 * the host back. Later Status messages are matched to the command recorded under their id. Close
 * and error events reach a client only through its current main session, so a session replaced by
 * a newer login of the same id is ignored.
 */
package com.ralvidex.proxy.active.server.handler;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.client.callback.DisconnectedCallback;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Turns an agent's first Request into a logged-in client or one of its sub-connections, hands the
 * agent's answers to its client and tells the client and the host when a session closes.
 */
public class ActiveProxyServerSocketHandler extends IoHandlerAdapter {
    /**
     * Marks a sub-connection. Once it is set, further Requests on that session are ignored, and
     * sessionClosed takes the sub-connection path instead of the main-session one.
     */
    private static final String REQUEST_ID_ATTRIBUTE = "requestId";

    private final LoginCallback loginCallback;
    private final DisconnectedCallback disconnectedCallback;

    public ActiveProxyServerSocketHandler(LoginCallback loginCallback, DisconnectedCallback disconnectedCallback) {
        this.loginCallback = loginCallback;
        this.disconnectedCallback = disconnectedCallback;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof PrimaryProtocol.Status) {
            onStatus(session, (PrimaryProtocol.Status) message);
        } else if (message instanceof PrimaryProtocol.Request && !session.containsAttribute(REQUEST_ID_ATTRIBUTE)) {
            PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
            // The id is stored before the lookup. An unknown id is therefore still closed as a
            // sub-connection: sessionClosed finds no client for it and stops, and a later Request
            // cannot turn the session into a login.
            if (request.getCommand() == 147) {
                session.setAttribute(REQUEST_ID_ATTRIBUTE, request.getId());
                ActiveProxyClient client = getClientOfRequest(request.getId());
                if (client != null) {
                    client.addNewConnection(request.getId(), session);
                } else {
                    session.closeNow();
                }
            } else {
                onLogin(session, request);
            }
        }
    }

    private void onLogin(IoSession session, PrimaryProtocol.Request request) throws Exception {
        ActiveProxyClient client = new ActiveProxyClient(session, request.getId(), request.getRequestDetails());
        if (!client.isValid()) {
            ActiveProxyServerSocket.logInfo("service.active.dc.login.invalid", client.getClientId(),
                    session.getId(), client.getHostname());
            session.closeNow();
            return;
        }

        // From here on the codec reads this session with the response decoder, and getMainClient
        // can find the client. The host callback runs only after registration, so the callback can
        // look the client up.
        ActiveProxyUtils.setCustomSessionId(session, client.getClientId());
        ActiveProxyServerSocket.addClient(client);
        ActiveProxyServerSocket.logInfo("service.active.dc.login", client.getClientId(), session.getId(), client);
        loginCallback.onLogin(client);
    }

    /**
     * The command a Status answers is the one sendRequest stored under the request id.
     */
    private void onStatus(IoSession session, PrimaryProtocol.Status status) throws Exception {
        // The attribute is removed before any check, so an answer on a replaced session leaves
        // nothing behind. A missing or non-Integer value means sendRequest never recorded that id.
        Object command = session.removeAttribute(status.getId());
        ActiveProxyClient client = getMainClient(session);
        if (client == null || !(command instanceof Integer)) {
            return;
        }

        // Only code 0 counts as success. Any other code, e.g. 1, calls the matching handler with
        // false.
        boolean succeeded = status.getCode() == 0;
        ActiveProxyServerSocket.logDebug("service.active.dc.response", client.getClientId(), session.getId(),
                ActiveProxyUtils.getHumanCommand((Integer) command), status.getCode());
        switch ((Integer) command) {
            case 0 -> client.onPingResponse(succeeded);
            case 145 -> client.onAcceptResponse(succeeded);
            case 146 -> client.onRejectResponse(succeeded);
            case 147 -> client.onCreateNewConnectResponse(succeeded);
            case 148 -> client.onUpdateNewCertificateResponse(succeeded);
            // Codes outside the five handled commands are logged above and otherwise dropped.
            default -> { }
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        String requestId = (String) session.getAttribute(REQUEST_ID_ATTRIBUTE);
        if (requestId != null) {
            ActiveProxyClient client = getClientOfRequest(requestId);
            if (client != null) {
                client.disconnected(requestId);
            }
            return;
        }

        // A main session replaced by a newer login finds no client here. The newer client is
        // therefore neither marked disconnected nor reported to the host.
        ActiveProxyClient client = getMainClient(session);
        if (client != null) {
            client.onDisconnected();
            disconnectedCallback.onDisconnected(client);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        ActiveProxyServerSocket.logError("service.active.dc.session.exception",
                ActiveProxyUtils.getCustomSessionId(session), session.getId(), cause);
        ActiveProxyClient client = getMainClient(session);
        if (client != null) {
            client.onException();
        }
    }

    /**
     * The client whose main session this is; null for a session that has not logged in, or one
     * that a newer login of the same client has replaced.
     */
    private ActiveProxyClient getMainClient(IoSession session) throws Exception {
        String clientId = ActiveProxyUtils.getCustomSessionId(session);
        ActiveProxyClient client = clientId != null ? ActiveProxyServerSocket.getClient(clientId) : null;
        return client != null && client.isCurrentMainSession(session) ? client : null;
    }

    /**
     * A sub-connection's request id is the client id, "~" and a counter (see generateRequestId).
     */
    private ActiveProxyClient getClientOfRequest(String requestId) throws Exception {
        // E.g. "c1~1-5" gives "c1". lastIndexOf lets the client id contain "~" itself. An id
        // without "~", or one that starts with it, yields null.
        int end = requestId.lastIndexOf('~');
        return end > 0 ? ActiveProxyServerSocket.getClient(requestId.substring(0, end)) : null;
    }
}
