/*
 * Runs Bluetooth LE scanning on its own handler thread and keeps a map of devices seen, keyed by
 * address. The scan callback turns each result into a discovery or lost message on mHandler, so
 * noteDevice and expireDevice run one at a time on this thread. Each handled message queues a cull
 * that drops devices unheard for ten seconds. The map and tap flag are also reached from the
 * manager's threads, so changes go through _lock. Every change is reported to the
 * BluetoothDeviceManager, and removed devices are disposed only after their expiry event.
 */
package com.veldanex.bunny.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.IntDef;

import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BluetoothScanner extends HandlerThread {
    private final Context mContext;
    private final BluetoothDeviceManager mManager;

    /**
     * Volatile since the scan callback and other threads read them.
     */
    private volatile boolean mScanning;
    private volatile boolean mListenForTap;

    public BluetoothScanner(Context context, BluetoothDeviceManager manager) {
        super("com.veldanex.bunny.scanner");
        mContext = context;
        mManager = manager;
    }

    /**
     * Null until onLooperPrepared runs on the started thread, so the thread must be running before
     * scan results arrive or a cull is queued.
     */
    Handler mHandler;

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message, whatever its type, ends by queueing the next cull, so the cycle
                // continues as long as the thread runs.
                switch (msg.what) {
                    case SCANNER_MESSAGE_DISCOVERY:
                        noteDevice((ScanResult) msg.obj);
                        break;
                    case SCANNER_MESSAGE_LOST:
                        expireDevice((ScanResult) msg.obj);
                        break;
                    case SCANNER_MESSAGE_CULL:
                        cullDevices(false);
                        break;
                }

                queueNextCull();
            }
        };

        queueNextCull();
    }

    /**
     * Keeps culls about 1000 ms apart. If the last cull was 400 ms ago the delay is 600 ms. If it
     * was 1500 ms ago the difference is negative and clamps to 0, so the cull runs at once.
     */
    protected void queueNextCull() {
        long delay = 1000;
        Date current = new Date();

        if (mLastCull != null) {
            delay = Math.max(0, 1000 - (current.getTime() - mLastCull.getTime()));
        }

        mHandler.sendEmptyMessageDelayed(SCANNER_MESSAGE_CULL, delay);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCANNER_MESSAGE_UNKNOWN, SCANNER_MESSAGE_DISCOVERY, SCANNER_MESSAGE_LOST, SCANNER_MESSAGE_CULL, })
    public @interface ScannerMessage {}

    public static final int SCANNER_MESSAGE_UNKNOWN = 0;
    public static final int SCANNER_MESSAGE_DISCOVERY = 1;
    public static final int SCANNER_MESSAGE_LOST = 2;
    public static final int SCANNER_MESSAGE_CULL = 3;

    /**
     * mLastCull is reset first so queueNextCull measures from this run. Victims are collected
     * under the read lock and removed under the write lock, since the read lock cannot be
     * upgraded. A device last seen 12 s ago and not CONNECTED is removed, while one seen 8 s ago
     * is kept. An aggressive cull removes all devices.
     */
    protected void cullDevices(boolean aggressively) {
        mLastCull = new Date();
        long now = mLastCull.getTime();
        ArrayList<BluetoothDevice> cullDevices = null;

        _lock.readLock().lock();

        for (BluetoothDevice device : mDevices.values()) {
            Date lastSeen = device.getLastSeen();

            // Unless culling aggressively, keep devices seen recently or in state 3
            if (aggressively || ((lastSeen == null || now - lastSeen.getTime() > 10000) && device.getState() != BluetoothDevice.LOCAL_DEVICE_STATE_CONNECTED)) {
                if (cullDevices == null) {
                    cullDevices = new ArrayList<>();
                }

                cullDevices.add(device);
            }
        }

        _lock.readLock().unlock();

        if (cullDevices != null && cullDevices.size() > 0) {
            _lock.writeLock().lock();

            for (BluetoothDevice cullDevice : cullDevices) {
                mDevices.remove(cullDevice.getMAC().toString());
            }

            _lock.writeLock().unlock();

            // Listeners are told of each device after the lock is released and before the device
            // is disposed.
            for (BluetoothDevice cullDevice : cullDevices) {
                L.i("Expiring device %s", cullDevice.getMAC().toString());
                mManager.onExpiredBluetoothDevice(cullDevice);
                cullDevice.dispose();
            }
        }
    }

    protected ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Set at construction, so the first queued cull waits out the rest of a second from then.
     */
    volatile Date                   mLastCull = new Date();
    private HashMap<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
    private ScanCallback mScanCallback;

    /**
     * Returns at once while a scan is running, so repeated calls start only one scan. A report
     * delay of 0 with hardware batching off delivers results one at a time through onScanResult,
     * so onBatchScanResults stays empty. The filter passes only advertisements carrying
     * OUTLET_SERVICE_UUID.
     */
    protected void startScan() {
        if (mScanning) {
            return;
        }

        mScanning = true;

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setReportDelay(0)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setUseHardwareBatchingIfSupported(false)
                .setUseHardwareFilteringIfSupported(true)
                .build();

        List<ScanFilter> filters = new ArrayList<>();

        filters.add(new ScanFilter.Builder()
            .setServiceUuid(Constants.OUTLET_SERVICE_UUID)
            .build());

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                L.e("BLE Scan failed: %d", errorCode);
                // Clearing the flag lets a later startScan try again.
                mScanning = false;
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Message msg = null;

                // ALL_MATCHES and FIRST_MATCH both become discovery messages, and MATCH_LOST
                // becomes a lost message. Any other type is dropped.
                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        msg = new Message();
                        msg.what = SCANNER_MESSAGE_DISCOVERY;
                        msg.obj = result;
                        break;
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        msg = new Message();
                        msg.what = SCANNER_MESSAGE_DISCOVERY;
                        msg.obj = result;
                        break;
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        msg = new Message();
                        msg.what = SCANNER_MESSAGE_LOST;
                        msg.obj = result;
                        break;
                }

                // Pending culls are removed so this result is handled first, and handleMessage
                // then queues a fresh cull.
                if (msg != null) {
                    // Make sure that we're not about to cull the device.
                    mHandler.removeMessages(SCANNER_MESSAGE_CULL);
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
            }
        };
        scanner.startScan(filters, settings, mScanCallback);
    }

    protected void stopScan() {
        // Stops the system scan only if one was started, using the callback saved by startScan,
        // and clears the flag either way.
        if (mScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        }
        mScanning = false;
    }

    protected void startListeningForTap() {
        // The write lock orders this change against noteDevice, which reads the flag together with
        // the device under the read lock.
        _lock.writeLock().lock();

        mListenForTap = true;

        _lock.writeLock().unlock();
    }

    protected void stopListeningForTap() {
        _lock.writeLock().lock();

        mListenForTap = false;

        _lock.writeLock().unlock();
    }

    /**
     * Looks up the device again under the write lock before creating it, because the map can
     * change after the read lock is released. Only devices already known are touched here. The
     * setup state is saved before readAdvertisingData so a tap can be judged on the change. A new
     * device gets a discovered event, and a known one gets an update only when the returned flags
     * are nonzero.
     */
    private void noteDevice(ScanResult result) {
        BluetoothDevice device = null;
        boolean newDevice = false;
        boolean listenForTap;

        android.bluetooth.BluetoothDevice scannedDevice = result.getDevice();
        String key = scannedDevice.getAddress();

        _lock.readLock().lock();
        listenForTap = mListenForTap;
        device = mDevices.get(key);
        _lock.readLock().unlock();

        if (device == null) {
            _lock.writeLock().lock();
            device = mDevices.get(key);

            if (device == null) {
                newDevice = true;
                L.i("Discovered new device: %s", key);
                device = new BluetoothDevice(mContext, mManager, scannedDevice);
                mDevices.put(key, device);
            }

            _lock.writeLock().unlock();
        } else {
            device.touch();
        }

        @BluetoothDevice.LocalDeviceSetupState int oldState = device.getSetupState();
        int flags = device.readAdvertisingData(result);

        if (newDevice) {
            mManager.onDiscoveredBluetoothDevice(device);
        } else {
            if (flags != 0) {
                mManager.onUpdatedBluetoothDevice(device, flags);
            }
        }

        if (!listenForTap) {
            return;
        }

        boolean tapped = false;

        // A tap is a device newly entering setup state 2 from a known state
        @BluetoothDevice.LocalDeviceSetupState int newState = device.getSetupState();
        // The next test requires newState AVAILABLE, so only a change into AVAILABLE counts. IDLE
        // to AVAILABLE is a tap, while UNKNOWN to AVAILABLE or AVAILABLE to AVAILABLE is not.
        tapped = (newState == BluetoothDevice.LOCAL_DEVICE_SETUP_STATE_AVAILABLE || newState == BluetoothDevice.LOCAL_DEVICE_SETUP_STATE_IDLE);

        if (tapped) {
            tapped = (oldState != BluetoothDevice.LOCAL_DEVICE_SETUP_STATE_UNKNOWN && oldState != BluetoothDevice.LOCAL_DEVICE_SETUP_STATE_AVAILABLE && newState == BluetoothDevice.LOCAL_DEVICE_SETUP_STATE_AVAILABLE);
        }

        if (tapped) {
            L.d("Device %s tapped", device.getMAC().toString());
            mManager.onTappedBluetoothDevice(device);
        }
    }

    /**
     * Removes the device under the write lock, then reports and disposes it after the lock is
     * released. A lost result for an address not in the map does nothing.
     */
    private void expireDevice(ScanResult result) {
        BluetoothDevice device = null;

        String key = result.getDevice().getAddress();

        _lock.writeLock().lock();
        device = mDevices.get(key);

        if (device != null) {
            mDevices.remove(key);
        }

        _lock.writeLock().unlock();

        if (device != null) {
            L.i("Expired device %s", device.getMAC().toString());
            mManager.onExpiredBluetoothDevice(device);

            // Cleanup!
            device.dispose();
        }
    }
}
