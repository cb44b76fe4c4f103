/*
 * Represents one nearby BLE device seen in scans as a LocalDevice, keyed by its Bluetooth hardware
 * MAC. Scan results enter through readAdvertisingData, which updates setup state, firmware version
 * and the last service broadcast, and returns flags for what changed. connect lazily creates and
 * starts a BluetoothDeviceConnection, which reports back through onConnect, onInitialized and
 * onDisconnect. The send methods delegate to that connection or report failure when none exists,
 * while ping and disconnect then do nothing. The inherited _lock guards mConnection and the
 * scan-derived fields, and listeners are notified after it is released.
 */
package com.veldanex.bunny.bluetooth;

import android.content.Context;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;
import com.facebook.common.util.Hex;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Date;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BluetoothDevice extends LocalDevice {

    /**
     * Android platform handle for the remote device; this class reuses the name BluetoothDevice,
     * so the platform type must be written fully qualified.
     */
    protected final android.bluetooth.BluetoothDevice mBLE;

    protected final BluetoothDeviceManager mDeviceManager;
    protected final Context mContext;
    /**
     * Created on the first connect() and cleared by onDisconnect; while it is null, getState
     * reports disconnected and the send methods fail at once.
     */
    private BluetoothDeviceConnection mConnection;

    private static final int BLUETOOTH_DEVICE_MESSAGE_CONNECT = 1;
    private static final int BLUETOOTH_DEVICE_MESSAGE_CONNECTED = 2;
    private static final int BLUETOOTH_DEVICE_MESSAGE_DISCONNECT = 3;
    private static final int BLUETOOTH_DEVICE_MESSAGE_DISCONNECTED = 4;
    private static final int BLUETOOTH_DEVICE_MESSAGE_SERVICES_DISCOVERED = 5;

    private HardwareMAC mMAC;
    private FirmwareVersion mFirmwareVersion;
    private byte[] mLastServiceBroadcastData;
    /**
     * Last manufacturer payload that was parsed, compared with each new one so that an identical
     * advertisement is not parsed again.
     */
    private byte[] mLastManufacturerBroadcastData;
    private Date mLastSeen;
    private boolean mQueriedFirmwareVersion;
    private Date mFirmwareVersionUpdateDate;

    public BluetoothDevice(Context context, BluetoothDeviceManager deviceManager, android.bluetooth.BluetoothDevice device) {
        mContext = context;
        mDeviceManager = deviceManager;

        // The MAC is set only here, from the platform address, which is why getMAC reads it
        // without taking the lock.
        mMAC = new HardwareMAC(Model.MACAddress.Type.Bluetooth, device.getAddress());
        mBLE = device;
        mLastSeen = new Date();
    }

    /**
     * The connection is disposed outside the lock, but mConnection itself stays set, unlike in
     * onDisconnect, which clears it.
     */
    public void dispose() {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        if (connection != null) {
            connection.dispose();
        }
    }

    public Date getLastSeen() {
        _lock.readLock().lock();
        Date lastSeen = mLastSeen;
        _lock.readLock().unlock();

        return (lastSeen);
    }

    @Override
    public HardwareMAC getMAC() {
        return mMAC;
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return mFirmwareVersion;
    }

    @Override
    public void setFirmwareVersion(FirmwareVersion version) {
        int updateReason = 0;

        _lock.writeLock().lock();
        // Listeners hear only real changes; bit 8 is the same firmware flag that
        // readAdvertisingData returns. Setting mQueriedFirmwareVersion stops readManufacturerData
        // from parsing further advertisements.
        if (mFirmwareVersion == null || !mFirmwareVersion.isEqualToVersion(version)) {
            updateReason |= LOCAL_DEVICE_FIELDS_FIRMWARE_VERSION;
            mFirmwareVersion = version;
            mQueriedFirmwareVersion = true;
        }
        _lock.writeLock().unlock();

        if (updateReason != 0) {
            for (LocalDevice.Listener listener : mLocalDeviceListeners.getListeners()) {
                listener.onUpdate(this, updateReason);
            }
        }
    }

    @Override
    public Date getFirmwareVersionUpdateDate() {
        return mFirmwareVersionUpdateDate;
    }

    @Override
    public void setFirmwareVersionUpdateDate(Date date) {
        mFirmwareVersionUpdateDate = date;
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface BluetoothState {
    }

    @Override
    public int getState() {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        L.d("BluetoothDevice.getState conn != null: %s; conn.isInitialized(): %s",
                connection != null ? "true" : "false",
                connection != null ? (connection.isInitialized() ? "true" : "false") : "null"
        );

        // A connection that exists but has not finished initializing still counts as disconnected,
        // so a device in the middle of its handshake reads as disconnected.
        if (connection != null && connection.isInitialized()) {
            return LOCAL_DEVICE_STATE_CONNECTED;
        }

        return LOCAL_DEVICE_STATE_DISCONNECTED;
    }

    /**
     * Marks the device as seen just now, which is the time getLastSeen later returns; no other
     * field changes and no listener is notified.
     */
    public void touch() {
        _lock.writeLock().lock();
        mLastSeen = new Date();
        _lock.writeLock().unlock();
    }

    @Override
    public byte[] getLastBroadcastServiceData() {
        return mLastServiceBroadcastData;
    }

    @Override
    public boolean isAvailableForSetup() {
        _lock.readLock().lock();
        int setupState = mSetupState;
        _lock.readLock().unlock();

        // True only for the AVAILABLE setup state, which readAdvertisingData sets from a short
        // service broadcast whose state byte is 1.
        return setupState == LOCAL_DEVICE_SETUP_STATE_AVAILABLE;
    }

    @Override
    public void connect() {
        L.i("Connecting to %s", this);

        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        // Double-checked creation: the read-locked check skips the write lock when a connection
        // already exists, and the re-check under the write lock stops two concurrent callers from
        // each starting one.
        if (connection == null) {
            _lock.writeLock().lock();

            connection = mConnection;
            if (connection == null) {
                connection = new BluetoothDeviceConnection(mContext, this);
                connection.start();
                mConnection = connection;
            }

            _lock.writeLock().unlock();
        }

        // connect() is called on the connection every time, including when it already existed
        // before this call.
        connection.connect();
    }

    @Override
    public void sendLocalMessage(Bubbles.Message.Destination dest, TLVList message, Key responseKey, long sequence, ResponseListener listener) {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        // With no connection, the listener fails at once with a BunnyException and the message is
        // not queued.
        if (connection == null) {
            listener.onFailure(this, new BunnyException(1001, "sending message disconnected"));
        } else {
            connection.sendLocalMessage(dest, message, responseKey, sequence, listener);
        }
    }

    @Override
    public void sendLocalCommand(TLVList command, Device targetDevice, Key responseKey, long sequence, ResponseListener listener) {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        // Each command takes the next counter value for the target device's client local ID.
        int clientID = targetDevice.getLocation().getClientLocalID();
        int commandNumber = DeviceManager.nextCommandCounter(mContext, clientID);

        // The counter is written little-endian, so a commandNumber of 0x01020304 becomes the bytes
        // 04 03 02 01.
        byte[] number = new byte[4];
        number[0] = (byte) (commandNumber & 0xff);
        number[1] = (byte) ((commandNumber >> 8) & 0xff);
        number[2] = (byte) ((commandNumber >> 16) & 0xff);
        number[3] = (byte) ((commandNumber >> 24) & 0xff);

        // command counter element
        command.addIndex(0, new TLVElement(TLV.COMMAND_SERVICE_TLV_COMMAND_COUNTER, number));

        // Both elements are inserted at index 0, so the client ID added second ends up first,
        // followed by the counter and then the original command elements.
        byte[] id = new byte[2];
        // Only the low 16 bits of the client ID are kept, little-endian: 0x1234 becomes 34 12, and
        // any higher bits are dropped.
        id[0] = (byte) (clientID & 0xff);
        id[1] = (byte) ((clientID >> 8) & 0xff);

        // client id element
        command.addIndex(0, new TLVElement(TLV.COMMAND_SERVICE_TLV_LOCAL_DEVICE_ID, id));

        sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, command, responseKey, sequence, listener);
    }

    @Override
    public void sendMessage(Bubbles.Message message, long timeout, ResponseListener listener) {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        if (connection == null) {
            listener.onFailure(this, new BunnyException(1001, "sending message disconnected"));
        } else {
            connection.sendMessage(message, timeout, listener);
        }
    }

    @Override
    public void ping(Key key) {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        if (connection != null) {
            connection.ping(key);
        }
    }

    @Override
    public void disconnect() {
        _lock.readLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        _lock.readLock().unlock();

        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void onConnect(BunnyException e) {
        // A failed connect notifies every listener of the failure and then tears down the
        // connection; a successful one only refreshes mLastSeen, because onInitialized is what
        // announces the connection.
        if (e != null) {
            _lock.readLock().lock();
            BluetoothDeviceConnection connection = mConnection;
            _lock.readLock().unlock();

            L.e(e, "BluetoothDevice.onConnect");

            for (LocalDevice.Listener listener : mLocalDeviceListeners.getListeners()) {
                listener.onFailedToConnect(this, e);
            }

            connection.disconnect();
        } else {
            _lock.writeLock().lock();
            mLastSeen = new Date();
            _lock.writeLock().unlock();
        }
    }

    @Override
    public void onInitialized(BunnyException e) {
        L.i("BluetoothDevice.onConnect");
        // Initialization errors reuse onConnect's failure path, so both handshake stages report
        // failures the same way, and listeners hear onConnected only after initialization
        // succeeds.
        if (e != null) {
            onConnect(e);
            return;
        }
        for (LocalDevice.Listener listener : mLocalDeviceListeners.getListeners()) {
            listener.onConnected(this);
        }
    }

    @Override
    public void onDisconnect(BunnyException e) {
        // The connection is detached under the write lock before it is disposed, so a following
        // connect() creates a fresh connection instead of reusing the old one.
        _lock.writeLock().lock();
        BluetoothDeviceConnection connection = mConnection;
        mConnection = null;
        mLastSeen = new Date();
        _lock.writeLock().unlock();

        if (connection != null) {
            connection.dispose();
        }

        for (LocalDevice.Listener listener : mLocalDeviceListeners.getListeners()) {
            listener.onDisconnected(this, e);
        }
    }

    /**
     * Returns bit flags: 2 when the setup state changed, 8 when the firmware version changed.
     * Without outlet service data only the firmware version is read.
     */
    public int readAdvertisingData(ScanResult result) {

        int device_update = 0;

        ScanRecord record = result.getScanRecord();

        // Manufacturer data is read first and independently of the service data, so any
        // advertisement can carry the firmware version.
        FirmwareVersion fv = readManufacturerData(record);

        byte[] data = record.getServiceData(Constants.OUTLET_SERVICE_UUID);
        // Missing service data becomes an empty array, so none of the length checks below match
        // and no setup state is derived.
        if (data == null) {
            data = new byte[0];
        }

        // Short broadcast carrying only a setup state byte
        int newSetupState = 0;
        // Lengths 1 and 3 carry a state byte at index 0 or 2; lengths 0 and 2 are ignored. Lengths 4
        // to 19 set no setup state, and over 19 is a full broadcast that sets state 4. State byte
        // 0 maps to 1, byte 1 maps to 2, and any other byte leaves the state unchanged.
        if (data.length == 1 || data.length == 3) {
            byte state;
            if (data.length == 1) {
                state = data[0];
            } else {
                state = data[2];
            }

            switch (state) {
                case 0:
                    newSetupState = LOCAL_DEVICE_SETUP_STATE_IDLE;
                    break;
                case 1:
                    newSetupState = LOCAL_DEVICE_SETUP_STATE_AVAILABLE;
                    break;
            }
        } else if (data.length > 19) {
            // full service broadcast
            mLastServiceBroadcastData = data;
            // The full payload is stored for getLastBroadcastServiceData and passed to broadcast
            // on every such advertisement, whether or not it changed.
            broadcast(data);
            newSetupState = LOCAL_DEVICE_SETUP_STATE_COMPLETE;
        }

        // A newSetupState of 0 means no state was found. The flag is set only when setSetupState
        // returns true, so a 1-byte broadcast of 01 for a device already AVAILABLE reports
        // nothing.
        if (newSetupState != 0 && mSetupState != newSetupState) {
            if (setSetupState(newSetupState)) {
                device_update |= LOCAL_DEVICE_FIELDS_SETUP_STATE;
            }
        }

        // Unlike setFirmwareVersion, this path stamps mFirmwareVersionUpdateDate and notifies no
        // listener, returning the flag instead. It also does not set mQueriedFirmwareVersion, so
        // later advertisements are still parsed.
        if (fv != null) {
            _lock.writeLock().lock();
            if (mFirmwareVersion == null || !mFirmwareVersion.isEqualToVersion(fv)) {
                mFirmwareVersion = fv;
                mFirmwareVersionUpdateDate = new Date();
                device_update |= LOCAL_DEVICE_FIELDS_FIRMWARE_VERSION;
            }
            _lock.writeLock().unlock();
        }
        return device_update;
    }

    /**
     * Forwards each event list from the connection to every registered event listener,
     * synchronously on the caller's thread.
     */
    void onConnectionEventReceived(TLVList event) {
        for (LocalDevice.EventListener listener : mLocalDeviceEventListeners.getListeners()) {
            listener.onEvent(this, event);
        }
    }

    private FirmwareVersion readManufacturerData(ScanRecord record) {

        FirmwareVersion fv = null;
        byte[] data = record.getManufacturerSpecificData(8344);
        // Parsing stops once setFirmwareVersion has run, and runs only when the payload differs
        // from the last one. Absent or empty data, or a repeated advertisement, returns null.
        if (!mQueriedFirmwareVersion && data != null && data.length > 0 && !Arrays.equals(mLastManufacturerBroadcastData, data)) {
            mLastManufacturerBroadcastData = data;
            L.v("Man Data: %s", Hex.encodeHex(data, false));

            fv = FirmwareVersion.parse(data, 8);
        }
        return fv;
    }

    @Override
    public WritableMap toJSON() {
        WritableMap map = new WritableNativeMap();
        _lock.readLock().lock();
        // Both id and mac come from the MAC, and distance and orientation are fixed at zero.
        // taskId is sent as a string because JavaScript numbers cannot hold every long exactly.
        map.putString("id", mMAC.toString());
        map.putMap("mac", mMAC.toJSON());
        map.putInt("state", getState());
        map.putInt("setupState", mSetupState);
        map.putDouble("distance", 0.0);
        map.putInt("orientation", 0);
        map.putString("taskId", Long.toString(mTaskID));
        _lock.readLock().unlock();
        return map;
    }
}
