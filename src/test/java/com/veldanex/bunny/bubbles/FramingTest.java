package com.veldanex.bunny.bubbles;

import com.google.protobuf.ByteString;
import com.veldanex.protocol.Bubbles;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The bubbles framing the plugs' replies come in (ble.md 2.3), read back by the app. */
public class FramingTest {
    @Test
    public void aMessageLongerThanOnePacketIsReadBackWhole() throws Exception {
        byte[] payload = new byte[45];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (200 + i);
        }
        // Format SetupTLV (1); encryption SetupKey (2) << 5, destination Local (0) << 2, ttl 0;
        // varint length 45; 17 payload bytes fill the first 20-byte packet, then raw payload.
        byte[] first = new byte[20];
        first[0] = 0x01;
        first[1] = 0x40;
        first[2] = 45;
        System.arraycopy(payload, 0, first, 3, 17);

        Stream stream = new Stream();
        assertNull(stream.read(first));
        assertNull(stream.read(Arrays.copyOfRange(payload, 17, 37)));
        assertEquals(Bubbles.Message.newBuilder()
                        .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                        .setEncryption(Bubbles.Message.Encryption.EncryptionSetupKey)
                        .setDestination(Bubbles.Message.Destination.DestinationLocal)
                        .setPayload(ByteString.copyFrom(payload)).build(),
                stream.read(Arrays.copyOfRange(payload, 37, 45)));
    }

    /** A message short enough for one packet, framed by Packets, reads back whole. */
    @Test
    public void aShortMessageFramedByPacketsIsReadBack() throws Exception {
        Bubbles.Message message = Bubbles.Message.newBuilder()
                .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                .setEncryption(Bubbles.Message.Encryption.EncryptionSetupKey)
                .setDestination(Bubbles.Message.Destination.DestinationLocal)
                .setPayload(ByteString.copyFrom(new byte[]{1, 2, 3})).build();
        assertEquals(message, new Stream().read(Packets.forMessage(message, 20).iterator().next()));
    }
}
