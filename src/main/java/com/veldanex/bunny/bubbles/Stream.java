/*
 * Reassembles one framed message from a series of byte chunks into a Bubbles.Message. The first
 * call to read parses the header from its chunk and stores the fields, the payload length and a
 * new buffer in instance fields. That chunk's remaining bytes and every later chunk then go
 * through finish, which appends them and builds the message once the collected count equals the
 * declared length, so one instance must receive a message's chunks in order.
 */
package com.veldanex.bunny.bubbles;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.utility.ByteOrder;
import com.veldanex.protocol.Bubbles;
import com.facebook.common.util.Hex;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class Stream {
    private static int headerSize = 2;
    private static int deviceIDSize = 2;
    private static int currentVersion = 0;

    private Bubbles.Message.Format format;
    private Bubbles.Message.Encryption encryption;
    private Bubbles.Message.Destination destination;
    private int ttl;
    private int length;
    private ByteBuffer buffer;
    private int sourceLocalId;
    private int destinationLocalId;

    public Stream() {
    }

    public Bubbles.Message read(byte[] chunk) throws BunnyException {
        if (buffer != null) {
            return this.finish(chunk);
        } else {
            L.v("starting new message: %s", Hex.encodeHex(chunk, false));

            CodedInputStream stream = CodedInputStream.newInstance(chunk);

            byte[] bodyChunk;
            try {
                // The top three bits carry the version and the low six the format; for example
                // 0x03 gives version 0 and format 3.
                int header = (stream.readRawByte()) & 0xFF;
                int version = (header & 0xE0) >> 5;
                if (version != currentVersion) {
                    throw new BunnyException(1001, "wrong version");
                }
                format = Bubbles.Message.Format.forNumber(header & 0x3F);

                int flags = (stream.readRawByte() & 0xFF);

                // Flags split as encryption in bits 5-7, destination in bits 2-4 and TTL in bits
                // 0-1; for example 0x29 gives encryption 1, destination 2 and TTL 1.
                encryption = Bubbles.Message.Encryption.forNumber((flags & 0xE0) >> 5);
                destination = Bubbles.Message.Destination.forNumber((flags & 0x1C) >> 2);
                ttl = flags & 0x3;
                if (format == null || encryption == null || destination == null) {
                    throw new BunnyException(1001, "unknown header value");
                }

                if (destination == Bubbles.Message.Destination.DestinationRemote) {
                    sourceLocalId = ByteOrder.UInt16BE(stream.readRawBytes(2));
                    destinationLocalId = ByteOrder.UInt16BE(stream.readRawBytes(2));
                }

                // A varint above Integer.MAX_VALUE comes back from readRawVarint32 as a negative
                // int, which the next check rejects.
                this.length = stream.readRawVarint32();
                if (this.length < 0) {
                    throw new BunnyException(1001, "invalid length");
                }

                // The first allocation is capped at the chunk size, so a large declared length is
                // not allocated up front; ensureCapacity grows the buffer as more chunks arrive.
                buffer = ByteBuffer.allocate(Math.min(this.length, chunk.length));

                bodyChunk = stream.readRawBytes(stream.getBytesUntilLimit());

                L.v("Read header for bubbles message; format %s encryption %s ttl %d destination %s length %d",
                        format,
                        encryption,
                        ttl,
                        destination,
                        length);

            } catch (IOException e) {
                // A header cut short makes the raw reads throw IOException, reported here as too
                // short.
                throw new BunnyException(e, 1001, "too short");
            }

            return this.finish(bodyChunk);
        }
    }

    /**
     * Grows the buffer only when the new bytes exceed its capacity but still fit within the
     * declared length. For example, capacity 20, position 20, 20 more bytes and length 100 give
     * max(40, min(40, 100)) = 40. With 90 more bytes the required 110 exceeds 100, so nothing
     * grows and the put in finish overflows. Sums are done in long to avoid int overflow.
     */
    private void ensureCapacity(int additional) {
        long required = (long) buffer.position() + additional;
        if (required > buffer.capacity() && required <= length) {
            int capacity = (int) Math.max(required, Math.min((long) buffer.capacity() * 2, length));
            ByteBuffer grown = ByteBuffer.allocate(capacity);
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }

    private Bubbles.Message finish(byte[] chunk) throws BunnyException {
        try {
            ensureCapacity(chunk.length);
            buffer.put(chunk);
        } catch (BufferOverflowException e) {
            // Reached when a chunk carries more bytes than the declared length still allows.
            throw new BunnyException(e, 1001, "too long!");
        }
        // With length 0 this is true on the first call, so an empty payload completes right after
        // the header.
        if (buffer.position() == length) {
            // Build the message

            Bubbles.Message.Builder builder = Bubbles.Message.newBuilder();

            builder.setFormat(format);
            builder.setEncryption(encryption);
            builder.setTtl(ttl);
            builder.setDestination(destination);
            builder.setSourceLocalId(sourceLocalId);
            builder.setDestinationLocalId(destinationLocalId);
            builder.setPayload(ByteString.copyFrom(buffer.array(), 0, length));

            return builder.build();
        } else {
            if (buffer.position() > length) {
                throw new BunnyException(1001, "too long");
            }
        }

        // Null tells the caller the message is still incomplete and more chunks are needed.
        return null;
    }

    /**
     * Number of payload bytes collected so far; compare with getLength to track progress.
     */
    public int getSize() {
        if (buffer == null) {
            return 0;
        } else {
            return buffer.position();
        }
    }

    public int getLength() {
        return length;
    }

}
