package com.ralvidex.proxy.active.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class ActiveProxyResponseProtobufDecoder extends CumulativeProtocolDecoder {
    private static final String PAYLOAD_ATTRIBUTE = "payloadSize";
    private static final int MAX_VARINT32_SIZE = 5;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_ATTRIBUTE);

        if (payloadSize == null) {
            // Read the length from at most 5 bytes (we don't want to read the whole response); a short
            // message may arrive whole in fewer.
            try {
                payloadSize = CodedInputStream.newInstance(in.array(), in.position(), Math.min(in.remaining(), MAX_VARINT32_SIZE)).readRawVarint32();
                in.position(in.position() + CodedOutputStream.computeInt32SizeNoTag(payloadSize));
            } catch (IOException e) {
                if (in.remaining() < MAX_VARINT32_SIZE) {
                    return false; // the length has not fully arrived yet
                }
                e.printStackTrace(); // Shouldn't happen. It is just a safe guard
                return false;
            }
            session.setAttribute(PAYLOAD_ATTRIBUTE, payloadSize);
        }

        // Wait until the whole payload has arrived
        if (in.remaining() < payloadSize) {
            return false;
        }

        CodedInputStream codedInputStream = CodedInputStream.newInstance(in.array(), in.position(), payloadSize);
        PrimaryProtocol.Status.Builder responseBuilder = PrimaryProtocol.Status.newBuilder();
        responseBuilder.mergeFrom(codedInputStream);
        responseBuilder.setResponseDetailsBytes(ByteString.copyFrom(in.array(), in.position(), payloadSize));
        out.write(responseBuilder.build());
        in.position(in.position() + payloadSize);
        session.removeAttribute(PAYLOAD_ATTRIBUTE);
        return true;
    }
}
