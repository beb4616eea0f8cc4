/*
 * Tracks one remote client reached over a MINA session: the address details parsed when it is
 * built, a status, and the extra sub-sessions it opens on request. Outgoing commands go through a
 * lock that holds one command label at a time. Most command methods claim the lock with their
 * label and pass the work to a command handler. The lock is then freed by the matching on*Response
 * callback, by a finally block, by a failure path, or by the next caller once it is over a minute
 * old. doCreateNewConnection ties the lock to the connections map: it claims the lock, requests a
 * connection under a fresh request id, then polls the map that addNewConnection fills.
 * onDisconnected and stop close every sub-session and empty the map.
 */
package com.ralvidex.proxy.active.client;

import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.PublicIPSubnetMaskFinder;
import com.ralvidex.proxy.active.client.command.SendAcceptConnectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendAuthenticatedResponseHandler;
import com.ralvidex.proxy.active.client.command.SendPingCommandHandler;
import com.ralvidex.proxy.active.client.command.SendRejectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendRequireNewConnectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendUpdateCertificateCommandHandler;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;

import static com.ralvidex.proxy.active.ActiveProxyUtils.getHumanCommand;
import static com.ralvidex.proxy.active.server.ActiveProxyServerSocket.logDebug;
import static com.ralvidex.proxy.active.server.ActiveProxyServerSocket.logInfo;

/**
 * equals and hashCode use clientId alone, so two instances with the same id compare equal whatever
 * their session or status.
 */
public class ActiveProxyClient {

    /**
     * In this class, NEW is set at construction, LOGGED_IN by doAuthenticated, ACCEPTING by
     * doAcceptConnection, ACCEPTED or UN_ACCEPTED by onAcceptResponse, UN_ACCEPTED by
     * onRejectResponse, CERTIFICATE_UPDATED by onUpdateNewCertificateResponse and DISCONNECTED by
     * onDisconnected.
     */
    public enum STATUS {
        NEW, LOGGED_IN, ACCEPTING, ACCEPTED, UN_ACCEPTED, DISCONNECTED, CERTIFICATE_UPDATED
    }

    private STATUS status;
    /**
     * Main session, assigned only by the constructor; several methods copy it to a local before
     * use.
     */
    private IoSession session;

    private final String clientId;
    private String hostname;
    private int port;

    private String subnetMask;
    private String internalIp;
    private String internalPort;
    private String tid;
    private String passCode;
    private String transporterVersion;

    /**
     * Set by doAcceptConnection and doAcceptReconnection, and passed to later handler calls; it is
     * null until one of them runs.
     */
    private byte[] key;

    /**
     * Keyed by ids from generateRequestId. addNewConnection fills it, the poll loop in
     * doCreateNewConnection reads it, and disconnected removes entries.
     */
    private final Map<String, IoSession> connections = new ConcurrentHashMap<>();
    private final AtomicInteger requestCount = new AtomicInteger(0);

    private final Object LOCK = new Object();
    /**
     * A null value means the lock is free; otherwise it holds the label of the command in
     * progress.
     */
    private String LOCK_ACTION = null;
    /**
     * Time the current label was taken, in epoch milliseconds; 0 when the lock is free.
     */
    private long LOCK_TIME = 0;
    /**
     * Example: a lock taken at t is taken over by a lock call at t+60001 ms, since 60001 > 60000;
     * at exactly t+60000 the call still fails.
     */
    private static final long LOCK_TIMEOUT = 60 * 1000; // 1 minute
    /**
     * ping sends only when the last I/O was at least 120000 ms ago; at 119999 ms it does nothing.
     */
    private static final long IDLE_TIME_TO_PING = 120 * 1000; // 2 minutes

    /**
     * The remote address is cast to InetSocketAddress, so any other address type throws
     * ClassCastException. The request details are parsed last, after the address and subnet mask
     * are set.
     */
    public ActiveProxyClient(IoSession newSession, String clientId, String requestDetails) {
        if (newSession == null || newSession.getRemoteAddress() == null) {
            throw new IllegalArgumentException("Session and its remote address must not be null");
        }

        status = STATUS.NEW;
        session = newSession;

        this.clientId = clientId;
        final InetSocketAddress inet = (InetSocketAddress) newSession.getRemoteAddress();
        if (inet.getAddress() == null) {
            throw new IllegalStateException("Remote address has no InetAddress");
        }
        this.hostname = inet.getAddress().getHostAddress();
        this.port = inet.getPort();

        // Any Throwable from the lookup is logged and swallowed, and subnetMask stays null.
        try {
            this.subnetMask = PublicIPSubnetMaskFinder.getSubnetMask(hostname);
        } catch (Throwable t) {
            logDebug("service.active.dc.client.subnet.mask.failed", clientId, ActiveProxyUtils.getSessionId(newSession),
                    hostname, t.getMessage());
        }

        processRequestDetails(requestDetails);
    }

    // format: internalIp;internalPort;tid;passCode;transporterVersion
    private void processRequestDetails(String requestDetails) {
        if (requestDetails != null && !requestDetails.isEmpty()) {
            String[] result = requestDetails.split(";");

            this.internalIp = getValue(result, 0);
            this.internalPort = getValue(result, 1);

            this.tid = getValue(result, 2);
            if (this.tid == null || this.tid.isEmpty()) {
                this.tid = "0";
            }
            this.passCode = getValue(result, 3);
            this.transporterVersion = getValue(result, 4);
        }
    }

    /**
     * Returns null for an index past the end, so missing trailing fields become null instead of
     * throwing.
     */
    private String getValue(String[] result, int index) {
        if (result != null && result.length > index) {
            return result[index];
        }
        return null;
    }

    /**
     * Checks only clientId, internalIp and passCode; port, tid and version may be missing.
     */
    public boolean isValid() {
        return clientId != null && !clientId.isEmpty() && internalIp != null && !internalIp.isEmpty()
                && passCode != null && !passCode.isEmpty();
    }

    public String getClientId() {
        return clientId;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public String getInternalPort() {
        return internalPort;
    }

    public String getTid() {
        return tid;
    }

    public String getPassCode() {
        return passCode;
    }

    public String getTransporterVersion() {
        return transporterVersion;
    }

    /**
     * Null-safe comparison. When no request details were given, tid is null and matches only a
     * null argument.
     */
    public boolean isSameTenantId(String tid) {
        return Objects.equals(this.tid, tid);
    }

    /**
     * The unlock takes effect only if the lock is free or holds this same label; see unlock.
     */
    public void onAcceptResponse(boolean accepted) {
        status = accepted ? STATUS.ACCEPTED : STATUS.UN_ACCEPTED;
        unlock(getHumanCommand(145));
    }

    /**
     * The argument is ignored; the reply only frees the lock held by ping.
     */
    public void onPingResponse(boolean status) {
        unlock(getHumanCommand(0));
    }

    public void onRejectResponse(boolean response) {
        status = STATUS.UN_ACCEPTED;
        unlock(getHumanCommand(146));

        // Closes the main session after pending writes are flushed.
        if (session != null && session.isConnected()) {
            session.closeOnFlush();
        }
    }

    public void onCreateNewConnectResponse(boolean status) {
        unlock(getHumanCommand(147));
    }

    public void onUpdateNewCertificateResponse(boolean response) {
        status = STATUS.CERTIFICATE_UPDATED;
        unlock(getHumanCommand(148));
    }

    /**
     * Clears the lock whatever command held it, without taking LOCK.
     */
    public void onException() {
        setCurrentAction(null, 0);
    }

    public boolean isAccepting() {
        return status == STATUS.ACCEPTING;
    }

    public boolean isAccepted() {
        return status == STATUS.ACCEPTED;
    }

    public boolean isUnaccepted() {
        return status == STATUS.UN_ACCEPTED;
    }

    public boolean isDisconnected() {
        return status == STATUS.DISCONNECTED;
    }

    public boolean isSessionConnected() {
        return session != null && session.isConnected();
    }

    public boolean isCertificateUpdated() {
        return status == STATUS.CERTIFICATE_UPDATED;
    }

    public boolean isCurrentMainSession(IoSession ioSession) {
        // Reference comparison, not equals.
        return ioSession != null && ioSession == session;
    }

    /**
     * Returns false, after logging, when another label holds the lock and is at most LOCK_TIMEOUT
     * old; a staler holder is cleared and replaced. Callers that get false return without sending
     * anything.
     */
    private boolean lock(String command) {
        synchronized (LOCK) {
            if (LOCK_ACTION != null) {
                if (LOCK_TIME > 0 && System.currentTimeMillis() - LOCK_TIME > LOCK_TIMEOUT) {
                    logDebug("service.active.dc.client.lock.timeout", clientId, ActiveProxyUtils.getSessionId(session),
                            command, LOCK_TIMEOUT);
                    setCurrentAction(null, 0);
                } else {
                    logDebug("service.active.dc.client.lock.failed", clientId, ActiveProxyUtils.getSessionId(session),
                            command, LOCK_ACTION);
                    return false;
                }
            }

            setCurrentAction(command, System.currentTimeMillis());
            logDebug("service.active.dc.client.lock", clientId, ActiveProxyUtils.getSessionId(session), command);
            return true;
        }
    }

    /**
     * With a null session the lock is cleared without taking the monitor. Otherwise a non-null
     * label that differs from the held one is logged and ignored, so a late reply to one command
     * cannot free a lock claimed by another. A null label always clears.
     */
    public void unlock(String command) {
        final IoSession localSession = session;

        if (localSession == null){
            setCurrentAction(null, 0);
            logDebug("service.active.dc.client.unlock", clientId, "[null]", command);
            return;
        }

        synchronized (LOCK) {
            if (LOCK_ACTION != null && command != null && !LOCK_ACTION.equals(command)) {
                logDebug("service.active.dc.client.unlock.async", clientId, localSession.getId(), command,
                        LOCK_ACTION);
                return;
            }

            setCurrentAction(null, 0);
            logDebug("service.active.dc.client.unlock", clientId, localSession.getId(), command);
        }
    }

    /**
     * Clearing the lock also strips the command attribute from the main session.
     */
    private void setCurrentAction(String lockAction, long lockTime) {
        LOCK_ACTION = lockAction;
        LOCK_TIME = lockTime;

        if (LOCK_ACTION == null) {
            // remove cmd attribute from current session
            ActiveProxyUtils.removeCommandAttribute(session);
        }
    }

    /**
     * Holds the lock only while the handler runs and frees it in finally. If the lock is busy, the
     * status is not changed either.
     */
    public void doAuthenticated() throws Exception {
        if (!lock("ACCEPTED")) {
            return;
        }

        try {
            status = STATUS.LOGGED_IN;
            new SendAuthenticatedResponseHandler(this).process(clientId, session);
        } finally {
            unlock("ACCEPTED");
        }
    }

    /**
     * After a successful send, the lock stays held until onAcceptResponse or the timeout frees it.
     * A failure frees it at once and is not rethrown.
     */
    public void doAcceptConnection(byte[] key) throws Exception {
        if (!lock(getHumanCommand(145))) {
            return;
        }

        try {
            status = STATUS.ACCEPTING;
            this.key = key;

            new SendAcceptConnectCommandHandler(this).process(clientId, session, key);
        } catch (final Throwable t) {
            unlock(getHumanCommand(145));
        }
    }

    /**
     * Blocks the caller for at least three seconds. The accept step runs even if doAuthenticated
     * could not take the lock.
     */
    public void doAcceptReconnection(byte[] key) throws Exception {
        this.key = key;
        doAuthenticated();
        Thread.sleep(3000);
        doAcceptConnection(this.key);
    }

    /**
     * Without a main session it only logs and returns. The finally block frees the lock after the
     * handler call.
     */
    public void doRejectConnection() {
        if (session == null) {
            logDebug("service.active.dc.reject.no.session", clientId, 146);
            return;
        }

        if (!lock(getHumanCommand(146))) {
            return;
        }

        try {
            new SendRejectCommandHandler(this).process(clientId, session, key);
        } catch (final Throwable t) {
            unlock(getHumanCommand(146));
        } finally {
            unlock(getHumanCommand(146));
        }
    }

    /**
     * Example: last I/O 150000 ms ago on an accepted, connected session means the ping is sent.
     * The lock then stays held until onPingResponse or the timeout; a send failure frees it at
     * once.
     */
    public void ping() throws Exception {
        final IoSession localSession = session;

        if (localSession == null || !localSession.isConnected()) {
            return;
        }

        final long lastIoTime = localSession.getLastIoTime();
        final long now = System.currentTimeMillis();
        boolean isAccepted = isAccepted();
        boolean isIdle = (now - lastIoTime) >= IDLE_TIME_TO_PING;

        logDebug("service.active.dc.check.main.session", clientId, ActiveProxyUtils.getSessionId(session),
                isSessionConnected(), isAccepted, isIdle, ActiveProxyUtils.prettyDuration(now - lastIoTime));
        if (isSessionConnected() && isAccepted && isIdle) {
            if (!lock(getHumanCommand(0))) {
                return;
            }

            try {
                new SendPingCommandHandler(this).process(clientId, localSession, key);
            } catch (final Throwable t) {
                unlock(getHumanCommand(0));
            }
        }
    }

    /**
     * Works in two phases. It first tries the lock once a second, up to 60 times, stopping if the
     * main session drops. Then it sends the request and polls the map every 500 ms, up to 120
     * times. It returns null if no lock was taken, on timeout or on disconnect; handler exceptions
     * are wrapped and rethrown.
     */
    public IoSession doCreateNewConnection() throws Exception {
        final String requestId = generateRequestId(clientId);
        final int sleepLock = 1000;
        int countLock = 0;
        int countOut = 60;
        boolean locked = false;

        while (true) {

            if (!isSessionConnected()) {
                break; // session disconnected.
            }

            if (lock(getHumanCommand(147))) {
                locked = true;
                break; // succeeded
            } else {
                logDebug("service.active.dc.create.new.connection.busy", clientId,
                        ActiveProxyUtils.getSessionId(session), requestId, countLock, countOut);
                Thread.sleep(sleepLock);
                // Incremented after each failed attempt and its sleep, so the 60th failure ends
                // the loop after about 60 seconds.
                if (++countLock >= countOut) {
                    logInfo("service.active.dc.create.new.connection.failed.lock.timeout",
                            clientId, ActiveProxyUtils.getSessionId(session), requestId, countLock, countOut);
                    break; // with session is connected
                }
            }
        }

        // Send the new-connection request, then wait for a connection registered under the request id.
        if (locked && LOCK_ACTION != null && LOCK_ACTION.equals(getHumanCommand(147))) {
            try {
                new SendRequireNewConnectCommandHandler(this).process(session, key, requestId);

                // The count is checked before each sleep, so at most 120 sleeps of 500 ms run,
                // about 60 seconds.
                final int sleep = 500;
                final int countMax = 120;
                int count = 0;
                IoSession newSession = null;

                while (isSessionConnected() && newSession == null) {
                    if (count++ >= countMax) {
                        break;
                    }

                    logDebug("service.active.dc.create.new.connection.wait", clientId,
                            ActiveProxyUtils.getSessionId(session), requestId);
                    Thread.sleep(sleep);
                    newSession = connections.get(requestId);
                }

                // A session found after either side dropped is closed if still open and removed,
                // so the caller gets null.
                if (newSession != null && !(isSessionConnected() && newSession.isConnected())) {
                    if (newSession.isConnected()) {
                        newSession.closeNow();
                    }
                    connections.remove(requestId);
                    newSession = null;
                }

                // On success the lock is left held, and the new session stays in the map;
                // onCreateNewConnectResponse or the timeout frees the lock.
                if (newSession != null) {
                    // succeeded
                    logDebug("service.active.dc.create.new.connection.succeed", clientId,
                            newSession.getId(), requestId);
                } else {
                    unlock(getHumanCommand(147));
                    logInfo("service.active.dc.create.new.connection.failed.no.connect", clientId,
                            ActiveProxyUtils.getSessionId(session), requestId);
                }

                return newSession; // succeeded when NOT null
            } catch (final Throwable t) {
                // Frees the lock before rethrowing, so later commands are not blocked for the full
                // timeout.
                unlock(getHumanCommand(147));
                logInfo("service.active.dc.create.new.connection.failed.exception", clientId,
                        ActiveProxyUtils.getSessionId(session), requestId, t.getMessage());
                throw new Exception(t);
            }
        } else {
            // failed - lock was not acquired
            logDebug("service.active.dc.create.new.connection.failed.nolock", clientId,
                    ActiveProxyUtils.getSessionId(session), requestId);
            return null;
        }
    }

    /**
     * The lock stays held after the send until onUpdateNewCertificateResponse or the timeout. A
     * failure frees it and rethrows the error wrapped.
     */
    public void doUpdateFingerprint(String fingerprint) throws Exception {
        if (!lock(getHumanCommand(148))) {
            return;
        }

        try {
            new SendUpdateCertificateCommandHandler(this).process(clientId, session, key, fingerprint);
        } catch (final Throwable t) {
            unlock(getHumanCommand(148));
            throw new Exception(t);
        }
    }

    public void addNewConnection(String requestId, IoSession newSession) {
        // Uses the same monitor as onDisconnected, so a session cannot be stored after that method
        // has emptied the map. Such a session is closed instead. A repeated request id replaces
        // the earlier entry.
        synchronized (this) {

            if (status == STATUS.DISCONNECTED || !isSessionConnected()) {
                if (newSession != null && newSession.isConnected()) {
                    newSession.closeNow();
                }
                return;
            }

            connections.put(requestId, newSession);
        }
    }

    public void disconnected(String requestId) {
        connections.remove(requestId);
    }

    /**
     * Example: clientId "c1" with counter 7 gives "c1~7-" followed by the current epoch
     * milliseconds. When the counter reaches Integer.MAX_VALUE - 1 it restarts at 1.
     */
    private synchronized String generateRequestId(String clientId) {
        int count = requestCount.incrementAndGet();
        if (count >= Integer.MAX_VALUE - 1) {
            requestCount.set(0);
            count = requestCount.incrementAndGet();
        }

        return clientId + "~" + count + "-" + new Date().getTime();
    }

    /**
     * Sub-sessions and the main session are closed immediately, not after flushing. The status is
     * left unchanged.
     */
    public void stop() {
        logInfo(MessageFormat.format("[{0}] Stop client and {1} connections starting...", clientId, connections.size()));

        if (!connections.isEmpty()) {
            connections.forEach((s, subSession) -> {
                if (subSession.isConnected()) {
                    subSession.closeNow();
                }
            });
            connections.clear();
        }

        if (session != null) {
            session.closeNow();
        }

        requestCount.set(0);

        logInfo(MessageFormat.format("[{0}] Stopped", clientId));
    }

    /**
     * Builds one summary line plus one line per sub-session, for logging.
     */
    public String getStatisticsInfo() {
        final StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(MessageFormat.format(
                "TID({0}): ClientId({1}), status({2}), remoteAddress({3}), connected({4}), sub-connections({5})",
                tid,
                clientId,
                status.name(),
                session != null ? session.getRemoteAddress() : "",
                isSessionConnected(),
                connections.size()
        ));

        if (connections != null && !connections.isEmpty()) {
            connections.forEach((requestId, subSession) -> {
               logBuilder.append("\n");
               logBuilder.append(MessageFormat.format(
                       "- Session-{0}: Request({1}), connected({2})",
                       subSession.getId(),
                       requestId,
                       subSession.isConnected()
               ));
            });
        }

        return logBuilder.toString();
    }

    /**
     * Returns early while the main session is connected, so a sub-session closing does not tear
     * the client down. Otherwise it marks the client disconnected, clears the lock and closes
     * every sub-session.
     */
    public void onDisconnected() {
        synchronized (this) {
            if (isSessionConnected()) {
                return; // main session is still connected
            }

            status = STATUS.DISCONNECTED;

            // disconnect all sessions on the current client.
            setCurrentAction(null, 0);
            if (!connections.isEmpty()) {
                connections.forEach((requestId, subSession) -> {
                   if (subSession != null && subSession.isConnected()) {
                       subSession.closeNow();
                   }
                });
                connections.clear();
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ActiveProxyClient that = (ActiveProxyClient) object;
        return Objects.equals(clientId, that.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clientId);
    }

    /**
     * Leaves out passCode and key.
     */
    @Override
    public String toString() {
        return "Client{" +
                "tid='" + tid + '\'' +
                ", clientId='" + clientId + '\'' +
                ", internalIp='" + internalIp + '\'' +
                ", internalPort='" + internalPort + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", version=" + transporterVersion +
                ", sessionId=" + ActiveProxyUtils.getSessionId(session) +
                ", status=" + status +
                ", subnetMask=" + subnetMask +
                ", requestCount=" + requestCount +
                ", connections=" + connections.size() +
                "}";
    }

}
