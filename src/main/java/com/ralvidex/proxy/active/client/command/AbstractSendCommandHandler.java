/*
 * Signs and sends protobuf requests over a MINA session, for subclasses that hold an
 * ActiveProxyClient. sendRequest signs every command except 0x92, which it sends unsigned, and
 * sets the flags. It then records the command in session attributes, writes the built message and
 * logs it as JSON. signRequest computes an HMAC-SHA-512 token over a fixed product tag, the
 * request id bytes and the command as four little-endian bytes, and stores it in the request's
 * token field.
 */
package com.ralvidex.proxy.active.client.command;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.session.IoSession;

public abstract class AbstractSendCommandHandler {
    /**
     * Kept for subclasses; this class itself never reads it.
     */
    protected ActiveProxyClient client;

    protected AbstractSendCommandHandler(ActiveProxyClient client) {
        this.client = client;
    }

    protected void sendRequest(IoSession session, PrimaryProtocol.Request.Builder request, byte[] key) throws Exception {
        // Only command 0x92 skips signing, so a null key is accepted only for that command.
        if (request.getCommand() != 0x92) {
            if (key == null) {
                throw new Exception("key is null");
            }
            signRequest(request, key);
        }

        // The flags are set after signing, so they are not covered by the token, which depends
        // only on tag, id and command.
        request.setFlags(65536);

        ActiveProxyUtils.setCommandAttribute(session, request.getCommand());
        // Stored under the request id; a second request with the same id on the same session
        // overwrites the earlier command.
        session.setAttribute(request.getId(), request.getCommand());
        session.write(request.build());
        ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} sent command {2} request: {3}",
                ActiveProxyUtils.getCustomSessionId(session), session.getId(), ActiveProxyUtils.getHumanCommand(request.getCommand()), ActiveProxyUtils.toJson(request)));
    }

    protected void signRequest(PrimaryProtocol.Request.Builder request, byte[] key) throws Exception {
        if (key == null) {
            throw new Exception("Need key to sign request");
        }
        if (request.getId() == null) {
            throw new Exception("Need request id to sign");
        }

        String productName = "RALVIDEX Backup & Replication";
        byte[] tag = productName.getBytes();

        // The key is used as given; doFinal below yields a 64-byte token.
        Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
        int command = request.getCommand();
        byte[] uint32LittleEndian = new byte[4];
        // The lowest byte goes first: command 0x92 gives 92 00 00 00, and 0x01020304 gives 04 03
        // 02 01.
        for (int i = 0; i < 4; i++) {
            uint32LittleEndian[i] = (byte) (command & 0xFF);
            command >>= 8;
        }
        // The order tag, id, command is part of the token format; changing it changes every token.
        hmac.update(tag);
        hmac.update(request.getId().getBytes());
        byte[] token = hmac.doFinal(uint32LittleEndian);
        request.setToken(ByteString.copyFrom(token));
    }

    /**
     * Formats the bytes as colon-separated upper-case hex.
     */
    private String convertToHexString(byte[] data) {
        // {0x0A, 0xFF} gives "0A:" and "FF:", then the trailing colon is cut to "0A:FF"; on an
        // empty array substring(0, -1) throws StringIndexOutOfBoundsException.
        StringBuilder hexString = new StringBuilder();

        for (byte b : data) {
            hexString.append(String.format("%02X:", b));
        }

        return hexString.substring(0, hexString.length() - 1);
    }
}
