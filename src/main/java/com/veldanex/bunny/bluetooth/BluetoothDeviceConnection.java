/*
 * Runs one Bluetooth LE link to a device: it connects over GATT, sets up the link, sends framed
 * messages as packets and puts the notified replies back together. Public calls post requests to
 * mRequestHandler on the main looper, and the GATT callbacks post events to mEventHandler on this
 * HandlerThread's own looper. Setup takes one step per event: connect, MTU request, service
 * discovery, response subscription, then the CONNECTED state. Outgoing messages wait in
 * mOutboundQueue and are sent one packet at a time: each write report clears mMessageInFlight and
 * lets the next packet go. Replies are matched to queued messages by message ID for local TLV
 * traffic, or by queue position for backend traffic. The synchronized handlers guard the queue and
 * in-flight state, which both loopers touch.
 */
package com.veldanex.bunny.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.Stream;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.protocol.Bubbles;
import com.facebook.common.util.Hex;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsodium.jni.Sodium;
import org.libsodium.jni.SodiumJNI;

/**
 * Must be started with start() before connect(), so that mEventHandler exists when the GATT
 * callbacks arrive. Each public method only posts work and returns; results reach callers through
 * the Outbox listeners and through the BluetoothDevice onConnect, onInitialized and onDisconnect
 * callbacks.
 */
public class BluetoothDeviceConnection extends HandlerThread {
    private final BluetoothDevice mDevice;
    /**
     * A single callback object for every connectGatt call this connection makes, so events from a
     * reconnected GATT reach the same handlers.
     */
    private BluetoothDeviceGattCallback mCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mRequestChar;
    /**
     * Atomic because it is read on the binder callback thread, for example in
     * onCharacteristicChanged, as well as on both loopers.
     */
    private AtomicInteger mDeviceState = new AtomicInteger(0);
    /**
     * Holds a partly read reply between notifications; it is null when no reply is being
     * assembled.
     */
    private Stream mCurrentStream;
    /**
     * Put into the top bits of the first header byte of every outgoing message by the
     * BluetoothMessage constructor.
     */
    private static byte bubblesVersion = 0;

    /**
     * The head is the message being sent or waiting for its reply; later entries wait until
     * handleFlushPackets reaches them.
     */
    private ArrayList<BluetoothMessage> mOutboundQueue = new ArrayList<>();
    /**
     * Non-null from the moment a packet is handed to the write request until its write report
     * arrives; while it is set, handleFlushPackets sends nothing.
     */
    private MessagePacket mMessageInFlight = null;

    private Context mContext;

    private Handler mEventHandler;
    /**
     * Bound to the main looper in the constructor, so every handle method it calls runs on the
     * main thread, while the event handlers run on this thread.
     */
    private Handler mRequestHandler;

    /**
     * Static, so message IDs come from one counter shared by every connection in the process.
     */
    private static AtomicInteger mCounter = new AtomicInteger(0);

    // States
    private static final int BLUETOOTH_DEVICE_STATE_DISCONNECTED = 0;
    private static final int BLUETOOTH_DEVICE_STATE_CONNECTING = 1;
    private static final int BLUETOOTH_DEVICE_STATE_INITIALIZING = 2;
    private static final int BLUETOOTH_DEVICE_STATE_CONNECTED = 3;
    private static final int BLUETOOTH_DEVICE_STATE_DISCONNECTING = 4;

    @Retention(RetentionPolicy.SOURCE)
    private @interface BluetoothRequest {
    }

    // Requests
    private static final int BLUETOOTH_REQUEST_DISCOVER_SERVICES = 1;
    private static final int BLUETOOTH_REQUEST_SUBSCRIBE_RESPONSE = 2;
    private static final int BLUETOOTH_REQUEST_CHANGE_MTU = 3;
    private static final int BLUETOOTH_REQUEST_WRITE_REQUEST = 4;
    private static final int BLUETOOTH_REQUEST_RECONNECT = 5;
    private static final int BLUETOOTH_REQUEST_SEND_MESSAGE = 6;
    private static final int BLUETOOTH_REQUEST_DISCONNECT_GATT = 7;
    private static final int BLUETOOTH_REQUEST_SEND_PING = 8;

    @Retention(RetentionPolicy.SOURCE)
    private @interface BluetoothEvent {
    }

    // Events
    private static final int BLUETOOTH_EVENT_CONNECTION_STATE_CHANGE = 1;
    private static final int BLUETOOTH_EVENT_MTU_CHANGED = 2;
    private static final int BLUETOOTH_EVENT_RESPONSE_SUBSCRIBED = 3;
    private static final int BLUETOOTH_EVENT_SERVICES_DISCOVERED = 4;
    private static final int BLUETOOTH_EVENT_WROTE_REQUEST = 5;
    private static final int BLUETOOTH_EVENT_GOT_RESPONSE = 6;
    private static final int BLUETOOTH_EVENT_MESSAGE_TIMEOUT = 7;

    /**
     * Return codes of handleWritePacket(byte[]), which handleWritePacket(MessagePacket) switches
     * on.
     */
    private static final int BLUETOOTH_WRITE_RESULT_SUCCESS = 0;
    private static final int BLUETOOTH_WRITE_RESULT_FAILURE = 1;
    private static final int BLUETOOTH_WRITE_RESULT_MISSING_CHAR = 2;

    /**
     * One outgoing message cut into packets at construction; index counts the packets already
     * handed out, and sent marks a message that has gone out completely and is waiting for its
     * reply.
     */
    private class BluetoothMessage {
        private ArrayList<byte[]> packets;

        private int mtu;
        private int total;
        private int index;
        private final LocalDevice.Outbox outbox;
        private boolean sent;
        private boolean fireAndForget;

        public int size() {
            return packets.size();
        }

        /**
         * Reports bytes sent as mtu times the packets handed out so far, or the exact payload
         * length once all are out. With mtu 20 and a 50-byte payload in three packets, this gives
         * 20, 40, then 50.
         */
        public int getProgress() {
            if (index == packets.size()) {
                return total;
            } else {
                return (mtu * index);
            }
        }

        /**
         * Only the first packet carries the header; the later packets are plain slices of the
         * payload. The outbox may be null for messages that expect no listener, such as pings.
         */
        BluetoothMessage(LocalDevice.Outbox outbox, Bubbles.Message inMessage, int mtu) throws IOException {
            this.outbox = outbox;
            this.mtu = mtu;

            ArrayList<byte[]> packets = new ArrayList<>();

            byte[] payloadBytes = inMessage.getPayload().toByteArray();

            L.v("Creating bluetooth message for %s with mtu %d (format: %d, encryption: %d)", Hex.encodeHex(payloadBytes, false), mtu, inMessage.getFormatValue(), inMessage.getEncryptionValue());

            total = payloadBytes.length;

            // Two fixed header bytes plus the varint size of the payload length: a 50-byte payload
            // needs one length byte, giving 3, and a 300-byte payload needs two, giving 4.
            int headerSize = 2 + CodedOutputStream.computeUInt32SizeNoTag(total);

            // A remote destination also carries the two 16-bit local IDs written in the switch
            // below.
            if (inMessage.getDestination() == Bubbles.Message.Destination.DestinationRemote) {
                headerSize += 4;
            }

            // allocate memory for maximum packet length
            ByteBuffer buf = ByteBuffer.allocate(Math.min(total + headerSize, mtu));

            // Writes straight into buf, so buf.array() holds the finished first packet after the
            // flushes below.
            CodedOutputStream outStream = CodedOutputStream.newInstance(buf);

            // First header byte: bubblesVersion shifted up by five, OR'd with the low six bits of
            // the format value.
            outStream.write((byte) ((bubblesVersion << 5) | (inMessage.getFormatValue() & 0x3F)));
            // Second header byte: encryption in bits 5 to 7, destination in bits 2 to 4, and the
            // TTL OR'd into the low bits.
            outStream.write((byte) (((inMessage.getEncryptionValue() & 0x7) << 5) | ((inMessage.getDestinationValue() & 0x7) << 2) | inMessage.getTtl()));

            switch (inMessage.getDestination()) {
                case DestinationLocal:
                    break;
                case DestinationBackend:
                    break;
                // Source, then destination local ID, each as two bytes with the high byte first.
                case DestinationRemote:
                    int sourceId = inMessage.getSourceLocalId();
                    int destinationId = inMessage.getDestinationLocalId();
                    outStream.write((byte) ((sourceId >> 8) & 0xFF));
                    outStream.write((byte) (sourceId & 0xFF));
                    outStream.write((byte) ((destinationId >> 8) & 0xFF));
                    outStream.write((byte) (destinationId & 0xFF));
                    break;
                case DestinationWiFi:
                    break;
            }

            // The full payload length as a varint, so the receiver knows how many bytes to expect
            // across all packets.
            outStream.writeUInt32NoTag(total);
            outStream.flush();
            int totalPos = 0;

            // The first packet takes as much payload as fits after the header. With mtu 20, header
            // 3 and payload 50, 17 bytes go here and 33 remain.
            int packetByteLength = Math.min(mtu - headerSize, total);
            outStream.write(payloadBytes, totalPos, packetByteLength);
            outStream.flush();
            totalPos += packetByteLength;
            // buf was sized as min(total + headerSize, mtu), so for a short message the array is
            // exactly header plus payload with no padding.
            packets.add(buf.array());
            int remaining = total - packetByteLength;

            // Continues the example above: the 33 remaining bytes become packets of 20 and 13,
            // three packets in all.
            while (remaining > 0) {
                packetByteLength = Math.min(mtu, remaining);
                int endPos = totalPos + packetByteLength;
                byte[] nextPacket = Arrays.copyOfRange(payloadBytes, totalPos, endPos);
                packets.add(nextPacket);
                remaining -= packetByteLength;
                totalPos = endPos;
            }

            this.packets = packets;
        }

        /**
         * Returns null once every packet has been handed out; handleFlushPackets takes that as the
         * end of the message.
         */
        byte[] nextPacket() {
            if (index == packets.size()) {
                return null;
            } else {
                byte[] packet = packets.get(index);
                ++index;
                return packet;
            }
        }

        void setFireAndForget(boolean fireAndForget) {
            this.fireAndForget = fireAndForget;
        }
    }

    /**
     * Pairs one packet with its message, so that a failed or resent write can still reach the
     * message and its outbox.
     */
    private class MessagePacket {
        final BluetoothMessage message;
        final byte[] data;

        private MessagePacket(BluetoothMessage message, byte[] data) {
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Carries a send request from the caller's thread to the request handler; timeout is in
     * seconds, because handleSendMessage multiplies it by 1000.
     */
    private class QueuedMessage {
        final Bubbles.Message message;
        final long messageId;
        final long timeout;
        final LocalDevice.ResponseListener listener;

        private QueuedMessage(long messageId, Bubbles.Message message, long timeout, LocalDevice.ResponseListener listener) {
            this.messageId = messageId;
            this.message = message;
            this.timeout = timeout;
            this.listener = listener;
        }
    }

    /**
     * The thread name passed to super is the same for every connection.
     */
    BluetoothDeviceConnection(Context context, BluetoothDevice device) {
        super("com.veldanex.bunny");

        L.i("Creating new connection to %s", device);

        mContext = context;
        mDevice = device;
        mCallback = new BluetoothDeviceGattCallback();

        // Sends each request code to its handler method on the main thread; codes it does not list
        // are ignored.
        mRequestHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int action = msg.what;

                L.v("inbound request message: %d; %s; %s", action, (mGatt == null ? "mGatt is null" : "mGatt is not null"), (mRequestChar == null ? "mRequestChar is null" : "mRequestChar is not null"));

                switch (action) {
                    case BLUETOOTH_REQUEST_DISCOVER_SERVICES:
                        handleDiscoverServices((BluetoothGatt) msg.obj);
                        break;
                    case BLUETOOTH_REQUEST_SUBSCRIBE_RESPONSE:
                        handleSubscribeResponse((BluetoothGatt) msg.obj);
                        break;
                    case BLUETOOTH_REQUEST_CHANGE_MTU:
                        handleChangeMTU((BluetoothGatt) msg.obj, msg.arg1);
                        break;
                    case BLUETOOTH_REQUEST_WRITE_REQUEST:
                        handleWritePacket((MessagePacket) msg.obj);
                        break;
                    case BLUETOOTH_REQUEST_RECONNECT:
                        handleReconnect();
                        break;
                    case BLUETOOTH_REQUEST_SEND_MESSAGE:
                        handleSendMessage((QueuedMessage) msg.obj);
                        break;
                    case BLUETOOTH_REQUEST_DISCONNECT_GATT:
                        handleDisconnectRequest();
                        break;
                    case BLUETOOTH_REQUEST_SEND_PING:
                        handlePing((Key) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Makes the event handler before start returns: a GATT callback or a timeout that came before
     * the thread had prepared its looper found no handler and was dropped.
     */
    @Override
    public void start() {
        super.start();
        createEventHandler();
    }

    private void createEventHandler() {
        // Built on this thread's looper, so GATT events and message timeouts are handled one at a
        // time on this thread.
        mEventHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int action = msg.what;

                L.v("inbound BLE event message: %d; %s; %s", action, (mGatt == null ? "mGatt is null" : "mGatt is not null"), (mRequestChar == null ? "mRequestChar is null" : "mRequestChar is not null"));

                switch (action) {
                    case BLUETOOTH_EVENT_CONNECTION_STATE_CHANGE:
                        handleConnectionStateMessage(msg);
                        break;
                    case BLUETOOTH_EVENT_MTU_CHANGED:
                        handleMTUChanged((BluetoothGatt) msg.obj, msg.arg1, msg.arg2);
                        break;
                    case BLUETOOTH_EVENT_RESPONSE_SUBSCRIBED:
                        handleSubscribedMessage(msg);
                        break;
                    case BLUETOOTH_EVENT_SERVICES_DISCOVERED:
                        handleServicesDiscoveredMessage((BluetoothGatt) msg.obj, msg.arg1);
                        break;
                    case BLUETOOTH_EVENT_WROTE_REQUEST:
                        handleWroteRequestMessage(msg);
                        break;
                    case BLUETOOTH_EVENT_GOT_RESPONSE:
                        handleResponseMessage(msg);
                        break;
                    case BLUETOOTH_EVENT_MESSAGE_TIMEOUT:
                        handleRequestTimeout(msg);
                        break;
                }
            }
        };
    }

    /**
     * Drops pending requests only; events and timeouts already queued on mEventHandler still run.
     */
    public void dispose() {
        mRequestHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts a request, so handleReconnect's state check runs on the main thread and a call made
     * while not disconnected does nothing.
     */
    public void connect() {
        mRequestHandler.sendEmptyMessage(BLUETOOTH_REQUEST_RECONNECT);
    }

    /**
     * INITIALIZING and DISCONNECTING count as connected, because a GATT link is open in both;
     * CONNECTING does not.
     */
    protected boolean isConnected() {
        switch (mDeviceState.get()) {
            case BLUETOOTH_DEVICE_STATE_CONNECTED:
            case BLUETOOTH_DEVICE_STATE_INITIALIZING:
            case BLUETOOTH_DEVICE_STATE_DISCONNECTING:
                return true;
            default:
                return false;
        }
    }

    protected boolean isInitialized() {
        L.d("BluetoothDeviceConnection.isInitialized: %d", mDeviceState.get());
        return mDeviceState.get() == BLUETOOTH_DEVICE_STATE_CONNECTED;
    }

    /**
     * Adds a two-byte message ID TLV to the front of the list, encrypts the list under key and
     * queues the result as a setup-TLV message. An encryption failure goes to the listener at once
     * and nothing is queued.
     */
    public void sendLocalMessage(Bubbles.Message.Destination destination, TLVList tlvList, Key key, long timeout, LocalDevice.ResponseListener listener) {

        long messageId = mCounter.addAndGet(1);
        // Low 16 bits of the ID, low byte first: ID 300 (0x012C) becomes {0x2C, 0x01}, which
        // handleLocalMessage reads back as 300.
        tlvList.addIndex(0, new TLVElement(TLV.COMMAND_SERVICE_TLV_MESSAGE_ID, new byte[]{(byte) (messageId & 0xff), (byte) ((messageId >> 8) & 0xff)}));

        byte[] encrypted;
        try {
            encrypted = encryptTLV(tlvList, key);
        } catch (BunnyException e) {
            listener.onFailure(mDevice, e);
            return;
        }

        L.v("Sending TLV encrypted: %s", Hex.encodeHex(encrypted, false));

        Bubbles.Message.Builder messageBuilder = Bubbles.Message.newBuilder();
        messageBuilder.setEncryption(Bubbles.Message.Encryption.EncryptionConfigKey);
        messageBuilder.setDestination(destination);
        messageBuilder.setFormat(Bubbles.Message.Format.FormatSetupTLV);
        messageBuilder.setPayload(ByteString.copyFrom(encrypted));

        // The same messageId goes into the Outbox, which is what handleLocalMessage compares
        // against the ID in the reply.
        QueuedMessage msg = new QueuedMessage(messageId, messageBuilder.build(), timeout, listener);
        mRequestHandler.sendMessage(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_SEND_MESSAGE, msg));
    }

    /**
     * Output layout is nonce followed by ciphertext, the same layout that handleResponseMessage
     * splits when it decrypts a reply.
     */
    private byte[] encryptTLV(TLVList tlvList, Key key) throws BunnyException {
        byte[] plain;
        try {
            plain = tlvList.encode();
        } catch (IOException e) {
            L.e(e, "error encoding message");
            throw new BunnyException(e, 1001, "error encoding message");
        }

        // A fresh random nonce of the length libsodium gives for ChaCha20-Poly1305, made for every
        // call.
        SecureRandom secrand = new SecureRandom();
        byte[] nonce = new byte[Sodium.crypto_aead_chacha20poly1305_npubbytes()];
        secrand.nextBytes(nonce);

        byte[] cipher = AEAD.encrypt(plain, key.getValue(), nonce);

        L.v("nonce: %s", Hex.encodeHex(nonce, false));
        L.v("cipher: %s", Hex.encodeHex(cipher, false));

        ByteBuffer outBuf = ByteBuffer.allocate(nonce.length + cipher.length);
        outBuf.put(nonce);
        outBuf.put(cipher);

        return outBuf.array();
    }

    /**
     * Queued with message ID 0; replies to such messages are matched by queue position in
     * handleOnMessage, not by ID.
     */
    public void sendMessage(Bubbles.Message message, long timeout, LocalDevice.ResponseListener listener) {
        QueuedMessage msg = new QueuedMessage(0, message, timeout, listener);
        mRequestHandler.sendMessage(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_SEND_MESSAGE, msg));
    }

    /**
     * A null key sends the ping unencrypted; see handlePing.
     */
    public void ping(Key key) {
        mRequestHandler.sendMessage(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_SEND_PING, key));
    }

    /**
     * The state is set before the request is posted, so isConnected stays true and
     * handleDisconnectRequest sends the disconnect packet. Clearing the request queue first drops
     * any pending sends or setup steps, so none run after the disconnect.
     */
    protected void disconnect() {
        L.i("Disconnecting %s...", mDevice.toString());

        mDeviceState.set(BLUETOOTH_DEVICE_STATE_DISCONNECTING);
        mRequestHandler.removeCallbacksAndMessages(null);
        mRequestHandler.sendEmptyMessage(BLUETOOTH_REQUEST_DISCONNECT_GATT);
    }

    /**
     * Starts a new GATT connection only from DISCONNECTED; every other state returns at once, so
     * repeated connect calls open no second link.
     */
    private void handleReconnect() {
        mRequestHandler.removeMessages(BLUETOOTH_REQUEST_RECONNECT);

        switch (mDeviceState.get()) {
            case BLUETOOTH_DEVICE_STATE_CONNECTED:
                L.i("Connect request, but already connected...");
                return;
            case BLUETOOTH_DEVICE_STATE_CONNECTING:
                L.i("Connect request, but connecting...");
                return;
            case BLUETOOTH_DEVICE_STATE_DISCONNECTING:
                L.i("Connect request, but disconnecting...");
                return;
            case BLUETOOTH_DEVICE_STATE_INITIALIZING:
                L.i("Connect request, but initializing...");
                return;
            default:
                // nothing
        }

        // Set before connectGatt, so a connect request posted meanwhile is turned away by the
        // CONNECTING case above.
        mDeviceState.getAndSet(BLUETOOTH_DEVICE_STATE_CONNECTING);
        L.i("Starting new connection to %s (%s)", mDevice, mDevice.mBLE);

        // A GATT left over from an earlier link is closed first, so that only one client stays
        // registered for this device.
        if (mGatt != null) {
            mGatt.close();
            L.i("Clearing mGatt...");
            mGatt = null;
            mRequestChar = null;
        }

        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces
        // Bluetooth LE.
        mGatt = mDevice.mBLE.connectGatt(mDevice.mContext, false, mCallback, android.bluetooth.BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * msg.arg1 is the GATT status and msg.arg2 the new state, as posted by
     * onConnectionStateChange; other states such as connecting are ignored.
     */
    private void handleConnectionStateMessage(Message msg) {
        int status = msg.arg1;
        int newState = msg.arg2;

        BluetoothGatt gatt = (BluetoothGatt) msg.obj;

        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                handleOnConnect(gatt);
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                // A disconnect with a non-success status is passed on as an error; a clean one
                // passes null. handleDisconnect fails the queued requests either way.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    L.i("Disconnect!");
                    handleDisconnect(null);
                } else {
                    L.e("Disconnect! %d", status);
                    handleDisconnect(new BunnyException(1001, "disconnected"));
                }

                break;
        }
    }

    /**
     * First step of setup: it resets queue and in-flight state left from any earlier link, enters
     * INITIALIZING and schedules the MTU request 100 ms later.
     */
    private synchronized void handleOnConnect(BluetoothGatt gatt) {
        mRequestHandler.removeMessages(BLUETOOTH_REQUEST_RECONNECT);

        L.d("handleOnConnect: %s", (gatt != null ? gatt.toString() : "missing gatt"));

        if (mGatt == null && gatt != null) {
            mGatt = gatt;
        } else {
            L.d("handleOnConnect: old gatt %s new gatt %s", mGatt.toString(), (gatt != null ? gatt.toString() : "missing gatt"));
        }

        // Messages queued before this link came up are dropped without calling their listeners.
        mOutboundQueue.clear();
        mMessageInFlight = null;

        mDeviceState.set(BLUETOOTH_DEVICE_STATE_INITIALIZING);

        // BLE 4.0 maximum
        mRequestHandler.sendMessageDelayed(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_CHANGE_MTU, 20, 0, gatt), 100);
    }

    /**
     * Asks the peer for an MTU of 153; if the request cannot be started, the link is torn down
     * through disconnect().
     */
    private void handleChangeMTU(BluetoothGatt gatt, int mtu) {
        L.d("Requesting MTU...");

        if (!gatt.requestMtu(153)) {
            L.w("Could not set MTU!");
            disconnect();
        }
    }

    /**
     * The status is only logged; service discovery is scheduled 100 ms later whatever MTU was
     * agreed. Packets are still cut to 20 bytes in handleSendMessage.
     */
    private void handleMTUChanged(BluetoothGatt gatt, int status, int mtu) {
        L.i("MTU changed: status %d mtu %d", status, mtu);
        mRequestHandler.sendMessageDelayed(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_DISCOVER_SERVICES, 0, 0, gatt), 100);
    }

    /**
     * A discovery that cannot be started ends the link; otherwise onServicesDiscovered continues
     * the setup.
     */
    private void handleDiscoverServices(BluetoothGatt gatt) {
        L.i("Discovering services...");

        if (!gatt.discoverServices()) {
            L.w("Could not discover services!");
            disconnect();
        }
    }

    /**
     * Reached both during setup and after handleWritePacket asked for discovery again because the
     * request characteristic was missing. In both cases the response subscription is scheduled
     * afterwards.
     */
    private synchronized void handleServicesDiscoveredMessage(BluetoothGatt gatt, int status) {
        L.d("Discovered services! mGatt: %s gatt: %s", mGatt, gatt);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            L.e("Error discovering services! %d", status);
            mDevice.onConnect(new BunnyException(1001, "Could not discover services"));
            return;
        }

        // An in-flight packet here means a write stalled for lack of the request characteristic;
        // it is looked up again from mGatt and the same packet is written again.
        if (mMessageInFlight != null) {
            // this is probably from a bonded discovery event
            // fix the request char and continue the flush
            mRequestChar = getRequestChar(null);
            if (mRequestChar == null) {
                L.e("Still no request char!");
                // TODO: probably disconnect
                mDevice.onConnect(new BunnyException(1001, "Could not discover services"));
            } else {
                L.d("Resending stalled packet...");
                handleWritePacket(mMessageInFlight);
            }
        }

        // Runs after the stalled-packet branch too, so every successful discovery subscribes to
        // the response characteristic again.
        mRequestHandler.sendMessageDelayed(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_SUBSCRIBE_RESPONSE, 0, 0, gatt), 100);
    }

    /**
     * Looks up the service, the request and response characteristics and the response descriptor;
     * the first missing one is reported through mDevice.onConnect and setup stops there.
     */
    private void handleSubscribeResponse(BluetoothGatt gatt) {
        BluetoothGattService currantService = gatt.getService(Constants.SERVICE_UUID);
        if (currantService == null) {
            L.e("Missing Currant service!");
            mDevice.onConnect(new BunnyException(1001, "Could not find service"));
            return;
        }

        mRequestChar = getRequestChar(currantService);
        if (mRequestChar == null) {
            L.e("Missing Request characteristic!");
            mDevice.onConnect(new BunnyException(1001, "Could not find request"));
            return;
        }

        L.d("Set request char");

        BluetoothGattCharacteristic responseChar = currantService.getCharacteristic(Constants.SERVICE_RESPONSE_UUID);
        if (responseChar == null) {
            L.e("Missing Response characteristic!");
            mDevice.onConnect(new BunnyException(1001, "Could not find response"));
            return;
        }

        BluetoothGattDescriptor responseDescriptor = responseChar.getDescriptor(Constants.SERVICE_RESPONSE_DESCRIPTOR_UUID);
        if (responseDescriptor == null) {
            L.e("Missing Response CCC!");
            mDevice.onConnect(new BunnyException(1001, "Could not find response descriptor"));
            return;
        }

        // Enables notifications locally first; the descriptor write below then asks the peer to
        // send them.
        if (!gatt.setCharacteristicNotification(responseChar, true)) {
            L.e("Could not set local notification on response!");
            mDevice.onConnect(new BunnyException(1001, "Could not find response descriptor"));
            return;
        }

        // Success arrives later through onDescriptorWrite, which leads to handleSubscribedMessage.
        responseDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(responseDescriptor)) {
            L.e("Could not set notification on response!");
            mDevice.onConnect(new BunnyException(1001, "Could not subscribe to response"));
        }
    }

    /**
     * With a null service it looks the service up on mGatt. It returns null if the GATT, the
     * service or the characteristic is missing, and logs the characteristic UUIDs that were found
     * in the last case.
     */
    private BluetoothGattCharacteristic getRequestChar(BluetoothGattService service) {
        if (service == null) {
            if (mGatt == null) {
                L.e("missing gatt!");
                return null;
            }

            service = mGatt.getService(Constants.SERVICE_UUID);
        }

        if (service == null) {
            L.e("missing service!");
            return null;
        }

        BluetoothGattCharacteristic requestChar = service.getCharacteristic(Constants.SERVICE_REQUEST_UUID);
        if (requestChar == null) {
            L.e("missing request char!");
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                L.d("char: %s", c.getUuid().toString());
            }
        }

        return requestChar;
    }

    /**
     * Last step of setup: only a successful descriptor write moves the link to CONNECTED, and from
     * then on onCharacteristicChanged passes notifications on.
     */
    private void handleSubscribedMessage(Message msg) {
        if (msg.arg1 != BluetoothGatt.GATT_SUCCESS) {
            L.e("Could not set notification on response!");
            mDevice.onConnect(new BunnyException(1001, "Could not subscribe to response"));
            return;
        }

        mDeviceState.set(BLUETOOTH_DEVICE_STATE_CONNECTED);
        mDevice.onInitialized(null);
    }

    /**
     * A failed status returns early and leaves mMessageInFlight set, so handleFlushPackets keeps
     * waiting.
     */
    private synchronized void handleWroteRequestMessage(Message msg) {
        if (msg.arg1 != BluetoothGatt.GATT_SUCCESS) {
            L.e("Failed writing request!");
            return;
        }

        // Clearing the in-flight packet before flushing lets handleFlushPackets send the next
        // packet of the same message, or the next queued message.
        mMessageInFlight = null;
        handleFlushPackets();
    }

    /**
     * The timeout timer is tied to the BluetoothMessage object, so removeMessages with that object
     * cancels only this message's timer.
     */
    private synchronized void handleSendMessage(QueuedMessage msg) {
        LocalDevice.Outbox outbox = new LocalDevice.Outbox(msg.messageId, msg.listener, msg.timeout);

        try {
            // TODO: get MTU size
            BluetoothMessage bluetoothMessage = new BluetoothMessage(outbox, msg.message, 20);
            // Queued before the timeout is scheduled, so a timeout can always find the message and
            // remove it.
            mOutboundQueue.add(bluetoothMessage);

            // A timeout of zero or less means no timer; the message then waits until a reply or a
            // disconnect.
            if (msg.timeout > 0) {
                if (mEventHandler == null) {
                    L.w("handleSendMessage with null handler!");
                    return;
                }
                // If mEventHandler is null, the method returned above before flushing, and the
                // message stays queued until a later flush reaches it.
                mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(BLUETOOTH_EVENT_MESSAGE_TIMEOUT, bluetoothMessage), msg.timeout * 1000);
            }

            handleFlushPackets();
        } catch (IOException e) {
            // A message that cannot be framed is never queued, and its listener is not told.
            e.printStackTrace();
        }
    }

    /**
     * Marks the packet in flight before writing it, so that a resend from
     * handleServicesDiscoveredMessage can find it. A write that fails at once fails the whole
     * message through its outbox.
     */
    private synchronized void handleWritePacket(MessagePacket messagePacket) {
        mMessageInFlight = messagePacket;

        int status = handleWritePacket(messagePacket.data);
        switch (status) {
            case BLUETOOTH_WRITE_RESULT_FAILURE:
                handleRequestFail(messagePacket.message, new BunnyException(1001, "failed to write request"));
                break;
            case BLUETOOTH_WRITE_RESULT_MISSING_CHAR:
                L.e("missing request char; asking to discover services again...");
                // mMessageInFlight stays set here, so the packet is written again once rediscovery
                // finds the characteristic.
                mRequestHandler.sendMessageDelayed(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_DISCOVER_SERVICES, 0, 0, mGatt), 100);
                break;
            case BLUETOOTH_WRITE_RESULT_SUCCESS:
                break;
        }
    }

    /**
     * Writes without response; the write report still comes back through onCharacteristicWrite,
     * which starts the next packet.
     */
    private int handleWritePacket(byte[] packet) {
        L.v("Sending packet %s", Hex.encodeHex(packet, false));

        // Read once: the event thread's handleDisconnect clears both (mGatt first) meanwhile.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic requestChar = mRequestChar;
        if (requestChar == null) {
            L.e("missing request char!");
            return BLUETOOTH_WRITE_RESULT_MISSING_CHAR;
        }

        requestChar.setValue(packet);
        // The write type is set on every write, because the same characteristic object is shared
        // by all writes on this GATT.
        requestChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!gatt.writeCharacteristic(requestChar)) {
            L.e("failed to write to request char");
            return BLUETOOTH_WRITE_RESULT_FAILURE;
        }

        return BLUETOOTH_WRITE_RESULT_SUCCESS;
    }

    /**
     * Sends at most one packet per call, and only from the head of the queue; the write report for
     * that packet leads to the next call through handleWroteRequestMessage.
     */
    private synchronized void handleFlushPackets() {
        if (mMessageInFlight != null) {
            L.w("Message still in flight; waiting for callback!");
            return;
        }

        BluetoothMessage message = mOutboundQueue.size() > 0 ? mOutboundQueue.get(0) : null;
        if (message == null) {
            L.w("No more messages to send!");
            return;
        }

        // A head message that has gone out completely blocks the queue until its reply, timeout or
        // failure takes it out.
        if (message.sent) {
            L.w("Existing message sent; waiting for response...");
            return;
        }

        // Advances the message's packet index, so a message is never sent twice from the start.
        byte[] packet = message.nextPacket();
        if (packet == null) {
            // message sent
            if (message.fireAndForget) {
                // Nothing answers a fire-and-forget message, so it leaves the queue here and the
                // next message is flushed at once.
                L.i("Removing fire-and-forget message from queue");
                mOutboundQueue.remove(0);
                handleFlushPackets();
            } else {
                L.i("Message sent");
                message.sent = true;
            }

            return;
        }

        // Stage 0 reports send progress. A true return from the listener cancels the message
        // before this packet is sent.
        if (message.outbox != null) {
            if (message.outbox.responseListener.onProgress(mDevice, 0, message.getProgress(), message.total)) {
                L.e("cancelled mid-stream");
                handleRequestFail(message, new BunnyException(1001, "cancelled"));
                return;
            }
        }

        // In flight from now on, so that no other flush sends a packet before this one's write report.
        mMessageInFlight = new MessagePacket(message, packet);
        // The write is posted to the request handler, not done here, so a flush started on the
        // event thread still writes on the main thread.
        mRequestHandler.sendMessage(mRequestHandler.obtainMessage(BLUETOOTH_REQUEST_WRITE_REQUEST, mMessageInFlight));
    }

    /**
     * Builds a TLV list of an empty message-ID element and a ping element, encrypted when a key is
     * given, and queues it as fire-and-forget with no outbox. Encoding or encryption errors are
     * only logged.
     */
    private synchronized void handlePing(Key key) {
        long messageId = mCounter.addAndGet(1);

        TLVList tlvList = new TLVList();
        // The message-ID element has an empty value here, unlike the two-byte ID that
        // sendLocalMessage adds.
        tlvList.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_MESSAGE_ID, new byte[]{}));
        tlvList.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_PING, new byte[]{}));

        try {
            Bubbles.Message.Builder messageBuilder = Bubbles.Message.newBuilder();
            messageBuilder.setDestination(Bubbles.Message.Destination.DestinationLocal);
            messageBuilder.setFormat(Bubbles.Message.Format.FormatSetupTLV);

            byte[] encrypted;

            // The encryption field in the header tells the receiver whether the payload is nonce
            // plus ciphertext or a plain TLV list.
            if (key != null) {
                encrypted = encryptTLV(tlvList, key);
                messageBuilder.setEncryption(Bubbles.Message.Encryption.EncryptionConfigKey);
            } else {
                encrypted = tlvList.encode();
                messageBuilder.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
            }

            messageBuilder.setPayload(ByteString.copyFrom(encrypted));

            // With a null outbox, a ping gets no progress callbacks and is never removed by
            // handleRequestFail.
            BluetoothMessage bluetoothMessage = new BluetoothMessage(null, messageBuilder.build(), 20);
            bluetoothMessage.setFireAndForget(true);
            mOutboundQueue.add(bluetoothMessage);

            handleFlushPackets();

        } catch (BunnyException e) {
            L.e(e, "error pinging");
        } catch (IOException e) {
            L.e(e, "error encoding ping");
        }
    }

    /**
     * Puts one notification into the current stream. When a message is complete, it decrypts local
     * TLV messages by their encryption field and sends them to handleLocalMessage, and sends
     * backend messages to handleOnMessage.
     */
    private synchronized void handleResponseMessage(Message msg) {
        byte[] data = (byte[]) msg.obj;

        if (data == null) {
            L.e("Null response!");
            // TODO: this needs to fail the pending transaction
            return;
        }

        boolean initialRead = false;
        // A reply can span several notifications; a new Stream is started only when none is in
        // progress.
        Stream stream = mCurrentStream;

        if (stream == null) {
            stream = new Stream();
            initialRead = true;
        }

        Bubbles.Message result = null;

        try {
            // Returns null until the stream holds a whole message.
            result = stream.read(data);
        } catch (BunnyException e) {
            mCurrentStream = null;
            // A framing error drops the partial stream, fails the head of the queue and moves the
            // queue on.
            handleRequestFail(mOutboundQueue.size() > 0 ? mOutboundQueue.get(0) : null, e);
            handleFlushPackets();
            return;
        }

        BluetoothMessage outboxMessage = mOutboundQueue.size() > 0 ? mOutboundQueue.get(0) : null;

        // TODO: should be cancelled / marked timed out and then cancelled once we have the whole message
        if (outboxMessage != null) {

            // stop the timeout once we've started receiving the message
            mEventHandler.removeMessages(BLUETOOTH_EVENT_MESSAGE_TIMEOUT, outboxMessage);

            // Stage 1 reports receive progress from the stream's size and length; a true return
            // cancels the head message.
            if (outboxMessage.outbox != null) {
                if (outboxMessage.outbox.responseListener.onProgress(mDevice, 1, stream.getSize(), stream.getLength())) {
                    L.e("cancelled mid-stream");
                    handleRequestFail(outboxMessage, new BunnyException(1001, "cancelled"));
                    return;
                }
            }
        }

        // A new stream is kept only if it is incomplete; a message that fits in one notification
        // never needs to be stored.
        if (result == null) {
            if (initialRead) {
                mCurrentStream = stream;
            }

            // need more data
            return;
        }

        L.v("Got message: %s; clearing stream...", result.toString());
        // Cleared before the message is handled, so the next notification starts a new stream even
        // if handling fails below.
        mCurrentStream = null;

        // TODO handle messages properly add MTU size and encryption etc
        switch (result.getDestination()) {
            // Every failure in this branch goes to the head of the queue, even though
            // handleLocalMessage matches successes by message ID.
            case DestinationLocal: {
                byte[] value = result.getPayload().toByteArray();

                L.v("LOCAL MESSAGE: %s", Hex.encodeHex(value, false));

                Key tlvKey = null;

                // Encryption values 1 and 2 pick a key; 0, 3 and 4 leave tlvKey null, and the
                // payload is then parsed as a plain TLV list.
                switch (result.getEncryptionValue()) {
                    case 1:
                        // tunnel
                        tlvKey = mDevice.getTunnelKey();
                        if (tlvKey == null) {
                            L.e("Tunnel key missing!: %s", mDevice.toString());
                            handleRequestFail(outboxMessage, new BunnyException(1001, "tunnel key missing"));
                            return;
                        }
                        break;
                    case 2:
                        // setup
                        Device device = DeviceManager.getInstance().getDeviceByMAC(mDevice.getMAC());
                        // A device that is not known is checked against the deleted list first; a
                        // message from a deleted device is dropped without failing the request or
                        // closing the link.
                        if (device == null) {
                            if (DeviceManager.getInstance().getDeletedDeviceByMAC(mDevice.getMAC()) != null) {
                                L.w("Ignoring local message from deleted device");
                                return;
                            }

                            L.e("Unknown device: %s; disconnecting...", mDevice.getMAC().toString());
                            handleRequestFail(outboxMessage, new BunnyException(1001, "unknown device"));

                            // disconnect later... let callback task close out
                            disconnect();
                            return;
                        }

                        tlvKey = device.getSetupKey();
                        if (tlvKey == null) {
                            L.e("Setup key missing!: %s", device.toString());
                            handleRequestFail(outboxMessage, new BunnyException(1001, "setup key missing"));
                            return;
                        }

                        break;
                    case 0:
                        //none
                        break;
                    case 3:
                        //config
                        break;
                    case 4:
                        //unknown
                        break;
                }

                // Splits the payload the way encryptTLV builds it: the leading nonce bytes, then
                // the ciphertext.
                if (tlvKey != null) {
                    byte[] nonce = Arrays.copyOfRange(value, 0, SodiumJNI.crypto_aead_chacha20poly1305_npubbytes());
                    byte[] cipher = Arrays.copyOfRange(value, SodiumJNI.crypto_aead_chacha20poly1305_npubbytes(), value.length);

                    L.v("nonce: %s", Hex.encodeHex(nonce, false));
                    L.v("cipher: %s", Hex.encodeHex(cipher, false));

                    try {
                        value = AEAD.decrypt(cipher, tlvKey.getValue(), nonce);
                    } catch (BunnyException e) {
                        L.e(e, "Error decrypting: %s", Hex.encodeHex(value, false));
                        handleRequestFail(outboxMessage, new BunnyException(1001, "error decrypting"));
                        return;
                    }

                    L.v("Decrypted: %s", Hex.encodeHex(value, false));
                }

                TLVList tlvList = null;
                try {
                    // A payload that cannot be parsed as TLV fails the head of the queue and is
                    // not passed on.
                    tlvList = new TLVList(value);
                } catch (IOException e) {
                    L.e(e, "Error parsing TLV: %s", Hex.encodeHex(value, false));
                    handleRequestFail(outboxMessage, new BunnyException(e, 1001, "unparsable local message"));
                    return;
                }

                handleLocalMessage(tlvList);

                break;
            }
            // Backend messages are not decrypted here; the whole message goes to the head
            // request's listener.
            case DestinationBackend:
                handleOnMessage(result);
                break;
            case DestinationWiFi:
                L.e("unrecognized WiFi destination!");
                break;
            case UNRECOGNIZED:
                L.e("unrecognized destination!");
                break;
            default:
                break;
        }
    }

    /**
     * The timer's object is the BluetoothMessage that handleSendMessage scheduled it for. Failing
     * it takes it out of the queue if it has an outbox, and the flush then starts the next
     * message.
     */
    private synchronized void handleRequestTimeout(Message msg) {
        BluetoothMessage message = (BluetoothMessage) msg.obj;
        BunnyException exception = new BunnyException(1001, "timeout");
        handleRequestFail(message, exception);
        handleFlushPackets();
    }

    /**
     * Reads the first message-ID element; a non-zero ID answers the queued message with that ID,
     * and a message without an ID element is a device event.
     */
    private synchronized void handleLocalMessage(TLVList tlvList) {
        byte[] messageId = null;
        // Stops at the first message-ID element, so any later one is ignored.
        for (TLVElement element : tlvList) {
            int type = element.type & 0xff;
            if (type == TLV.COMMAND_SERVICE_TLV_MESSAGE_ID) {
                messageId = element.value;
            }
            if (messageId != null) {
                break;
            }
        }

        BluetoothMessage bluetoothMessage = null;

        long id = 0;
        if (messageId != null) {
            if (messageId.length < 2) {
                L.e("Short message ID");
                return;
            }

            // Little-endian, the reverse of sendLocalMessage: bytes {0x2C, 0x01} give 0x2C + (0x01
            // << 8) = 300.
            id = (messageId[0] & 0xff) + ((messageId[1] & 0xff) << 8);
        }

        // A non-zero ID that matches no queued message is dropped without any callback.
        if (id > 0) {
            int count = mOutboundQueue.size();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    BluetoothMessage message = mOutboundQueue.get(i);
                    // Looks through the whole queue, not just the head, so a reply to a message
                    // that is not first can still be matched.
                    if (message.outbox != null && message.outbox.messageId == id) {
                        bluetoothMessage = message;
                        mOutboundQueue.remove(i);
                        break;
                    }
                }
            }

            if (bluetoothMessage != null) {
                mEventHandler.removeMessages(BLUETOOTH_EVENT_MESSAGE_TIMEOUT, bluetoothMessage);
                if (bluetoothMessage.outbox != null) {
                    bluetoothMessage.outbox.responseListener.onSuccess(mDevice, tlvList);
                }
                handleFlushPackets();
            }
        } else {
            // Reached when no ID element was present; an ID element whose value is all zero bytes
            // also gives 0 and lands here.
            L.i("Bluetooth Device Event");
            mDevice.onConnectionEventReceived(tlvList);
        }
    }

    /**
     * Backend replies carry no ID, so the head of the queue is taken to be the request answered; a
     * reply with an empty queue is only logged.
     */
    private synchronized void handleOnMessage(Bubbles.Message message) {
        BluetoothMessage bluetoothMessage = null;
        if (mOutboundQueue.size() > 0) {
            bluetoothMessage = mOutboundQueue.get(0);
            mOutboundQueue.remove(0);
        }

        if (bluetoothMessage == null) {
            L.e("Message received with no outbox!");
            return;
        }

        mEventHandler.removeMessages(BLUETOOTH_EVENT_MESSAGE_TIMEOUT, bluetoothMessage);
        if (bluetoothMessage.outbox != null) {
            bluetoothMessage.outbox.responseListener.onSuccess(mDevice, message);
        }
        handleFlushPackets();
    }

    /**
     * Notifies and removes only messages with an outbox; fire-and-forget pings, which have none,
     * stay queued and their packets continue to flush.
     */
    private synchronized void handleRequestFail(BluetoothMessage message, BunnyException exception) {
        if (message == null) {
            return;
        }

        LocalDevice.Outbox outbox = message.outbox;
        if (outbox != null) {
            L.w("Clearing outbox handleRequestFail on %s", mDevice.toString());
            // Removal is by object, so it works wherever the message sits in the queue.
            mOutboundQueue.remove(message);
            outbox.responseListener.onFailure(mDevice, exception);
        }
    }

    /**
     * Runs on the main thread after disconnect() has cleared the other requests. With no GATT it
     * goes straight to handleDisconnect, so the device is still told about the disconnect.
     */
    private void handleDisconnectRequest() {
        BluetoothGatt gatt = mGatt;
        L.v("Disconnecting gatt... gatt != null %s mDeviceState %d", (gatt != null ? "true" : "false"), mDeviceState.get());

        if (gatt != null) {
            // When reached from disconnect(), the state was just set to DISCONNECTING, which
            // isConnected counts as connected, so the disconnect packet is written and the peer is
            // left to end the link.
            if (isConnected()) {
                sendDisconnectPacket();
            } else {
                gatt.disconnect();
            }
        } else {
            // already disconnected?
            handleDisconnect(null);
        }
    }

    /**
     * Writes a single unencrypted disconnect TLV straight to the request characteristic, bypassing
     * the queue and the in-flight check; only the first packet is written, so the framed message
     * must fit in 20 bytes.
     */
    private void sendDisconnectPacket() {
        // disconnect packet
        // this is extremely inefficient, as it involves parsing the elements in the TLVList. we should just do it all by hand.
        TLVList tlvList = new TLVList();
        tlvList.add(new TLVElement(LocalDevice.Tunnel.TUNNEL_KEY_DISCONNECT, new byte[]{}));

        try {
            Bubbles.Message.Builder messageBuilder = Bubbles.Message.newBuilder();
            messageBuilder.setDestination(Bubbles.Message.Destination.DestinationLocal);
            messageBuilder.setFormat(Bubbles.Message.Format.FormatSetupTLV);
            messageBuilder.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
            messageBuilder.setPayload(ByteString.copyFrom(tlvList.encode()));

            // Built with a null outbox and never queued, so no listener hears about this write.
            BluetoothMessage bluetoothMessage = new BluetoothMessage(null, messageBuilder.build(), 20);
            handleWritePacket(bluetoothMessage.nextPacket());
        } catch (IOException e) {
            L.e(e, "error encoding disconnect");
        }
    }

    /**
     * Runs for both clean and failed disconnects, and from handleDisconnectRequest when there is
     * no GATT. It clears every pending request and timer, fails every queued request that has a
     * listener, closes the GATT and reports to the device.
     */
    private synchronized void handleDisconnect(BunnyException exception) {
        L.d("BluetoothDeviceConnection.handleDisconnect");

        // Drops pending setup steps and writes, so no step runs against the GATT closed below.
        mRequestHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeMessages(BLUETOOTH_EVENT_MESSAGE_TIMEOUT);

        // Iterates over a copy, because handleRequestFail removes entries from mOutboundQueue
        // while the loop runs.
        BluetoothMessage[] queue = new BluetoothMessage[mOutboundQueue.size()];
        mOutboundQueue.toArray(queue);

        // A request cut off fails with an error, whether the link was closed cleanly or not.
        for (BluetoothMessage message : queue) {
            handleRequestFail(message, exception != null ? exception : new BunnyException(1001, "disconnected"));
        }

        mOutboundQueue.clear();
        // Set before the GATT is closed, so a connect request that runs afterwards sees
        // DISCONNECTED and can start a new link.
        mDeviceState.set(BLUETOOTH_DEVICE_STATE_DISCONNECTED);

        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.close();
            L.d("BluetoothDeviceConnection.handleDisconnect clearing gatt");
            mGatt = null;
            mRequestChar = null;
        }

        // Receives the original exception, which is null after a clean disconnect, not the one
        // given to each request.
        mDevice.onDisconnect(exception);
    }

    /**
     * Runs on the Bluetooth binder thread; each relevant callback only posts its arguments to
     * mEventHandler, where the handler methods run one at a time.
     */
    private class BluetoothDeviceGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            L.i("onConnectionStateChange %s: status %d newState %d", mDevice.toString(), status, newState);

            if (mEventHandler == null) {
                L.w("connection state change with null handler!");
                return;
            }

            // Passes status and new state as arg1 and arg2, which handleConnectionStateMessage
            // reads in that order.
            mEventHandler.sendMessage(mEventHandler.obtainMessage(BLUETOOTH_EVENT_CONNECTION_STATE_CHANGE, status, newState, gatt));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            L.i("onServicesDiscovered %s: status %d", mDevice.toString(), status);

            if (mEventHandler == null) {
                L.w("services discovered with null handler!");
                return;
            }

            gatt.getService(Constants.SERVICE_UUID);

            mEventHandler.sendMessage(mEventHandler.obtainMessage(BLUETOOTH_EVENT_SERVICES_DISCOVERED, status, 0, gatt));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            L.i("onCharacteristicRead %s: char: %s status %d", mDevice.toString(), characteristic.getUuid().toString(), status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            L.i("onCharacteristicWrite %s: char: %s status %d", mDevice.toString(), characteristic.getUuid().toString(), status);

            if (characteristic.getUuid().compareTo(Constants.SERVICE_REQUEST_UUID) != 0) {
                return;
            }

            if (mEventHandler == null) {
                L.w("onCharacteristicWrite with null handler!");
                return;
            }

            // Delayed 10 ms; arg1 carries the status that handleWroteRequestMessage checks before
            // it sends the next packet.
            mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(BLUETOOTH_EVENT_WROTE_REQUEST, status, 0), 10);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            L.i("BluetoothDeviceConnection@%d onCharacteristicChanged %s: char: %s val: %s", this.hashCode(), mDevice.toString(), characteristic.getUuid().toString(), Hex.encodeHex(characteristic.getValue(), false));

            if (characteristic.getUuid().compareTo(Constants.SERVICE_RESPONSE_UUID) != 0) {
                return;
            }

            if (mEventHandler == null) {
                L.w("onCharacteristicChanged with null handler!");
                return;
            }

            // Notifications that come before setup finishes are dropped, so replies are only
            // assembled once the link is CONNECTED.
            if (mDeviceState.get() != BLUETOOTH_DEVICE_STATE_CONNECTED) {
                L.w("onCharacteristicChanged while not connected!");
                return;
            }

            byte[] value = characteristic.getValue();
            // The value is copied so the queued event holds its own bytes, even if the
            // characteristic's value changes before this thread handles it.
            mEventHandler.sendMessage(mEventHandler.obtainMessage(BLUETOOTH_EVENT_GOT_RESPONSE, Arrays.copyOf(value, value.length)));

        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            L.i("onDescriptorRead %s: char: %s status %d", mDevice.toString(), descriptor.getCharacteristic().getUuid().toString(), status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            L.i("onDescriptorWrite %s: char: %s status %d", mDevice.toString(), descriptor.getCharacteristic().getUuid().toString(), status);

            if (!descriptor.getCharacteristic().getUuid().equals(Constants.SERVICE_RESPONSE_UUID)) {
                return;
            }

            if (mEventHandler == null) {
                L.w("onDescriptorWrite with null handler!");
                return;
            }

            // Only the response characteristic's descriptor write continues the setup, 100 ms
            // later, through handleSubscribedMessage.
            mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(BLUETOOTH_EVENT_RESPONSE_SUBSCRIBED, status, 0), 100);
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            L.i("onReliableWriteCompleted %s: status %d", mDevice.toString(), status);
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            L.i("onReadRemoteRssi %s: rssi %d status %d", mDevice.toString(), rssi, status);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            L.i("onMtuChanged %s: mtu %d status %d", mDevice.toString(), mtu, status);

            if (mEventHandler == null) {
                L.w("onMtuChanged with null handler!");
                return;
            }

            // Note the order: this posts status as arg1 and mtu as arg2, which handleMTUChanged
            // receives as its status and mtu parameters.
            mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(BLUETOOTH_EVENT_MTU_CHANGED, status, mtu, gatt), 100);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        }
    }
}
