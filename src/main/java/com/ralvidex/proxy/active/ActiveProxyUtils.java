/*
 * Static helpers shared by the server handler, the codec and the clients: they name command codes
 * for logs, read and set attributes on MINA sessions, print protobuf messages as JSON and format
 * durations. The customSessionId attribute marks a logged-in main session. The codec factory picks
 * its request decoder while the attribute is null and its response decoder once setCustomSessionId
 * has stored the client id. The getters and the command-attribute methods accept a null session,
 * but setCustomSessionId does not check for one.
 */
package com.ralvidex.proxy.active;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import org.apache.mina.core.session.IoSession;

public class ActiveProxyUtils {
    private static final String COMMAND_ATTRIBUTE = "cmd";
    private static final String CUSTOM_SESSION_ID_ATTRIBUTE = "customSessionId";

    /**
     * An unmapped code comes back as its decimal text, e.g. 99 gives "99", so logging an unknown
     * command never fails.
     */
    public static String getHumanCommand(int command) {
        switch (command) {
            case 0:
                return "PING";
            case 145:
                return "ACCEPT_CONNECT";
            case 146:
                return "REJECT_CONNECT";
            case 147:
                return "REQUIRE_NEW_CONNECT";
            case 148:
                return "UPDATE_CERTIFICATE";
            default:
                return String.valueOf(command);
        }
    }

    public static String getSessionId(IoSession session) {
        return session != null ? String.valueOf(session.getId()) : "[null]";
    }

    public static void setCommandAttribute(IoSession session, int command) {
        if (session != null) {
            session.setAttribute(COMMAND_ATTRIBUTE, command);
        }
    }

    public static void removeCommandAttribute(IoSession session) {
        if (session != null) {
            session.removeAttribute(COMMAND_ATTRIBUTE);
        }
    }

    /**
     * The client id of a logged-in main session, null before the login.
     */
    public static String getCustomSessionId(IoSession session) {
        return session != null ? (String) session.getAttribute(CUSTOM_SESSION_ID_ATTRIBUTE) : null;
    }

    public static void setCustomSessionId(IoSession session, String clientId) {
        session.setAttribute(CUSTOM_SESSION_ID_ATTRIBUTE, clientId);
    }

    public static String toJson(MessageOrBuilder message) throws InvalidProtocolBufferException {
        return JsonFormat.printer().print(message);
    }

    /**
     * Formats a duration as minutes and seconds, e.g. "2m 5s".
     */
    public static String prettyDuration(long millis) {
        // Worked example: 125000 ms gives 125000 / 60000 = 2 minutes and 125000 / 1000 % 60 = 5
        // seconds, so "2m 5s". Minutes are not folded into hours, so 3700000 ms gives "61m 40s".
        return (millis / 60_000) + "m " + (millis / 1000 % 60) + "s";
    }
}
