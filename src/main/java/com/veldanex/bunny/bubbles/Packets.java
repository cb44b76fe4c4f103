package com.veldanex.bunny.bubbles;

import com.veldanex.protocol.Bubbles;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Splits one Bubbles message into packets of at most maxPacketLength bytes. Only the first packet
 * carries the header; later packets hold payload bytes alone.
 */
public class Packets {
    static byte bubblesVersion = 0;

    // Packet format
    //
    // Always:
    //   1 byte: protocol version (high bits) and packet format (low bits)
    //   1 byte: bubbles flags (encryption, destination, TTL)
    // Remote only:
    //   2 bytes: source device
    //   2 bytes: destination device
    // Always:
    //   1-5 bytes: payload length
    //   0-n bytes: payload data; whatever does not fit into the first packet follows in further packets
    public static Collection<byte[]> forMessage(Bubbles.Message message, int maxPacketLength) throws IOException {

        ArrayList<byte[]> packets = new ArrayList();

        byte[] payload = message.getPayload().toByteArray();
        int payloadTotalLength = payload.length;

        // The first packet is the written part of this backing array: the header and the payload
        // that fits. If maxPacketLength cannot hold the header, the stream throws an IOException.
        ByteBuffer buffer = ByteBuffer.allocate(maxPacketLength);
        CodedOutputStream stream = CodedOutputStream.newInstance(buffer);

        stream.write((byte) (
                // 3 bits of version numbers
                (bubblesVersion << 5)
                        // 6 bits of format
                        | (message.getFormatValue() & 0x3F))
        );
        // Each field is masked to its own bit range, so a value that is too large loses its high
        // bits. For example, a TTL of 5 is sent as 1. Stream.read unpacks the byte with the same
        // masks.
        stream.write((byte) (
                // 3 bits encryption
                ((message.getEncryptionValue() << 5) & 0xE0)
                        // 3 bits of destination
                        | ((message.getDestinationValue() << 2) & 0x1C)
                        // 2 bits of ttl
                        | (message.getTtl() & 0x3))
        );

        switch (message.getDestination()) {
            case DestinationRemote:
                int sourceId = message.getSourceLocalId();
                int destinationId = message.getDestinationLocalId();

                // Device IDs are written big-endian, and only their low 16 bits are kept.
                byte source_hi = (byte) ((sourceId >> 8) & 0xff);
                byte source_lo = (byte) (sourceId & 0xff);

                stream.write(source_hi);
                stream.write(source_lo);

                byte destination_hi = (byte) ((destinationId >> 8) & 0xff);
                byte destination_lo = (byte) (destinationId & 0xff);

                stream.write(destination_hi);
                stream.write(destination_lo);

                break;
            default:
                break;
        }

        // The length is written as a varint: 1 byte below 128, 2 bytes below 16384, and at most 5
        // bytes.
        stream.writeUInt32NoTag(payloadTotalLength);
        stream.flush();

        int currentPayloadPacketLength, currentPayloadSent = 0, remainingPayloadLength = payloadTotalLength;

        // The first packet carries the header and as much payload as still fits
        currentPayloadPacketLength = Math.min(maxPacketLength - stream.getTotalBytesWritten(), remainingPayloadLength);
        stream.write(payload, currentPayloadSent, currentPayloadPacketLength);
        // Flush before taking buffer.array(), or written bytes may not have reached the backing
        // array yet.
        stream.flush();

        packets.add(Arrays.copyOf(buffer.array(), stream.getTotalBytesWritten()));

        // Example: a 50-byte payload, a local destination and maxPacketLength 20. The header takes
        // 2 + 1 = 3 bytes, so the first packet holds 17 payload bytes, and the loop adds packets
        // of 20 and 13.
        remainingPayloadLength -= currentPayloadPacketLength;
        currentPayloadSent += currentPayloadPacketLength;

        // Later packets carry raw payload with no header, and the last one is only as long as the
        // bytes that remain.
        while (remainingPayloadLength > 0) {
            // This may be a trailing packet
            currentPayloadPacketLength = Math.min(maxPacketLength, remainingPayloadLength);
            currentPayloadSent += currentPayloadPacketLength;
            remainingPayloadLength -= currentPayloadPacketLength;
            packets.add(Arrays.copyOfRange(payload, currentPayloadSent - currentPayloadPacketLength, currentPayloadSent));
        }

        return packets;
    }
}
