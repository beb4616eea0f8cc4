package com.ralvidex.proxy.active.stubs;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the remote agent (the transporter), the separate program that connects out to the
 * active proxy from its own network. A plain SSLSocket client that trusts the test keystore: it logs
 * in with a client id and "internalIp;internalPort;tid;passCode;transporterVersion", then answers
 * every command the server sends. A command's token must be HMAC-SHA512 keyed by the pass code's
 * bytes (REJECT_CONNECT is not signed); the answer is code 0 when it is, else 1. On
 * REQUIRE_NEW_CONNECT it first opens the sub-connection, on UPDATE_CERTIFICATE it keeps the
 * fingerprint. It prints each command it answers.
 */
public class StandInAgent implements Runnable {
    private static final byte[] TAG = "RALVIDEX Backup & Replication".getBytes();
    private static final int SERVER_COMMAND_FLAGS = 65536;

    private final String host;
    private final int port;
    private final byte[] key;
    private final SSLSocket socket;

    public final List<PrimaryProtocol.Request> answered = new CopyOnWriteArrayList<>();
    public final List<SSLSocket> subConnections = new CopyOnWriteArrayList<>();
    public volatile boolean authenticated;
    public volatile boolean closedByServer;
    public volatile String fingerprint;

    public StandInAgent(String host, int port, String clientId, String details) throws Exception {
        this.host = host;
        this.port = port;
        String[] fields = details.split(";");
        this.key = fields.length > 3 ? fields[3].getBytes() : new byte[0];
        this.socket = connect(PrimaryProtocol.Request.newBuilder().setId(clientId).setRequestDetails(details));
        new Thread(this, "agent-" + clientId).start();
    }

    private SSLSocket connect(PrimaryProtocol.Request.Builder firstRequest) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, TestKeyStore.trustManagers().getTrustManagers(), null);
        SSLSocket connection = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        firstRequest.build().writeDelimitedTo(connection.getOutputStream());
        return connection;
    }

    /**
     * Reads the server's messages: a Request flagged 65536 is a command, anything else is the
     * Status that answers the login (read as a Request, its command field is the code).
     */
    @Override
    public void run() {
        try {
            PrimaryProtocol.Request message;
            while ((message = PrimaryProtocol.Request.parseDelimitedFrom(socket.getInputStream())) != null) {
                if (message.getFlags() == SERVER_COMMAND_FLAGS) {
                    answer(message);
                } else {
                    authenticated = message.getCommand() == 0;
                    System.out.println("Login answered with code " + message.getCommand());
                }
            }
        } catch (Exception e) {
            // the connection ended
        }
        closedByServer = !socket.isClosed();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        System.out.println("Disconnected");
    }

    private void answer(PrimaryProtocol.Request request) throws Exception {
        int command = request.getCommand();
        boolean valid = command == 146
                || Arrays.equals(sign(key, request.getId(), command), request.getToken().toByteArray());
        if (valid && command == 147) {
            subConnections.add(connect(PrimaryProtocol.Request.newBuilder().setCommand(147).setId(request.getId())));
        } else if (valid && command == 148) {
            fingerprint = request.getRequestDetails();
        }
        answered.add(request);
        System.out.println("Answered command " + command + " (" + request.getId() + "): "
                + (valid ? "valid" : "invalid token") + " " + request.getRequestDetails());
        PrimaryProtocol.Status.newBuilder().setCode(valid ? 0 : 1).setId(request.getId()).build()
                .writeDelimitedTo(socket.getOutputStream());
    }

    /**
     * The token a command carries: HMAC-SHA512 of the tag, the request id and the command as
     * 4 little-endian bytes.
     */
    public static byte[] sign(byte[] key, String id, int command) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        mac.update(TAG);
        mac.update(id.getBytes());
        return mac.doFinal(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array());
    }

    /**
     * Closes the main connection only: the server then closes the sub-connections.
     */
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Arguments: host, port, client id and "internalIp;internalPort;tid;passCode;transporterVersion".
     */
    public static void main(String[] args) throws Exception {
        new StandInAgent(args[0], Integer.parseInt(args[1]), args[2], args[3]);
    }
}
