/*
 * Integration tests that start the real TLS server with the test keystore on a free port and drive
 * it through StandInAgent connections. The server keeps its clients in static state. A second
 * start while one runs is refused, and getClient throws once the server has stopped. Each test
 * therefore stops the server and waits for that before the next start. Login and disconnect
 * callbacks append to two lists. Agents act on other threads, so every remote effect is checked
 * through await, which polls every 20 ms and fails after 10 s.
 */
package com.ralvidex.proxy.active.server;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyRulesTest;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.stubs.StandInAgent;
import com.ralvidex.proxy.active.stubs.TestKeyStore;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ActiveProxyServerSocketTest {
    /**
     * The pass code in every agent's details, as bytes. An accept with other bytes leaves the
     * client un-accepted.
     */
    private static final byte[] KEY = "secret".getBytes();

    private final List<ActiveProxyClient> loggedIn = new CopyOnWriteArrayList<>();
    private final List<ActiveProxyClient> disconnected = new CopyOnWriteArrayList<>();
    private final List<StandInAgent> agents = new ArrayList<>();
    private ActiveProxyServerSocket server;
    private int port;

    /**
     * The condition is tested before each 20 ms sleep, so an already-true condition returns at
     * once. The deadline is checked only while it is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
        }
    }

    /**
     * Any exception from getClient counts as stopped, since that is the only sign of shutdown read
     * here.
     */
    private static boolean stopped() {
        try {
            ActiveProxyServerSocket.getClient("any");
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The callbacks only record clients. List.add fits both callbacks because its boolean result
     * is discarded.
     */
    private ActiveProxyServerSocket start() throws Exception {
        return ActiveProxyServerSocket.start(port, "TLS", TestKeyStore.keyManagers(), TestKeyStore.trustManagers(),
                null, false, loggedIn::add, disconnected::add);
    }

    @BeforeEach
    void startServer() throws Exception {
        // Binding port 0 lets the system choose a free port, which is released before the server
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = start();
    }

    @AfterEach
    void stopServer() throws Exception {
        for (StandInAgent agent : agents) {
            agent.close();
        }
        server.stopServer();
        // A start while the previous server still counts as running is refused, as the first test
        // shows, so wait until getClient throws.
        await(ActiveProxyServerSocketTest::stopped);
    }

    private StandInAgent agent(String clientId, String details) throws Exception {
        StandInAgent agent = new StandInAgent("localhost", port, clientId, details);
        agents.add(agent);
        return agent;
    }

    /**
     * Waits for the login callback, then reads the client from the registry, the same instance the
     * callback received.
     */
    private ActiveProxyClient login(String clientId) throws Exception {
        await(() -> loggedIn.stream().anyMatch(client -> client.getClientId().equals(clientId)));
        return ActiveProxyServerSocket.getClient(clientId);
    }

    /**
     * An accepted client of tenant t1 whose agent knows the pass code "secret".
     */
    private ActiveProxyClient accepted(String clientId) throws Exception {
        agent(clientId, "10.0.0.1;80;t1;secret;1.0");
        ActiveProxyClient client = login(clientId);
        // The accept answer arrives asynchronously, so wait for the state change before returning.
        client.doAcceptConnection(KEY);
        await(client::isAccepted);
        return client;
    }

    @Test
    void startIsRefusedTwiceAndStopFreesPortAndClients() throws Exception {
        // The server from startServer is running, so another start on its port throws.
        assertThrows(Exception.class, this::start);
        List<Object> sent = new ArrayList<>();
        // A client with no network behind it, registered only to see stopServer empty the
        // registry.
        ActiveProxyServerSocket.addClient(new ActiveProxyClient(ActiveProxyRulesTest.dummySession(sent, sent), "c1",
                "10.0.0.1;80;t1;secret;1.0"));

        server.stopServer();
        await(ActiveProxyServerSocketTest::stopped);
        // Starting on a taken port fails. The following start still succeeds and no longer finds
        // c1, so neither the failure nor the stop left anything behind.
        try (ServerSocket busy = new ServerSocket(port)) {
            assertThrows(Exception.class, this::start); // a failed start leaves no server behind
        }

        server = start();
        assertNull(ActiveProxyServerSocket.getClient("c1"));
    }

    @Test
    void validLoginReachesCallbackAndInvalidIsClosed() throws Exception {
        agent("c1", "10.0.0.1;80;t1;secret;1.0");
        ActiveProxyClient client = login("c1");
        assertSame(loggedIn.get(0), client);
        assertEquals("t1", client.getTid());

        // Three fields and no pass code: the client is invalid, so the session is closed without a
        // callback or registration.
        StandInAgent noPassCode = agent("c2", "10.0.0.1;80;t1");
        await(() -> noPassCode.closedByServer);
        assertEquals(1, loggedIn.size());
        assertNull(ActiveProxyServerSocket.getClient("c2"));
    }

    @Test
    void authenticatedReachesAgent() throws Exception {
        StandInAgent agent = agent("c1", "10.0.0.1;80;t1;secret;1.0");
        login("c1").doAuthenticated();
        await(() -> agent.authenticated);
    }

    @Test
    void acceptWithRightKeyOnlyAndReconnection() throws Exception {
        ActiveProxyClient client = accepted("c1");

        // With the wrong key the accept ends un-accepted. doAcceptReconnection with the right key
        // makes the client accepted again.
        client.doAcceptConnection("wrong".getBytes());
        await(client::isUnaccepted);

        client.doAcceptReconnection(KEY);
        await(client::isAccepted);
    }

    @Test
    void rejectClosesMainSession() throws Exception {
        StandInAgent agent = agent("c1", "10.0.0.1;80;t1;secret;1.0");
        ActiveProxyClient client = login("c1");

        client.doRejectConnection(); // the agent's answer makes the client UN_ACCEPTED and closes it
        await(() -> agent.closedByServer);
        assertEquals(146, agent.answered.get(0).getCommand());
        await(client::isDisconnected);
    }

    @Test
    void createNewConnectionReturnsAgentsSubConnection() throws Exception {
        ActiveProxyClient client = accepted("c1");
        StandInAgent agent = agents.get(0);

        // Blocks until the agent's sub-connection arrives. Its request id is the agent's second
        // answered request: client id, "~", counter 1, "-", then digits.
        IoSession subSession = client.doCreateNewConnection();
        assertTrue(subSession.isConnected());
        assertTrue(agent.answered.get(1).getId().matches("c1~1-\\d+"));
        assertTrue(client.toString().contains("connections=1"));

        // Closing the agent's side runs the handler's sub-connection close path, which drops the
        // client's count back to 0.
        agent.subConnections.get(0).close();
        await(() -> client.toString().contains("connections=0"));
    }

    @Test
    void updateFingerprintReachesAgent() throws Exception {
        ActiveProxyClient client = accepted("c1");

        client.doUpdateFingerprint("AB:CD:EF");
        await(client::isCertificateUpdated);
        assertEquals("AB:CD:EF", agents.get(0).fingerprint);
    }

    @Test
    void keepAlivePingsOnlyIdleAcceptedClients() throws Exception {
        // busy is a real accepted client with recent traffic. idle is a session with no network
        // whose last read and write are set three minutes back.
        ActiveProxyClient busy = accepted("busy");
        List<Object> sent = new CopyOnWriteArrayList<>();
        DummySession idleSession = ActiveProxyRulesTest.dummySession(sent, sent);
        ActiveProxyClient idle = new ActiveProxyClient(idleSession, "idle", "10.0.0.2;80;t1;secret;1.0");
        // The manual response frees the accept's lock, so idle becomes accepted without any agent.
        idle.doAcceptConnection(KEY);
        idle.onAcceptResponse(true);
        long threeMinutesAgo = System.currentTimeMillis() - 180_000;
        idleSession.increaseReadBytes(1, threeMinutesAgo);
        idleSession.increaseWrittenBytes(1, threeMinutesAgo);
        ActiveProxyServerSocket.addClient(idle);

        // Run once directly rather than on a timer.
        server.keepConnectionAliveAndStatistics();

        PrimaryProtocol.Request ping = (PrimaryProtocol.Request) sent.get(sent.size() - 1);
        assertEquals(0, ping.getCommand());
        // The ping token equals the agent's signature over KEY, the ping id and command 0.
        assertArrayEquals(StandInAgent.sign(KEY, ping.getId(), 0), ping.getToken().toByteArray());

        busy.doUpdateFingerprint("AB"); // answered after any ping sent before it
        await(busy::isCertificateUpdated);
        // The busy agent never received command 0, so recent traffic spares a client from the
        // keep-alive ping.
        assertFalse(agents.get(0).answered.stream().anyMatch(request -> request.getCommand() == 0));
    }

    @Test
    void agentDisconnectClosesSubConnectionsAndCallsBack() throws Exception {
        ActiveProxyClient client = accepted("c1");
        IoSession subSession = client.doCreateNewConnection();

        // Closing the agent ends the main session. The handler's main-session path marks the
        // client disconnected, closes its sub-connection and calls the host back.
        agents.get(0).close();
        await(client::isDisconnected);
        await(() -> !subSession.isConnected());
        // Exactly one disconnect callback, for this client. The sub-connection closing added none.
        assertEquals(List.of(client), disconnected);
    }

    @Test
    void stopClientStopsOnlyThatTenant() throws Exception {
        StandInAgent tenantA = agent("a1", "10.0.0.1;80;tenant-a;secret;1.0");
        StandInAgent tenantB = agent("b1", "10.0.0.1;80;tenant-b;secret;1.0");
        login("a1");
        ActiveProxyClient clientB = login("b1");

        // Stops clients by tenant id. The client with tenant "tenant-a" is removed and its session
        // closed, while tenant-b's stays connected.
        server.stopClient("tenant-a");
        await(() -> tenantA.closedByServer);
        assertNull(ActiveProxyServerSocket.getClient("a1"));
        assertNotNull(ActiveProxyServerSocket.getClient("b1"));
        assertTrue(clientB.isSessionConnected());
    }
}
