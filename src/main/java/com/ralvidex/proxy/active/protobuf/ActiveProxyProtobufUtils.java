/*
 * Reads one length-prefixed protobuf Status from a blocking InputStream. readInputStream reads the
 * varint32 length prefix one byte at a time, at most five bytes. It then reads exactly that many
 * payload bytes and returns prefix and payload together in one array. readProtobufStatus parses
 * the prefix again from that array, skips it and merges the payload into a Status. A stream that
 * ends or times out before the first prefix byte yields null; a stream that ends partway through a
 * message raises an IOException, which readProtobufStatus wraps in a RuntimeException.
 */
package com.ralvidex.proxy.active.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class ActiveProxyProtobufUtils {
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        int MAX_VARINT32_SIZE = 5;
        byte[] rawVarint32Data = new byte[MAX_VARINT32_SIZE];
        int varintBytesRead = 0;
        // A varint32 carries 7 bits per byte, so 32 bits need at most five bytes.
        while (varintBytesRead < MAX_VARINT32_SIZE) {
            try {
                int b = inputStream.read();
                if (b != -1) {
                    rawVarint32Data[varintBytesRead++] = (byte) b;

                    // If the most significant bit is not set, we're done.
                    if ((b & 0x80) == 0) {
                        // Length 300 is encoded as 0xAC 0x02: the first byte has its top bit set
                        // and the second does not, so the loop stops after two bytes.
                        break;
                    }
                } else if (varintBytesRead == 0) {
                    // EOF at the beginning
                    return null;
                } else {
                    throw new IOException("Unexpected end of stream while reading varint32");
                }
            } catch (SocketTimeoutException e) {
                // A timeout anywhere in the prefix, even after some bytes were read, returns null
                // and drops those bytes.
                return null;
            }
        }

        if (varintBytesRead == 0) {
            return null;
        }

        CodedInputStream codedInputStream = CodedInputStream.newInstance(rawVarint32Data, 0, varintBytesRead);
        // Five bytes that all have the top bit set make this throw, because the varint never ends
        // within the buffer.
        int messageSize = codedInputStream.readRawVarint32();

        // A fifth prefix byte that sets bit 31 decodes to a negative int, which cannot be used as
        // an array size.
        if (messageSize < 0) {
            throw new IOException("Negative message size: " + messageSize);
        }

        // Holding the prefix and payload together lets readProtobufStatus find the payload offset
        // from the prefix.
        byte[] fullMessage = new byte[varintBytesRead + messageSize];

        // Copy varint bytes into fullMessage
        System.arraycopy(rawVarint32Data, 0, fullMessage, 0, varintBytesRead);

        // Read directly into fullMessage starting after varint bytes
        int offset = varintBytesRead;
        int remaining = messageSize;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop continues until all are in;
            // a timeout here is not caught and propagates as an IOException.
            int read = inputStream.read(fullMessage, offset, remaining);
            if (read == -1) {
                throw new IOException("Unexpected end of stream while reading protobuf message");
            }
            offset += read;
            remaining -= read;
        }

        return fullMessage;
    }

    /**
     * Returns protobuf status message from the input stream
     *
     * @param inputStream the stream where to read from
     *
     * @return protobuf status message, or null when the stream ends or times out before one starts
     */
    public static PrimaryProtocol.Status readProtobufStatus(InputStream inputStream) {
        try {
            byte[] data = readInputStream(inputStream);
            if (data == null) {
                return null;
            }

            int MAX_VARINT32_SIZE = 5;
            CodedInputStream codedInputStream = CodedInputStream.newInstance(data, 0, MAX_VARINT32_SIZE);

            int messageSize = codedInputStream.readRawVarint32();

            // The payload starts after the prefix, at an offset of computeInt32SizeNoTag bytes:
            // length 300 gives offset 2 and a limit of 300 bytes. This matches readInputStream's
            // prefix only when the sender used the minimal encoding.
            codedInputStream = CodedInputStream.newInstance(data, CodedOutputStream.computeInt32SizeNoTag(messageSize), messageSize);

            PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();

            return builder.mergeFrom(codedInputStream).build();
        } catch (IOException e) {
            // Both malformed data and an early end of stream surface here as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
