/*
 * Models a device reached over a local link. It keeps lock-guarded setup state, a task id and a
 * tunnel key, and tells subscribed listeners about changes. Subclasses supply the transport and
 * connection state. The nested Tunnel runs a setup handshake relayed between the server API and
 * the device: the server issues a nonce, the device answers it with a public key and proof, and
 * the server returns a secret stored as the tunnel key. Any further tunnel messages then bounce
 * between server and device until the server stops sending them. openTunnel must run before
 * sendTunnelMessage, which needs the stored Tunnel.
 */
package com.veldanex.bunny.localdevice;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.model.LockableEntity;
import com.veldanex.bunny.utility.ListenerList;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Setup;
import com.facebook.common.util.Hex;
import com.facebook.react.bridge.WritableMap;
import com.google.protobuf.ByteString;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Subclasses implement state, MAC, JSON export and message sending. The base class stores setup
 * state, task id and tunnel key behind the read/write _lock inherited from LockableEntity. Each
 * getter takes the read lock and each setter the write lock.
 */
public abstract class LocalDevice extends LockableEntity {

    /************************************************************************************************
     * LocalDevice interface
     ************************************************************************************************/


    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalDeviceFields {
    }

    /**
     * Plain int connection states; Tunnel.open goes ahead only when getState returns
     * LOCAL_DEVICE_STATE_CONNECTED (3) and fails at once for any other value.
     */
    public static final int LOCAL_DEVICE_STATE_DISCONNECTED = 0;
    public static final int LOCAL_DEVICE_STATE_CONNECTING = 1;
    public static final int LOCAL_DEVICE_STATE_INITIALIZING = 2;
    public static final int LOCAL_DEVICE_STATE_CONNECTED = 3;
    public static final int LOCAL_DEVICE_STATE_DISCONNECTING = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalDeviceState {
    }

    /**
     * Setup states held in mSetupState; setSetupState tells listeners only when the stored value
     * actually changes.
     */
    public static final int LOCAL_DEVICE_SETUP_STATE_UNKNOWN = 0;
    public static final int LOCAL_DEVICE_SETUP_STATE_IDLE = 1;
    public static final int LOCAL_DEVICE_SETUP_STATE_AVAILABLE = 2;
    public static final int LOCAL_DEVICE_SETUP_STATE_ACTIVE = 3;
    public static final int LOCAL_DEVICE_SETUP_STATE_COMPLETE = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalDeviceSetupState {
    }

    public static final int LOCAL_DEVICE_TRANSMIT_DIRECTION_INBOUND = 0x01;
    public static final int LOCAL_DEVICE_TRANSMIT_DIRECTION_OUTBOUND = 0x00;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalDeviceTransmitDirection {
    }

    /**
     * Each flag is a distinct bit, so several can be ORed into the one int given to
     * Listener.onUpdate, e.g. STATE | FIRMWARE_VERSION = 0x01 | 0x08 = 0x09; within this class
     * only SETUP_STATE (0x02) is sent, by setSetupState.
     */
    public static final int LOCAL_DEVICE_FIELDS_NONE = 0x00;
    public static final int LOCAL_DEVICE_FIELDS_STATE = 0x01;
    public static final int LOCAL_DEVICE_FIELDS_SETUP_STATE = 0x02;
    public static final int LOCAL_DEVICE_FIELDS_MEASUREMENT = 0x04;
    public static final int LOCAL_DEVICE_FIELDS_FIRMWARE_VERSION = 0x08;
    public static final int LOCAL_DEVICE_FIELDS_TASK = 0x10;
    public static final int LOCAL_DEVICE_FIELDS_PENDING_FIRMWARE_VERSION = 0x20;
    public static final int LOCAL_DEVICE_FIELDS_MAC_PURPOSE = 0x40;

    /**
     * Receivers of onConnected, onDisconnected, onUpdate and the other Listener callbacks, managed
     * through subscribe and unsubscribe.
     */
    protected ListenerList<Listener> mLocalDeviceListeners = new ListenerList<>();

    /*********************************************************************************************
     * Listener
     *********************************************************************************************/
    public interface Listener {
        /**
         * Called when the local device connects
         */
        void onConnected(LocalDevice device);

        /**
         * Called when the local device disconnects
         */
        void onDisconnected(LocalDevice device, Throwable error);

        /**
         * Called when the local device fails to connect
         */
        void onFailedToConnect(LocalDevice device, Throwable error);

        /**
         * Called when the local device updates its state or properties
         */
        void onUpdate(LocalDevice device, @LocalDeviceFields int fields);

        /**
         * Called when the device detects changes to the orientation of the device
         */
        void onChangedOrientation(LocalDevice device, Model.Device.DeviceOrientation orientation);
    }

    public abstract FirmwareVersion getFirmwareVersion();
    public abstract void setFirmwareVersion(FirmwareVersion firmwareVersion);

    public abstract Date getFirmwareVersionUpdateDate();
    public abstract void setFirmwareVersionUpdateDate(Date date);
    public abstract boolean isAvailableForSetup();

    /**
     * Stored here but read only through the abstract getState, so each subclass decides how the
     * connection state is produced.
     */
    protected int mState;
    public abstract int getState();

    protected int mSetupState;
    /**
     * Copies the field under the read lock, so a concurrent setSetupState is seen either entirely
     * before or entirely after the copy.
     */
    public int getSetupState() {
        _lock.readLock().lock();
        int setupState = mSetupState;
        _lock.readLock().unlock();
        return(setupState);
    }

    /**
     * Updates the setup state and notifies listeners when it changed.
     * @return true if the setup state changed
     */
    public boolean setSetupState(int setupState) {
        // The compare and the assignment share one write-lock hold, so of two callers passing the
        // same new value only one sees a change and only one notification goes out.
        _lock.writeLock().lock();
        boolean changed;
        if (setupState != mSetupState) {
            mSetupState = setupState;
            changed = true;
        } else {
            changed = false;
        }
        _lock.writeLock().unlock();
        // Listeners run after the lock is released, so their callbacks can call the getters
        // without holding the write lock. Example: stored 1 (IDLE), set 3 returns true and sends
        // onUpdate(0x02); setting 3 again returns false and notifies no one.
        if (changed) {
            onUpdate(LOCAL_DEVICE_FIELDS_SETUP_STATE);
        }
        return(changed);
    }

    protected long mTaskID;
    public long getTaskId() {
        _lock.readLock().lock();
        long id = mTaskID;
        _lock.readLock().unlock();
        return(id);
    }
    /**
     * Writes under the write lock but sends no onUpdate, not even LOCAL_DEVICE_FIELDS_TASK.
     */
    public void setTaskId(long taskId) {
        _lock.writeLock().lock();
        mTaskID = taskId;
        _lock.writeLock().unlock();
    }

    public abstract HardwareMAC getMAC();
    public abstract WritableMap toJSON();

    /**
     * Written only by Tunnel: cleared to null when a handshake starts and set when the server
     * returns a non-empty secret, so null means no tunnel key is held. Private fields of the outer
     * class are reachable from the nested Tunnel.
     */
    private Key mTunnelKey;
    public Key getTunnelKey() {
        _lock.readLock().lock();
        Key key = mTunnelKey;
        _lock.readLock().unlock();
        return(key);
    }

    public abstract void connect();
    public abstract void onConnect(BunnyException e);

    public abstract void disconnect();
    public abstract void onDisconnect(BunnyException e);

    public abstract void onInitialized(BunnyException e);

    public abstract void ping(Key key);

    private Throwable mSetupError;
    private Date mBeganSetup;
    /**
     * The tunnel code passes a timeout of 5 and accepts only the Bubbles.Message form of
     * ResponseListener.onSuccess; the TLVList and Api.Response forms are treated as failures
     * there.
     */
    public abstract void sendMessage(Bubbles.Message message, long timeout, ResponseListener listener);

    private byte[] mNonce;
    public abstract void sendLocalCommand(final TLVList tlvs, final Device device, final Key key, long timeout, final ResponseListener listener);

    public abstract void sendLocalMessage(final Bubbles.Message.Destination destination, final TLVList tlvs, final Key key, long timeout, final ResponseListener listener);

    /**
     * Immutable holder pairing a message id with the listener awaiting its reply and that reply's
     * timeout; all three fields are final and set only by the constructor.
     */
    public static class Outbox {
        public final long messageId;
        public final ResponseListener responseListener;
        public final long timeout;

        public Outbox(long messageId, ResponseListener responseListener, long timeout) {
            this.messageId = messageId;
            this.responseListener = responseListener;
            this.timeout = timeout;
        }
    }

    private Model.Device.DeviceOrientation mOrientation;

    /**
     * One object per handshake, made by openTunnel. It uses the AccountManager's account for every
     * server request and the LocalDevice for sending to the device and for storing the resulting
     * key. Each step reports its outcome through a callback, and every failure path ends in
     * exactly one onFailure.
     */
    public static class Tunnel {

        public interface Callback {
            void onSuccess(LocalDevice localDevice);
            void onFailure(LocalDevice localDevice, BunnyException e);
        }

        /**
         * TLV type codes for setup messages; in this class only CHALLENGE is written and only
         * PUBLIC_KEY and PROOF are read.
         */
        public static final int TUNNEL_KEY_VERSION = 0x05, TUNNEL_KEY_MESSAGE_ID = 0xfd;

        @Retention(RetentionPolicy.SOURCE)
        public @interface TunnelKey {}

        public static final int TUNNEL_KEY_CHALLENGE = 0x00;
        public static final int TUNNEL_KEY_CHALLENGE_SIGNATURE = 0x02;
        public static final int TUNNEL_KEY_PUBLIC_KEY = 0x03;
        public static final int TUNNEL_KEY_PROOF = 0x04;
        public static final int TUNNEL_KEY_DEVICE_MAC = 0x01;
        public static final int TUNNEL_KEY_DEVICE_STATE = 0x06;
        public static final int TUNNEL_KEY_DISCONNECT = 0x07;

        private final AccountManager mAccountManager;
        private final LocalDevice mLocalDevice;

        /**
         * Nonce from the server's setup start response; set in open's success path and read by
         * sendChallenge right after.
         */
        private byte[] mNonce;

        public Tunnel(AccountManager accountManager, LocalDevice localDevice) {
            mAccountManager = accountManager;
            mLocalDevice = localDevice;
        }

        /**
         * Handshake step one: asks the server to begin setup for this device's MAC. On success it
         * keeps the returned nonce and hands off to sendChallenge. Every error or cancellation
         * goes to callback.onFailure.
         */
        public void open(final Callback callback) {
            
            // Checked before any request, so a device in any state other than CONNECTED fails
            // synchronously and no server call is made.
            int state = mLocalDevice.getState();
            if (state != LOCAL_DEVICE_STATE_CONNECTED) {
                callback.onFailure(mLocalDevice, 
                    new BunnyException(1001, "opening tunnel on disconnected device"));
                return;
            }

            // Clears any earlier key under the device's write lock, so getTunnelKey returns null
            // while this handshake runs and stays null if it fails.
            mLocalDevice._lock.writeLock().lock();
            mLocalDevice.mTunnelKey = null;
            mLocalDevice._lock.writeLock().unlock();
            final HardwareMAC mac = mLocalDevice.getMAC();
            final Api.Request.Builder requestBuilder = Api.Request.newBuilder();
            // The start request carries no fields of its own; the MAC tells the server which
            // device is being set up.
            requestBuilder.setSetup(Setup.SetupRequest.newBuilder().setStart(Setup.SetupStartRequest.newBuilder().build())
                .setMacAddress(mac.toProto()).build());
            L.i("Sending open tunnel request...");
            API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
                @Override
                public void onSuccess(Api.Response response) {
                    L.i("Begin setup response: %s", response.toString());
                    // Checks run from the outermost layer inward: top-level error, missing setup,
                    // missing start, then an error inside start. The first hit reports once and
                    // returns, so the nonce is read only from a clean start response.
                    if (response.hasError()) {
                        final BunnyException e = new BunnyException(response.getError());
                        L.e(e, "Error on setup response");
                        callback.onFailure(mLocalDevice, e);
                        return;
                    }
                    if (!response.hasSetup()) {
                        L.e("missing setup response");
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing setup response"));
                        return;
                    }
                    final Setup.SetupResponse setupResponse = response.getSetup();
                    if (!setupResponse.hasStart()) {
                        L.e("missing setup start response");
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing setup start response"));
                        return;
                    }
                    final Setup.SetupStartResponse startResponse = setupResponse.getStart();
                    if (startResponse.hasError()) {
                        final BunnyException e = new BunnyException(startResponse.getError());
                        L.e(e, "Error on setup start response");
                        callback.onFailure(mLocalDevice, e);
                        return;
                    }
                    // The ByteString is copied out to a byte array so it can go into a TLVElement.
                    mNonce = startResponse.getNonce().toByteArray();

                    sendChallenge(callback);
                }

                @Override
                public void onFailure(BunnyException e) {
                    L.e(e, "Open tunnel request failed");
                    callback.onFailure(mLocalDevice, e);
                }

                // Cancellation becomes a failure so the caller is always called back exactly once.
                @Override
                public void onCancellation() {
                    L.e("Open tunnel request cancelled");
                    callback.onFailure(mLocalDevice, new BunnyException(
                        1001, "cancelled"));
                }
            });
        }

        /**
         * Handshake step two: sends the server's nonce to the device as a single CHALLENGE (type
         * 0) TLV. The message is unencrypted, in setup TLV format, and addressed to the local
         * destination.
         */
        private void sendChallenge(final Callback callback) {

            final TLVList tlvList = new TLVList();
            tlvList.add(new TLVElement(TUNNEL_KEY_CHALLENGE, mNonce));

            final Bubbles.Message.Builder messageBuilder = Bubbles.Message.newBuilder();
            messageBuilder.setDestination(Bubbles.Message.Destination.DestinationLocal);
            messageBuilder.setFormat(Bubbles.Message.Format.FormatSetupTLV);
            messageBuilder.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
            // TLV encoding can throw IOException; it is reported as a failure and nothing is sent.
            try {
                messageBuilder.setPayload(ByteString.copyFrom(tlvList.encode()));
            } catch (IOException e) {
                L.e(e, "error encoding challenge");
                callback.onFailure(mLocalDevice, new BunnyException(e, 1001, "error encoding challenge"));
                return;
            }

            // Only a Bubbles.Message reply carries on the handshake; a TLVList or Api.Response
            // reply ends it with an "unexpected" failure.
            mLocalDevice.sendMessage(messageBuilder.build(), 5, new ResponseListener() {
                @Override
                public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
                    final BunnyException e = new BunnyException(1001, "unexpected local response");
                    L.e(e, "exception sending tunnel challenge");
                    callback.onFailure(localDevice, e);
                }

                @Override
                public void onSuccess(LocalDevice localDevice, Api.Response response) {
                    final BunnyException e = new BunnyException(1001, "unexpected API response");
                    L.e(e, "exception sending tunnel challenge");
                    callback.onFailure(localDevice, e);
                }

                @Override
                public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                    L.i("Tunnel challenge bubbles reponse: %s", message.toString());
                    readOpenTunnelResponse(message, callback);
                }

                @Override
                public void onFailure(LocalDevice localDevice, BunnyException e) {
                    L.e(e, "error sending challenge");
                    callback.onFailure(mLocalDevice, e);
                }

                @Override
                public boolean onProgress(LocalDevice localDevice, int bytesDone, long totalBytes, long timeRemaining) {
                    return(false);
                }
            });
        }

        /**
         * Handshake step three: only an unencrypted reply is accepted. Its payload is parsed as
         * TLVs and must yield both a public key and a proof before the server is contacted; any
         * other encryption fails.
         */
        private void readOpenTunnelResponse(final Bubbles.Message message, final Callback callback) {
            switch (message.getEncryption()) {
                case EncryptionNone:
                    final TLVList tlvList;
                    try {
                        // Logs the raw payload as hex at verbose level before parsing, so a reply
                        // that fails to parse can still be inspected.
                        L.v("Parsing open tunnel response: %s", Hex.encodeHex(message.getPayload().toByteArray(), false));
                        tlvList = new TLVList(message.getPayload().toByteArray());
                    } catch (IOException e) {
                        callback.onFailure(mLocalDevice, new BunnyException(e, 1001, "error parsing open tunnel response"));
                        return;
                    }

                    byte[] publicKey = null;
                    byte[] proof = null;
                    // Element types other than PUBLIC_KEY and PROOF are ignored; on a repeated
                    // type the last one wins, e.g. [3:A, 4:B, 3:C] gives publicKey C and proof B.
                    for(final TLVElement element : tlvList) {
                        L.v("Open tunnel response TLV:%d %s", element.type, Hex.encodeHex(element.value, false));
                        switch (element.type) {
                            case TUNNEL_KEY_PUBLIC_KEY:
                                publicKey = element.value;
                                break;
                            case TUNNEL_KEY_PROOF:
                                proof = element.value;
                                break;
                        }
                    }
                    // A missing key or proof ends the handshake here, before any open-tunnel
                    // request is sent.
                    if (publicKey == null) {
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing open tunnel public key"));
                        return;
                    }
                    if (proof == null) {
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing open tunnel proof"));
                        return;
                    }

                    sendOpenTunnel(publicKey, proof, callback);
                    break;
                default:
                    BunnyException e = new BunnyException(1001, "unrecognized encryption on challenge response");
                    L.e(e, "error reading open tunnel response");
                    callback.onFailure(mLocalDevice, e);
                    break;
            }
        }

        /**
         * Handshake step four: forwards the device's public key and proof to the server together
         * with the MAC. It stores any returned secret as the tunnel key and then starts the relay
         * loop in processServerTunnelResponse.
         */
        private void sendOpenTunnel(byte[] publicKey, byte[] proof, final Callback callback) {
            final Api.Request.Builder builder = Api.Request.newBuilder();
            final Setup.SetupOpenTunnelRequest.Builder tunnelBuilder = Setup.SetupOpenTunnelRequest.newBuilder();
            tunnelBuilder.setEphemeralPublic(ByteString.copyFrom(publicKey));
            tunnelBuilder.setProof(ByteString.copyFrom(proof));
            builder.setSetup(Setup.SetupRequest.newBuilder().setOpenTunnel(tunnelBuilder.build()).setMacAddress(mLocalDevice.getMAC().toProto()));
            API.getInstance().request(mAccountManager.getAccount(), builder, new API.Callback() {
                @Override
                public void onSuccess(Api.Response response) {
                    // the response carries the tunnel secret, so it is not logged
                    L.i("Open tunnel response received");

                    if (response.hasError()) {
                        final BunnyException e = new BunnyException(response.getError());
                        L.e(e, "Error on open tunnel response");
                        callback.onFailure(mLocalDevice, e);
                        return;
                    }

                    if (!response.hasSetup()) {
                        L.e("missing setup response");
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing setup response"));
                        return;
                    }
                    final Setup.SetupResponse setupResponse = response.getSetup();
                    if (!setupResponse.hasOpenTunnel()) {
                        L.e("missing setup open tunnel response");
                        callback.onFailure(mLocalDevice, new BunnyException(1001, "missing setup open tunnel response"));
                        return;
                    }
                    final Setup.SetupOpenTunnelResponse openTunnelResponse = setupResponse.getOpenTunnel();
                    if (openTunnelResponse.hasError()) {
                        final BunnyException e = new BunnyException(openTunnelResponse.getError());
                        L.e(e, "Error on setup open tunnel response");
                        callback.onFailure(mLocalDevice, e);
                        return;
                    }
                    // An empty secret leaves the key null, as cleared in open; otherwise the
                    // secret is wrapped as a KindSetup Key and stored under the device's write
                    // lock.
                    if (!openTunnelResponse.getSecret().isEmpty()) {
                        final Model.Key model = Model.Key.newBuilder().setKind(Model.Key.Kind.KindSetup).setValue(openTunnelResponse.getSecret()).build();
                        mLocalDevice._lock.writeLock().lock();
                        mLocalDevice.mTunnelKey = new Key(model);
                        mLocalDevice._lock.writeLock().unlock();
                    }

                    // The same response goes into the relay loop. callback.onSuccess fires only
                    // when the loop ends with an Api.Response, meaning the server sent no further
                    // tunnel message; any device-side TLV or message result counts as failure.
                    processServerTunnelResponse(response, new ResponseListener() {
                        @Override
                        public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
                            final BunnyException e = new BunnyException(1001, "unexpected local response");
                            L.e(e, "exception sending tunnel challenge");
                            callback.onFailure(localDevice, e);
                        }

                        @Override
                        public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                            final BunnyException e = new BunnyException(1001, "unexpected response");
                            L.e(e, "exception sending tunnel challenge");
                            callback.onFailure(localDevice, e);
                        }

                        @Override
                        public void onSuccess(LocalDevice localDevice, Api.Response response) {
                            callback.onSuccess(localDevice);
                        }

                        @Override
                        public void onFailure(LocalDevice localDevice, BunnyException e) {
                            callback.onFailure(localDevice, e);
                        }

                        @Override
                        public boolean onProgress(LocalDevice localDevice, int bytesDone, long totalBytes, long timeRemaining) {
                            return (false);
                        }
                    });

                }

                @Override
                public void onFailure(BunnyException e) {
                    L.e(e, "error sending challenge");
                    callback.onFailure(mLocalDevice, e);
                }

                @Override
                public void onCancellation() {
                    L.e("Open tunnel request cancelled");
                    callback.onFailure(mLocalDevice, new BunnyException(
                        1001, "cancelled"));
                }
            });
        }

        /**
         * Decides the next relay step from a server response. The top-level error, setup section
         * and status are checked first. For OPEN, AUTHENTICATING and CLOSED, a reported
         * tunnel-message error fails, a pending tunnel message is forwarded to the device, and
         * otherwise the response is passed on as success. ERRORED or an unknown status fails.
         */
        private void processServerTunnelResponse(final Api.Response response, final ResponseListener responseListener) {
            if (response.hasError()) {
                final BunnyException e = new BunnyException(response.getError());
                L.e(e, "Error on open tunnel response");
                responseListener.onFailure(mLocalDevice, e);
                return;
            }
            if (!response.hasSetup()) {
                L.e("missing setup response");
                responseListener.onFailure(mLocalDevice, new BunnyException(1001, "missing setup response"));
                return;
            }
            final Setup.SetupResponse setupResponse = response.getSetup();
            if (!setupResponse.hasSetupStatus()) {
                L.e("missing setup status");
                responseListener.onFailure(mLocalDevice, new BunnyException(1001, "missing setup status"));
                return;
            }
            final Setup.SetupStatus setupStatus = setupResponse.getSetupStatus();
            // Example: status OPEN with a tunnel message goes to sendTunnelMessage; status CLOSED
            // with neither tunnel message nor error gives onSuccess(response).
            switch(setupStatus.getTunnelStatus()) {
                case TunnelStatusOpen:
                case TunnelStatusAuthenticating:
                case TunnelStatusClosed:
                    if (setupResponse.hasTunnelMessageResponse() && setupResponse.getTunnelMessageResponse().hasError()) {
                        final BunnyException e = new BunnyException(setupResponse.getTunnelMessageResponse().getError());
                        L.e(e, "tunnel response exception");
                        responseListener.onFailure(mLocalDevice, e);
                        return;
                    }

                    // Loops back through callbacks: sendTunnelMessage, then readTunnelMessage,
                    // then a server request, then this method again, until a server response has
                    // no tunnel message.
                    if (setupResponse.hasTunnelMessage()) {
                        sendTunnelMessage(setupResponse.getTunnelMessage().getPayload(), responseListener);
                        return;
                    }
                    responseListener.onSuccess(mLocalDevice, response);
                    return;
                // The error comes from the status's own tunnel error, not from the top-level
                // response error.
                case TunnelStatusErrored:
                    final BunnyException e = new BunnyException(setupStatus.getTunnelError());
                    L.e(e, "tunnel exception");
                    responseListener.onFailure(mLocalDevice, e);
                    break;
                default:
                    L.e("unknown tunnel status");
                    responseListener.onFailure(mLocalDevice, new BunnyException(1001, "unknown tunnel status"));
            }
        }

        /**
         * Sends a server-supplied message to the device with a timeout of 5. A reply and a send
         * failure both go to readTunnelMessage, so the server hears about device failures as well.
         */
        private void sendTunnelMessage(final Bubbles.Message message, final ResponseListener responseListener) {
            mLocalDevice.sendMessage(message, 5, new ResponseListener() {
                @Override
                public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
                    final BunnyException e = new BunnyException(1001, "unexpected local response");
                    L.e(e, "exception sending tunnel challenge");
                    responseListener.onFailure(localDevice, e);
                }

                @Override
                public void onSuccess(LocalDevice localDevice, Api.Response response) {
                    final BunnyException e = new BunnyException(1001, "unexpected API response");
                    L.e(e, "exception sending tunnel message");
                    responseListener.onFailure(localDevice, e);
                }

                @Override
                public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                    readTunnelMessage(message, null, responseListener);
                }

                @Override
                public void onFailure(LocalDevice localDevice, BunnyException e) {
                    readTunnelMessage(null, e, responseListener);
                }

                @Override
                public boolean onProgress(LocalDevice localDevice, int bytesDone, long totalBytes, long timeRemaining) {
                    return (false);
                }
            });
        }

        /**
         * Reports one device result to the server for this MAC: the error as a tunnel message
         * response when e is set, otherwise the device's message as the tunnel message payload.
         * Callers pass exactly one of message and e as non-null.
         */
        private void readTunnelMessage(final Bubbles.Message message, final BunnyException e, final ResponseListener responseListener) {
            final Api.Request.Builder requestBuilder = Api.Request.newBuilder();
            final Setup.SetupRequest.Builder setupBuilder = Setup.SetupRequest.newBuilder();
            setupBuilder.setMacAddress(mLocalDevice.getMAC().toProto());
            if (e != null) {
                final Setup.SetupTunnelMessageResponse.Builder messageResponseBuilder = Setup.SetupTunnelMessageResponse.newBuilder();
                messageResponseBuilder.setError(e.toProto());
                setupBuilder.setTunnelMessageResponse(messageResponseBuilder.build());
            } else {
                setupBuilder.setTunnelMessage(Setup.SetupTunnelMessage.newBuilder().setPayload(message).build());
            }
            requestBuilder.setSetup(setupBuilder.build());
            API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
                @Override
                public void onSuccess(Api.Response response) {
                    // Once the error has been delivered to the server, the caller still gets the
                    // original device error and the server's response is not processed.
                    if (e != null) {
                        responseListener.onFailure(mLocalDevice, e);
                        return;
                    }
                    processServerTunnelResponse(response, responseListener);
                }

                @Override
                public void onFailure(BunnyException e) {
                    L.e(e, "error reading tunnel message");
                    responseListener.onFailure(mLocalDevice, e);
                }

                @Override
                public void onCancellation() {
                    L.e("Open tunnel request cancelled");
                    responseListener.onFailure(mLocalDevice, new BunnyException(
                        1001, "cancelled"));
                }
            });

        }
    }

    /**
     * Adds a receiver for the Listener callbacks; removal is by the same object through
     * unsubscribe.
     */
    public void subscribe(Listener listener) {
        mLocalDeviceListeners.addListener(listener);
    }

    public void unsubscribe(Listener listener) {
        mLocalDeviceListeners.removeListener(listener);
    }

    /**
     * Local Device Broadcast listener interface
     */
    public interface BroadcastListener {
        void onBroadcastData(LocalDevice device, byte[] data);
    }

    /**
     * Receivers of raw broadcast data; subclasses deliver to them through broadcast().
     */
    protected ListenerList<BroadcastListener> mLocalDeviceBroadcastListeners = new ListenerList<>();
    public void subscribeBroadcast(BroadcastListener listener) {
        mLocalDeviceBroadcastListeners.addListener(listener);
    }
    public void unsubscribeBroadcast(BroadcastListener listener) {
        mLocalDeviceBroadcastListeners.removeListener(listener);
    }

    public abstract byte[] getLastBroadcastServiceData();

    /**
     * Receivers of device events as TLV lists; this class only manages the subscriptions.
     */
    protected ListenerList<EventListener> mLocalDeviceEventListeners = new ListenerList<>();
    public void subscribeEvent(EventListener listener) {
        mLocalDeviceEventListeners.addListener(listener);
    }
    public void unsubscribeEvent(EventListener listener) {
        mLocalDeviceEventListeners.removeListener(listener);
    }

    private Date mFirmwareVersionUpdateDate;
    private Date mLastAttempt;

    private Tunnel mTunnel;

    /************************************************************************************************
     * Private methods
     ************************************************************************************************/
    private void onUpdate(@LocalDeviceFields int fields) {
        // Each subscribed listener gets the same field mask, in the order ListenerList returns
        // them.
        for(Listener listener : mLocalDeviceListeners.getListeners()) {
            listener.onUpdate(this, fields);
        }
    }

    /**
     * For subclasses to call with received broadcast bytes; the same array instance is passed to
     * every listener.
     */
    protected void broadcast(byte[] data) {
        for (BroadcastListener listener : mLocalDeviceBroadcastListeners.getListeners()) {
            listener.onBroadcastData(this, data);
        }
    }

    /**
     * Listener interface for when message sends
     */
    public interface MessageListener {
        void onSuccess(LocalDevice localDevice, Bubbles.Message message);
        void onFailure(LocalDevice localDevice, BunnyException e);
        boolean onProgress(LocalDevice localDevice, int bytesDone, long totalBytes, long timeRemaining);
    }

    /**
     * A reply arrives through one of three onSuccess forms, chosen by the kind of response. The
     * tunnel code treats only the form it expects at each step as success and turns the others
     * into onFailure.
     */
    public interface ResponseListener {
        void onSuccess(final LocalDevice localDevice, final TLVList tlvs);
        void onSuccess(final LocalDevice localDevice, final Api.Response response);
        void onSuccess(final LocalDevice localDevice, final Bubbles.Message message);
        void onFailure(final LocalDevice localDevice, final BunnyException e);
        boolean onProgress(final LocalDevice localDevice, final int bytesDone, final long bytesTotal, final long timeLeft);
    }

    public interface EventListener {
        void onEvent(LocalDevice localDevice, TLVList list);
    }

    /**
     * Creates a new Tunnel on every call and stores it before the handshake runs, so mTunnel is
     * non-null from the first call on, even if that handshake fails.
     */
    public void openTunnel(final AccountManager accountManager, final Tunnel.Callback callback) {
        mTunnel = new Tunnel(accountManager, this);
        mTunnel.open(callback);
    }
    /**
     * Send a bubbles message through a tunnel to another device.
     * @param message The outgoing message
     * @param timeout The timeout to wait for the response
     * @param listener The listener to get call back on
     * @throws BunnyException if no tunnel has been opened
     */
    public void sendTunnelMessage(Bubbles.Message message, long timeout, ResponseListener listener) throws BunnyException {
        // Thrown synchronously; the listener is not called in this case.
        if (mTunnel == null) {
            throw new BunnyException(1001, "sending tunnel message without tunnel");
        }
        // Wraps the caller's listener so only a Bubbles.Message reply counts as success. A TLVList
        // or Api.Response reply becomes an "unexpected" failure.
        sendMessage(message, timeout, new ResponseListener() {
            @Override
            public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
                final BunnyException exception = new BunnyException(1001, "unexpected local response");
                L.e(exception, "exception sending tunnel message");
                listener.onFailure(localDevice, exception);
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                final BunnyException exception = new BunnyException(1001, "unexpected API response");
                L.e(exception, "exception sending tunnel message");
                listener.onFailure(localDevice, exception);
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                // Hands the device's reply to the server through the stored Tunnel, which keeps
                // relaying until a server response has no tunnel message.
                mTunnel.readTunnelMessage(message, null, listener);
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException e) {
                // A send failure goes straight to the caller and, unlike Tunnel.sendTunnelMessage,
                // is not reported to the server.
                listener.onFailure(localDevice, e);
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int bytesDone, long bytesTotal, long timeLeft) {
                return false;
            }
        });
    }
}
