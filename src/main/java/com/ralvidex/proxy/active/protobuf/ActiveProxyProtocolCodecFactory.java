package com.ralvidex.proxy.active.protobuf;

import com.google.protobuf.MessageLite;
import com.ralvidex.proxy.active.ActiveProxyUtils;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes every protobuf message length-delimited. An agent sends one Request (its login, or the
 * request of a sub-connection) and after its login only answers with Status messages, so a session
 * is read with the request decoder until it has logged in, then with the response decoder.
 */
public class ActiveProxyProtocolCodecFactory implements ProtocolCodecFactory {
    private final ProtocolDecoder requestDecoder = new ActiveProxyRequestProtobufDecoder();
    private final ProtocolDecoder responseDecoder = new ActiveProxyResponseProtobufDecoder();
    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ((MessageLite) message).writeDelimitedTo(bytes);
            out.write(IoBuffer.wrap(bytes.toByteArray()));
        }
    };

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return ActiveProxyUtils.getCustomSessionId(session) == null ? requestDecoder : responseDecoder;
    }
}
