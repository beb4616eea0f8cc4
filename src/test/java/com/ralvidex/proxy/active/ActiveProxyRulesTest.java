/*
 * Unit tests that run the codec, the client and the helpers on DummySession objects with no
 * network behind them. They cover a split frame through the codec filter and the decoder switch at
 * login, the client's one-outstanding-command lock, parsing of short request details, and the
 * classful subnet mask. dummySession is also used by the server test, which mixes such sessions
 * with real ones. doCreateNewConnection blocks until a sub-connection is added or it gives up, so
 * the lock test runs one call on a second thread.
 */
package com.ralvidex.proxy.active;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtobufUtils;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtocolCodecFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ActiveProxyRulesTest {

    /**
     * A session with no network behind it, from a resolved address: what is written to it lands in
     * sent, what the codec decodes from it in received.
     */
    public static DummySession dummySession(List<Object> sent, List<Object> received) {
        DummySession session = new DummySession();
        session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
        // Declares a connection-oriented transport with fragmentation and Object as the envelope
        // type, so any message object may be written to the session.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        session.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageSent(IoSession session, Object message) {
                // The tests check sent right after a write call, so they rely on this running
                // before write returns.
                sent.add(message);
            }

            @Override
            public void messageReceived(IoSession session, Object message) {
                received.add(message);
            }
        });
        return session;
    }

    /**
     * Uses the same length-prefixed framing as the codec's encoder, so the bytes can be fed to its
     * decoders.
     */
    private static byte[] delimited(com.google.protobuf.MessageLite message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeDelimitedTo(bytes);
        return bytes.toByteArray();
    }

    /**
     * Splits at the midpoint, e.g. 30 bytes arrive as 15 + 15. The decoder must keep the first
     * half until the second completes the message.
     */
    private static void receiveInTwoReads(IoSession session, byte[] data) {
        session.getFilterChain().fireMessageReceived(IoBuffer.wrap(Arrays.copyOfRange(data, 0, data.length / 2)));
        session.getFilterChain().fireMessageReceived(IoBuffer.wrap(Arrays.copyOfRange(data, data.length / 2, data.length)));
    }

    @Test
    void decodersJoinASplitMessageOnceAndSwitchAfterLogin() throws Exception {
        List<Object> received = new CopyOnWriteArrayList<>();
        DummySession session = dummySession(new CopyOnWriteArrayList<>(), received);
        session.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ActiveProxyProtocolCodecFactory()));

        PrimaryProtocol.Request login = PrimaryProtocol.Request.newBuilder().setId("c1")
                .setRequestDetails("10.0.0.1;80;t1;secret;1.0").build();
        // The session has no custom session id yet, so the request decoder reads it, and the two
        // halves yield exactly one message equal to the login.
        receiveInTwoReads(session, delimited(login));
        assertEquals(List.of(login), received);

        // Storing a client id by hand switches the codec to the response decoder, as a login
        // would.
        ActiveProxyUtils.setCustomSessionId(session, "c1");
        PrimaryProtocol.Status status = PrimaryProtocol.Status.newBuilder().setCode(1).setId("request-7").build();
        receiveInTwoReads(session, delimited(status));
        assertEquals(2, received.size());
        PrimaryProtocol.Status decoded = (PrimaryProtocol.Status) received.get(1);
        assertEquals(1, decoded.getCode());
        assertEquals("request-7", decoded.getId());
        // The response decoder also puts the whole encoded Status into responseDetails, beside the
        // code and id it reads.
        assertEquals(status.toByteString(), decoded.getResponseDetailsBytes());

        session.getFilterChain().fireMessageReceived(IoBuffer.wrap(delimited(PrimaryProtocol.Status.newBuilder().setCode(0).build())));
        assertEquals(3, received.size()); // a message shorter than five bytes arrives alone

        // readProtobufStatus reads the same framing from a stream and returns null on an empty
        // one.
        assertEquals(status, ActiveProxyProtobufUtils.readProtobufStatus(new ByteArrayInputStream(delimited(status))));
        assertNull(ActiveProxyProtobufUtils.readProtobufStatus(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void oneOutstandingCommandPerClient() throws Exception {
        List<Object> sent = new CopyOnWriteArrayList<>();
        // Writes and decoded messages share one list, so sent counts everything the client put
        // out.
        ActiveProxyClient client = new ActiveProxyClient(dummySession(sent, sent), "c1", "10.0.0.1;80;t1;secret;1.0");

        client.doAcceptConnection(null); // a signed command without key fails and releases the lock
        assertTrue(sent.isEmpty());

        client.doAcceptConnection("secret".getBytes());
        assertEquals(1, sent.size());

        // The accept is still unanswered, so its lock is held and this update is not written.
        client.doUpdateFingerprint("AA:BB");
        client.onPingResponse(true); // a reply under another command name releases nothing
        client.doUpdateFingerprint("AA:BB");
        assertEquals(1, sent.size());

        // Only the answer for the command that holds the lock, here ACCEPT_CONNECT, frees it. The
        // next update then goes out as command 148.
        client.onAcceptResponse(true);
        client.doUpdateFingerprint("AA:BB");
        assertEquals(2, sent.size());
        assertEquals(148, ((PrimaryProtocol.Request) sent.get(1)).getCommand());

        // A sub-connection keeps its lock until answered; a second request waits it out and is not sent.
        client.onUpdateNewCertificateResponse(true);
        // The blocking call runs on its own thread. The loop waits for its request, which is the
        // third message sent.
        FutureTask<IoSession> first = new FutureTask<>(client::doCreateNewConnection);
        new Thread(first).start();
        while (sent.size() < 3) {
            Thread.sleep(10);
        }
        // Adding a session under the third message's request id is what lets the first call return
        // that session.
        client.addNewConnection(((PrimaryProtocol.Request) sent.get(2)).getId(), dummySession(List.of(), List.of()));
        assertNull(client.doCreateNewConnection()); // about a minute
        assertNotNull(first.get());
        // Still three messages, so the second call never wrote its request.
        assertEquals(3, sent.size());
    }

    @Test
    void requestDetailsWithMissingFieldsAreLeftNull() {
        // With only two fields the tid falls back to "0" and the pass code stays null, which makes
        // the client invalid.
        ActiveProxyClient shortDetails = new ActiveProxyClient(dummySession(List.of(), List.of()), "c1", "10.0.0.1;80");
        assertEquals("80", shortDetails.getInternalPort());
        assertEquals("0", shortDetails.getTid());
        assertNull(shortDetails.getPassCode());
        assertFalse(shortDetails.isValid());

        // An empty tid also becomes "0", and an empty trailing version becomes null rather than
        // "". Validity needs neither field here.
        ActiveProxyClient emptyTid = new ActiveProxyClient(dummySession(List.of(), List.of()), "c1", "10.0.0.1;80;;secret;");
        assertEquals("0", emptyTid.getTid());
        assertEquals("secret", emptyTid.getPassCode());
        assertNull(emptyTid.getTransporterVersion());
        assertTrue(emptyTid.isValid());
    }

    @Test
    void classfulSubnetMask() {
        // The first octets 10, 172 and 192 fall under the < 128, < 192 and < 224 limits in turn.
        assertEquals("255.0.0.0", PublicIPSubnetMaskFinder.getSubnetMask("10.1.2.3"));
        assertEquals("255.255.0.0", PublicIPSubnetMaskFinder.getSubnetMask("172.16.0.1"));
        assertEquals("255.255.255.0", PublicIPSubnetMaskFinder.getSubnetMask("192.168.1.1"));
        // 224 fails every limit, 300 exceeds the octet range, and "::1" does not split into four
        // parts.
        assertThrows(IllegalArgumentException.class, () -> PublicIPSubnetMaskFinder.getSubnetMask("224.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> PublicIPSubnetMaskFinder.getSubnetMask("10.1.2.300"));
        assertThrows(IllegalArgumentException.class, () -> PublicIPSubnetMaskFinder.getSubnetMask("::1"));
    }
}
