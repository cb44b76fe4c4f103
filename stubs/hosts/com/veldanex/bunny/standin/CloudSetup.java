// Stand-in for the product's cloud service (the server that commands the plugs): its side of plug
// setup. It opens the tunnel that the app relays between it and a plug, and binds, unbinds and
// configures plugs through it. The plug stand-in shares this code (the static helpers below) and
// the DeviceRecord the server keeps.
package com.veldanex.bunny.standin;

import com.google.protobuf.ByteString;
import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Common;
import com.veldanex.protocol.Setup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.veldanex.bunny.standin.CloudServer.FAULT_BAD_REQUEST;
import static com.veldanex.bunny.standin.CloudServer.FAULT_CONFLICT;
import static com.veldanex.bunny.standin.CloudServer.FAULT_NOT_FOUND;
import static com.veldanex.bunny.standin.CloudServer.FAULT_SETUP;
import static com.veldanex.bunny.standin.CloudServer.fault;

/**
 * The tunnel, as the app runs it (LocalDevice.Tunnel): the server gives a nonce; the plug answers
 * the challenge TLV [0: nonce] with [3: ephemeral public, 4: proof]; the server checks the proof and
 * gives the app the tunnel secret. Here, with the plug's setup key K:
 * proof = HMAC-SHA256(K, "proof" | nonce | ephemeral), secret = HMAC-SHA256(K, "tunnel" | nonce |
 * ephemeral); the ephemeral value is 32 random bytes from the plug.
 *
 * Tunnel messages are bubbles messages with format FormatSetupTLV and encryption 1 (tunnel key): the
 * payload is an 8-byte nonce followed by the TLV list sealed with ChaCha20-Poly1305 under the
 * secret, as the app's BLE layer expects. The server sends destination Local with
 * [{@link #TLV_OPERATION}: op, {@link #TLV_CONFIG_VERSION}: u64 little-endian (bind and config)];
 * the plug answers destination Backend with [{@link #TLV_OPERATION}: op, {@link #TLV_RESULT}: 1]
 * once done (another result is its failure, which the setup status reports as device_error). What the plug takes on at bind or config (ids, keys, command targets) is in its
 * DeviceRecord.
 */
public final class CloudSetup {

    public static final int TLV_OPERATION = 0x10;
    public static final int TLV_CONFIG_VERSION = 0x11;
    public static final int TLV_RESULT = 0xFF;
    public static final int OPERATION_BIND = 1;
    public static final int OPERATION_UNBIND = 2;
    public static final int OPERATION_CONFIG = 3;
    /** Bubbles.Message encryption number for the tunnel key. */
    public static final int ENCRYPTION_TUNNEL_KEY = 1;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One plug's tunnel, by the MAC the app names. */
    private static final class Tunnel {
        final DeviceRecord plug;
        byte[] nonce;
        byte[] secret;
        int operation;
        long version;
        CloudServer.LocationRecord location;

        Tunnel(DeviceRecord plug) {
            this.plug = plug;
        }
    }

    private final CloudServer mServer;
    private final CloudConfig mConfig;
    private final Map<String, Tunnel> mTunnels = new HashMap<>();

    CloudSetup(CloudServer server, CloudConfig config) {
        mServer = server;
        mConfig = config;
    }

    // MARK: Shared with the plug stand-in

    public static byte[] tunnelProof(byte[] setupKey, byte[] nonce, byte[] ephemeralPublic) {
        return hmac(setupKey, "proof", nonce, ephemeralPublic);
    }

    public static byte[] tunnelSecret(byte[] setupKey, byte[] nonce, byte[] ephemeralPublic) {
        return hmac(setupKey, "tunnel", nonce, ephemeralPublic);
    }

    /** A tunnel message carrying the TLV list, sealed with the tunnel secret. */
    public static Bubbles.Message seal(byte[] secret, Bubbles.Message.Destination destination, TLVList tlvs) {
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        byte[] sealed;
        try {
            sealed = AEAD.encrypt(tlvs.encode(), secret, nonce);
        } catch (IOException | BunnyException e) {
            throw new IllegalStateException("sealing tunnel message", e);
        }
        return Bubbles.Message.newBuilder()
                .setDestination(destination)
                .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                .setEncryptionValue(ENCRYPTION_TUNNEL_KEY)
                .setPayload(ByteString.copyFrom(nonce).concat(ByteString.copyFrom(sealed)))
                .build();
    }

    /** The TLV list of a sealed tunnel message; IOException if it does not open with the secret. */
    public static TLVList open(byte[] secret, Bubbles.Message message) throws IOException {
        byte[] payload = message.getPayload().toByteArray();
        if (message.getEncryptionValue() != ENCRYPTION_TUNNEL_KEY || payload.length < 8 + 16) {
            throw new IOException("not a tunnel message");
        }
        try {
            return new TLVList(AEAD.decrypt(Arrays.copyOfRange(payload, 8, payload.length), secret,
                    Arrays.copyOfRange(payload, 0, 8)));
        } catch (BunnyException e) {
            throw new IOException("tunnel message does not open", e);
        }
    }

    // MARK: Requests (called under the server's lock)

    Setup.SetupResponse setup(CloudServer.Exchange x, Setup.SetupRequest r) {
        Setup.SetupResponse.Builder out = Setup.SetupResponse.newBuilder();
        String mac = macString(r.getMacAddress().getAddress());
        DeviceRecord plug = mServer.plug(mac);
        Common.Fault denied = null;
        if (plug == null || (plug.bound && !mConfig.ownsPlug(x, plug))) {
            denied = fault(FAULT_NOT_FOUND, "unknown device " + mac);
        }
        Tunnel t = mTunnels.get(mac);
        Common.Fault notOpen = denied != null ? denied
                : t == null || t.secret == null || t.plug != plug
                ? fault(FAULT_SETUP, "no open tunnel") : null;

        if (r.hasStart()) {
            Setup.SetupStartResponse.Builder start = Setup.SetupStartResponse.newBuilder();
            if (denied != null) {
                start.setError(denied);
            } else {
                t = new Tunnel(plug);
                t.nonce = mServer.randomBytes(16);
                mTunnels.put(mac, t);
                start.setNonce(ByteString.copyFrom(t.nonce));
            }
            return out.setStart(start).build();
        }
        if (r.hasOpenTunnel()) {
            Setup.SetupOpenTunnelResponse.Builder open = Setup.SetupOpenTunnelResponse.newBuilder();
            byte[] ephemeral = r.getOpenTunnel().getEphemeralPublic().toByteArray();
            if (denied != null) {
                open.setError(denied);
            } else if (t == null || t.plug != plug) {
                open.setError(fault(FAULT_SETUP, "setup not started"));
            } else if (!MessageDigest.isEqual(tunnelProof(plug.setupKey, t.nonce, ephemeral),
                    r.getOpenTunnel().getProof().toByteArray())) {
                open.setError(fault(FAULT_SETUP, "wrong tunnel proof"));
            } else {
                t.secret = tunnelSecret(plug.setupKey, t.nonce, ephemeral);
                t.operation = 0;
                open.setSecret(ByteString.copyFrom(t.secret));
                out.setSetupStatus(status());
            }
            return out.setOpenTunnel(open).build();
        }
        if (r.hasBindDevice()) {
            Setup.SetupBindDeviceResponse.Builder bind = Setup.SetupBindDeviceResponse.newBuilder();
            CloudServer.LocationRecord l = mConfig.locationOf(x, r.getBindDevice().getLocationId());
            Common.Fault error = notOpen != null ? notOpen
                    : l == null ? fault(FAULT_NOT_FOUND, "unknown location")
                    : plug.bound ? fault(FAULT_CONFLICT, "device already bound") : null;
            if (error != null) {
                return out.setBindDevice(bind.setError(error)).build();
            }
            mConfig.assignDevice(plug, l);
            t.location = l;
            return out.setBindDevice(bind)
                    .setTunnelMessage(send(t, OPERATION_BIND, plug.configVersion))
                    .setSetupStatus(status())
                    .build();
        }
        if (r.hasUnbindDevice()) {
            Setup.SetupUnbindDeviceResponse.Builder unbind = Setup.SetupUnbindDeviceResponse.newBuilder();
            Common.Fault error = notOpen != null ? notOpen
                    : !plug.bound ? fault(FAULT_CONFLICT, "device not bound") : null;
            if (error != null) {
                return out.setUnbindDevice(unbind.setError(error)).build();
            }
            return out.setUnbindDevice(unbind)
                    .setTunnelMessage(send(t, OPERATION_UNBIND, 0))
                    .setSetupStatus(status())
                    .build();
        }
        if (r.hasConfigDevice()) {
            Setup.SetupConfigDeviceResponse.Builder config = Setup.SetupConfigDeviceResponse.newBuilder();
            Common.Fault error = notOpen != null ? notOpen
                    : !plug.bound || plug.deleted
                    ? fault(FAULT_CONFLICT, "device not bound") : null;
            if (error != null) {
                return out.setConfigDevice(config.setError(error)).build();
            }
            return out.setConfigDevice(config)
                    .setTunnelMessage(send(t, OPERATION_CONFIG, plug.configVersion))
                    .setSetupStatus(status())
                    .build();
        }
        if (r.hasTunnelMessageResponse()) {
            // The plug could not take the last message: that operation is off.
            if (notOpen == null) {
                cancel(t);
            }
            return out.setSetupStatus(status()).build();
        }
        if (r.hasTunnelMessage()) {
            Setup.SetupStatus.Builder status = status().toBuilder();
            out.setTunnelMessageResponse(reply(x, t, notOpen, r.getTunnelMessage().getPayload(), status));
            return out.setSetupStatus(status).build();
        }
        return out.setSetupStatus(Setup.SetupStatus.newBuilder()
                .setTunnelStatus(Setup.TunnelStatus.TunnelStatusErrored)
                .setTunnelError(fault(FAULT_BAD_REQUEST, "empty setup request")))
                .build();
    }

    private Setup.SetupTunnelMessage send(Tunnel t, int operation, long version) {
        t.operation = operation;
        t.version = version;
        TLVList tlvs = new TLVList();
        tlvs.add(new TLVElement(TLV_OPERATION, new byte[]{(byte) operation}));
        if (operation != OPERATION_UNBIND) {
            byte[] v = new byte[8];
            for (int i = 0; i < 8; i++) {
                v[i] = (byte) (version >>> (8 * i));
            }
            tlvs.add(new TLVElement(TLV_CONFIG_VERSION, v));
        }
        return Setup.SetupTunnelMessage.newBuilder()
                .setPayload(seal(t.secret, Bubbles.Message.Destination.DestinationLocal, tlvs))
                .build();
    }

    /**
     * The plug's answer to the last message: the operation is done once the plug reports success. A
     * finished bind puts the new device into the status.
     */
    private Setup.SetupTunnelMessageResponse reply(CloudServer.Exchange x, Tunnel t, Common.Fault notOpen,
                                                   Bubbles.Message message, Setup.SetupStatus.Builder status) {
        Setup.SetupTunnelMessageResponse.Builder out = Setup.SetupTunnelMessageResponse.newBuilder();
        if (notOpen != null || t.operation == 0) {
            return out.setError(notOpen != null ? notOpen
                    : fault(FAULT_SETUP, "no tunnel message expected")).build();
        }
        int operation = -1;
        int result = 0;
        try {
            for (TLVElement e : open(t.secret, message)) {
                if (e.type == TLV_OPERATION && e.value != null && e.value.length == 1) {
                    operation = e.value[0];
                } else if (e.type == TLV_RESULT && e.value != null && e.value.length == 1) {
                    result = e.value[0];
                }
            }
        } catch (IOException e) {
            cancel(t);
            return out.setError(fault(FAULT_SETUP, e.getMessage())).build();
        }
        if (operation != t.operation) {
            cancel(t);
            return out.setError(fault(FAULT_SETUP, "device refused the operation")).build();
        }
        if (result != 1) {
            cancel(t);
            status.setDeviceError(fault(FAULT_SETUP, "device failed the operation"));
            return out.build();
        }
        t.operation = 0;
        switch (operation) {
            case OPERATION_BIND:
                mConfig.completeBind(x, t.plug, t.location);
                status.setDevice(mConfig.deviceProto(t.plug, t.location));
                break;
            case OPERATION_UNBIND:
                mConfig.unbind(x, t.plug);
                break;
            case OPERATION_CONFIG:
                mConfig.configDeployed(x, t.plug, t.version);
                break;
        }
        return out.build();
    }

    private static void cancel(Tunnel t) {
        if (t.operation == OPERATION_BIND && !t.plug.bound) {
            t.plug.reset();
        }
        t.operation = 0;
    }

    private static Setup.SetupStatus status() {
        return Setup.SetupStatus.newBuilder().setTunnelStatus(Setup.TunnelStatus.TunnelStatusOpen).build();
    }

    private static String macString(ByteString address) {
        StringBuilder s = new StringBuilder();
        for (byte b : address.toByteArray()) {
            if (s.length() > 0) {
                s.append(':');
            }
            s.append(String.format("%02X", b & 0xff));
        }
        return s.toString();
    }

    private static byte[] hmac(byte[] key, String label, byte[] nonce, byte[] ephemeral) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.US_ASCII));
            mac.update(nonce);
            mac.update(ephemeral);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
