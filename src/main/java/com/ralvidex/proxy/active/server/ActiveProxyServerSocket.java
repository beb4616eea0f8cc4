/*
 * Runs one TLS server instance on a MINA NioSocketAcceptor, and keeps a static map of connected
 * clients keyed by client id. start creates that instance, configures it and binds, retrying while
 * the port is in use. The static log helpers, client lookups and the debug switch all read the
 * instance: before start or after shutdown they do nothing, return defaults, or throw. stopServer
 * shuts down on a separate thread: it unbinds, stops the registered clients, force-closes
 * sessions, disposes the acceptor and clears the instance, so start can run again. Per-tenant stop
 * and the periodic ping and statistics pass all work on the same shared map.
 */
package com.ralvidex.proxy.active.server;

import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.client.callback.DisconnectedCallback;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtocolCodecFactory;
import com.ralvidex.proxy.active.server.handler.ActiveProxyServerSocketHandler;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ActiveProxyServerSocket {
    private Logger logger;
    /**
     * Controls whether logDebug writes anything.
     */
    private boolean isDebug = false;

    /**
     * Null until startSocketListener runs and again after shutdown; assertServerStarted treats
     * null as not running.
     */
    private NioSocketAcceptor acceptor = null;
    /**
     * Only a default; start always overwrites it.
     */
    private int port = 4444;
    private String tlsName;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;

    private LoginCallback loginCallback;
    private DisconnectedCallback disconnectedCallback;

    /**
     * The key is clientId - The value is ActiveProxyClient instance
     */
    private static final ConcurrentHashMap<String, ActiveProxyClient> activeConnectionMap = new ConcurrentHashMap<>();

    /**
     * Non-null from a start call until shutdown completes or the start attempt fails.
     */
    private static ActiveProxyServerSocket serverSocket;

    /**
     * Instances are created only by start.
     */
    private ActiveProxyServerSocket() {
    }

    /**
     * 16384 bytes is the largest plaintext record that TLS allows.
     */
    protected static int readBufferTLS1_3Limit = 16384; // enforce 16KB limit for TLS 1.3

    /**
     * MINA counts idle time in seconds, so this is 86,400.
     */
    private static final int IDLE_TIME = 24 * 3600; /*24 hours*/

    /**
     * Active-proxy options.
     *
     * @param port          server port number
     * @param tlsName       TLS name
     * @param kmf           Key Manager Factory
     * @param tmf           Trust Manager Factory
     * @param logger        logging
     * @param loginCallback login call back
     * @return ActiveProxyServerSocket instance
     * @throws Exception
     */
    public static synchronized ActiveProxyServerSocket start(int port, String tlsName,
                                                             KeyManagerFactory kmf,
                                                             TrustManagerFactory tmf,
                                                             Logger logger,
                                                             boolean isDebug,
                                                             LoginCallback loginCallback,
                                                             DisconnectedCallback disconnectedCallback) throws Exception {
        // A second start without a completed shutdown is rejected.
        if (serverSocket != null) {
            throw new Exception("Server socket has been started by port" + serverSocket.port);
        }
        serverSocket = new ActiveProxyServerSocket();
        serverSocket.port = port;
        serverSocket.tlsName = tlsName;
        serverSocket.kmf = kmf;
        serverSocket.tmf = tmf;
        serverSocket.logger = logger;
        serverSocket.isDebug = isDebug;
        serverSocket.loginCallback = loginCallback;
        serverSocket.disconnectedCallback = disconnectedCallback;

        // Up to 20 bind attempts with 15 seconds between failed ones, so the total wait is at most
        // 19 × 15 = 285 seconds. start is synchronized, so a concurrent start call waits through
        // these sleeps.
        for (int i = 0; i < 20; i++) {
            try {
                serverSocket.startSocketListener();
                break;
            } catch (Exception ex) {
                // Each attempt builds a new acceptor, so the failed one is disposed before the
                // next try.
                if (serverSocket.acceptor != null) {
                    serverSocket.acceptor.dispose();
                }
                // Only a BindException whose message contains this text is retried; i < 19 makes
                // the 20th failure fall through and rethrow.
                if (ex instanceof BindException && ex.getMessage().contains("Address already in use") && i < 19) {
                    logInfo(MessageFormat.format("Address already in use -> retry({0}) in 15 seconds. If can not help -> restart machine.", i));
                    Thread.sleep(15_000L);
                    continue;
                }
                // Clearing the instance lets a later start call try again.
                serverSocket = null;
                throw ex;
            }
        }
        // Reached only after a successful bind, because every failure path either retries or
        // throws.
        return serverSocket;
    }

    /**
     * Dynamically adds a client by clientId
     *
     * @param client client instance
     */
    public static void addClient(ActiveProxyClient client) throws Exception {
        assertServerStarted();
        // An existing client with the same id is replaced.
        activeConnectionMap.put(client.getClientId(), client);
    }

    /**
     * Gets client by clientId
     *
     * @param clientId ClientId instance
     * @return ActiveProxyClient instance
     */
    public static ActiveProxyClient getClient(String clientId) throws Exception {
        // Throws both before start and after shutdown, because either the instance or its acceptor
        // is null.
        assertServerStarted();
        // Returns null for an unknown id.
        return activeConnectionMap.get(clientId);
    }

    /**
     * Sets the debug mode
     *
     * @param debugMode Boolean value
     */
    public static void setDebugMode(boolean debugMode) {
        try {
            if (serverSocket != null) {
                // Has no effect before start, and the setting is lost when the instance is
                // cleared.
                serverSocket.isDebug = debugMode;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean isDebugMode() {
        if (serverSocket != null) {
            return serverSocket.isDebug;
        }
        return false;
    }

    /**
     * Log info
     *
     * @param msgKey messages
     * @param params parameters
     */
    public static void logInfo(String msgKey, Object... params) {
        if (serverSocket != null && serverSocket.logger != null) {
            // Messages are dropped without error while no instance or logger exists.
            serverSocket.logger.log(Level.INFO, msgKey, params);
        }
    }

    /**
     * Logs error
     *
     * @param msgKey messages
     * @param params parameters
     */
    public static void logError(String msgKey, Object... params) {
        if (serverSocket != null && serverSocket.logger != null) {
            serverSocket.logger.log(Level.SEVERE, msgKey, params);
        }
    }

    /**
     * Logs debugging
     *
     * @param msgKey messages
     * @param params parameters
     */
    public static void logDebug(String msgKey, Object... params) {
        // Debug output uses the INFO level and appears only when isDebug is true.
        if (serverSocket != null && serverSocket.logger != null && serverSocket.isDebug) {
            serverSocket.logger.log(Level.INFO, msgKey, params);
        }
    }

    /**
     * Asserts that the server is running
     *
     * @throws Exception
     */
    private static void assertServerStarted() throws Exception {
        if (serverSocket == null || serverSocket.acceptor == null) {
            throw new Exception("Server socket is not running");
        }
    }

    /**
     * start active proxy server socket listen. It binds and listens to the port configured
     *
     * @throws Exception
     */
    private void startSocketListener() throws Exception {
        // A new acceptor on every call, which is why start disposes the previous one on failure.
        acceptor = new NioSocketAcceptor();

        // tlsName is the protocol name passed to SSLContext.getInstance; a null SecureRandom makes
        // init use the default source.
        SSLContext sslContext = SSLContext.getInstance(tlsName);
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SslFilter sslFilter = new SslFilter(sslContext);
        sslFilter.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
        sslFilter.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);

        // SSL comes first, so the logging filter and the codec see decrypted bytes and the codec's
        // output is encrypted on its way out.
        acceptor.getFilterChain().addFirst("sslFilter", sslFilter);
        acceptor.getFilterChain().addLast("logger", new LoggingFilter());
        acceptor.getFilterChain().addLast(
                "codec",
                new ProtocolCodecFilter(new ActiveProxyProtocolCodecFactory()));

        SocketSessionConfig sessionConfig = acceptor.getSessionConfig();
        // Lets the port be rebound while earlier sockets are still closing.
        sessionConfig.setReuseAddress(true);
        sessionConfig.setKeepAlive(true);
        sessionConfig.setReadBufferSize(readBufferTLS1_3Limit);
        sessionConfig.setReaderIdleTime(IDLE_TIME);
        sessionConfig.setWriterIdleTime(IDLE_TIME);
        sessionConfig.setBothIdleTime(IDLE_TIME);

        // One handler instance serves every accepted session.
        ActiveProxyServerSocketHandler activeProxyServerSocketHandler =
                new ActiveProxyServerSocketHandler(loginCallback, disconnectedCallback);

        // Only logs service and session lifecycle events.
        acceptor.addListener(new IoServiceListener() {
            @Override
            public void serviceActivated(IoService service) throws Exception {
                logInfo("Server: Activated.");
            }

            @Override
            public void serviceIdle(IoService service, IdleStatus idleStatus) throws Exception {
                logInfo("Server: Idle. Status = " + idleStatus);
            }

            @Override
            public void serviceDeactivated(IoService service) throws Exception {
                logInfo("Server: Deactivated.");
            }

            @Override
            public void sessionCreated(IoSession session) throws Exception {
                logInfo(MessageFormat.format("Server: Session-{0} created.", session.getId()));
            }

            @Override
            public void sessionClosed(IoSession session) throws Exception {
                logInfo(MessageFormat.format("Server: Session-{0} closed.", session.getId()));
            }

            @Override
            public void sessionDestroyed(IoSession session) throws Exception {
                logInfo(MessageFormat.format("Server: Session-{0} destroyed.", session.getId()));
            }
        });

        // The handler is set before bind; bind throws a BindException when the port is taken, and
        // start retries on it.
        acceptor.setHandler(activeProxyServerSocketHandler);
        acceptor.bind(new InetSocketAddress(port));
    }

    /**
     * Stop  the server socket proxy.
     *
     * @throws Exception
     */
    public void stopServer() throws Exception {
        // Returns immediately; shutdown finishes later on its own thread, and any failure is only
        // logged.
        new Thread(() -> {
            try {
                shutdownServerSocket();
            } catch (Exception e) {
                logError("stop failed", e);
            }
        }, "stop-active-proxy-thread").start();
    }

    /**
     * Stop the client socket proxy
     *
     * @param tid tenant id
     * @throws Exception
     */
    public void stopClient(String tid) throws Exception {
        // Returns null for a null tenant id, which is handled the same as no match.
        List<ActiveProxyClient> result = getListClientByTenantId(tid);

        if (result == null || result.isEmpty()) {
            logInfo("No active client found for tenant ID: " + tid);
            return;
        }

        try {
            for (ActiveProxyClient client : result) {
                // An exception from one client's stop ends the loop: later clients in the list are
                // neither stopped nor removed.
                client.stop();
                // Remove the client from the map after stopping
                activeConnectionMap.remove(client.getClientId());
            }
            logInfo(MessageFormat.format("Stopped {0} client(s)  by tenant={1}: ", result.size(), tid));
        } catch (Exception e) {
            logInfo("Failed to stop client for tenant: " + tid, e);
        }
    }

    /**
     * Stop all clients
     */
    private void stopAllClients() {
        try {
            if (activeConnectionMap == null || activeConnectionMap.isEmpty()) {
                return;
            }

            logInfo(MessageFormat.format("Stop all {0} client(s) starting...", activeConnectionMap.size()));

            // Each stop runs in its own try block, so one failing client does not prevent the
            // others from being stopped.
            activeConnectionMap.forEach((key, client) -> {
                try {
                    client.stop();
                } catch (Throwable t) {
                    logInfo("Failed to stop client: " + key, t.getMessage());
                    t.printStackTrace();
                }
            });
            // Clients whose stop failed are removed as well.
            activeConnectionMap.clear();
        } catch (Throwable t) {
            logInfo("Failed to stop all clients", t.getMessage());
            t.printStackTrace();
        } finally {
            logInfo("Stopped all active clients");
        }
    }

    /**
     * Stop the server socket and all clients
     *
     * @throws Exception
     */
    private void shutdownServerSocket() throws Exception {
        // Does nothing if the server was never started or has already been shut down.
        if (acceptor == null) {
            return;
        }
        try {
            logInfo("Unbind accepting new connections.");
            try {
                // Unbinding first stops new connections from arriving while clients are being
                // stopped; a failed unbind is logged and shutdown continues.
                acceptor.unbind();
                logInfo("Unbind-ed acceptor.");
            } catch (Throwable ignored) {
                logError(MessageFormat.format("Unbind failed: Reason: {0}", ignored.getMessage()));
            }

            stopAllClients();

            // Force close
            List<IoSession> sessions = new ArrayList<>(acceptor.getManagedSessions().values());
            logInfo(MessageFormat.format("Force-close all {0} active session(s)", sessions.size()));

            for (IoSession s : sessions) {
                try {
                    // closeNow closes the session without waiting for pending writes to be
                    // flushed.
                    s.closeNow();
                    logInfo(MessageFormat.format("Closed session-{0}", s.getId()));
                } catch (Throwable ignored) {
                }
            }

            logInfo("Dispose acceptor.");
            acceptor.dispose();
            acceptor = null;
            logInfo("Disposed acceptor.");
            // After this, start can run again and the log helpers stop writing.
            serverSocket = null;
        } catch (Throwable t) {
            logInfo("Error shutting down server acceptor", t.getMessage());
            logError(MessageFormat.format("Error shutting down server acceptor: Reason: {0}", t.getMessage()));
            t.printStackTrace();
        }
    }

    /**
     * Gets list client by tenantId
     *
     * @param tid tenant id
     * @return list active clients
     * @throws Exception
     */
    List<ActiveProxyClient> getListClientByTenantId(String tid) throws Exception {
        if (tid == null || activeConnectionMap == null) {
            return null;
        }

        // Returns an unmodifiable snapshot, which is empty when no client matches the tenant.
        return activeConnectionMap.values().stream().filter(client -> client != null && client.isSameTenantId(tid)).toList();
    }

    /**
     * Ping all clients for keeping alive
     */
    public void keepConnectionAliveAndStatistics() {
        if (activeConnectionMap.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        activeConnectionMap.forEach((s, client) -> {
            try {
                // A failed ping is logged, and the remaining clients are still pinged.
                client.ping();
            } catch (Exception e) {
                logError(MessageFormat.format("Ping failed: client={0}, Reason: {1}", s, e.getMessage()));
            }
        });

        // This is a second pass over the map, so a client added or removed between the two passes
        // appears in only one of them.
        activeConnectionMap.forEach((s, client) -> {
            sb.append("\n" + client.getStatisticsInfo());
        });

        // Passes a message key with two parameters to the logger: the client count and the
        // newline-joined statistics.
        logInfo("service.active.dc.statistics", activeConnectionMap.size(), sb.toString());
    }
}
