/*
 * Queues encrypted state commands and broadcasts them one at a time as connectable BLE
 * advertisements carrying manufacturer data. sendEncryptedStateCommand builds the payload on the
 * caller's thread and posts it to a main-looper Handler, which serializes all queue work.
 * START_BROADCAST adds or replaces an entry, and FLUSH_QUEUE re-advertises the head and
 * reschedules itself 100 ms later. The advertiser callbacks post STARTED or FAILED to bump the
 * head's count, and once that count passes 10 the head is dropped and the next entry takes over.
 * An empty queue stops advertising, and without an advertiser nothing is broadcast.
 */
package com.veldanex.bunny.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.common.util.Hex;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class BluetoothDeviceController extends AdvertiseCallback {

    static final int CONTROLLER_MESSAGE_UNKNOWN = 0;
    static final int CONTROLLER_MESSAGE_START_BROADCAST = 1;
    static final int CONTROLLER_MESSAGE_FLUSH_QUEUE = 2;
    private static final int CONTROLLER_MESSAGE_STARTED = 3;
    private static final int CONTROLLER_MESSAGE_FAILED = 4;

    /**
     * Stays null when there is no Bluetooth manager, adapter or LE advertiser; addAdvertisement
     * and flushQueue return early in that case.
     */
    private BluetoothLeAdvertiser mAdvertiser = null;
    /**
     * Touched only from handler messages on the main looper, so it needs no lock; the head is the
     * entry currently being advertised.
     */
    private LinkedList<Advertisement> mAdvertisementQueue = new LinkedList<>();
    /**
     * Records that an advertisement was started, so that startAdvertising stops the previous one
     * before starting the next.
     */
    private boolean mIsAdvertising = false;

    class Advertisement {
        final int targetID;
        final int offset;
        final int state;
        final byte[] payload;
        /**
         * Number of start callbacks, successful or failed, seen while this entry was the head;
         * flushQueue drops the entry once this exceeds 10.
         */
        long count;

        Advertisement(int target, int offset, int state, byte[] payload) {
            this.targetID = target;
            this.offset = offset;
            this.state = state;
            this.payload = payload;
        }
    }

    private Handler mHandler;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ControllerMessage {
    }

    BluetoothDeviceController(Context context) {

        // Every queue change and every advertiser call runs on this main-looper handler, which
        // keeps them in a single sequence.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case CONTROLLER_MESSAGE_START_BROADCAST:
                        addAdvertisement((Advertisement) msg.obj);
                        break;
                    case CONTROLLER_MESSAGE_FLUSH_QUEUE:
                        flushQueue();
                        break;
                    case CONTROLLER_MESSAGE_STARTED:
                        handleStarted();
                        break;
                    case CONTROLLER_MESSAGE_FAILED:
                        handleFailed();
                        break;
                }
            }
        };

        BluetoothManager manager;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null) {
                mAdvertiser = adapter.getBluetoothLeAdvertiser();
            }
        }
    }

    public void sendEncryptedStateCommand(final int targetID, final int state, final int offset,
                                          final byte[] encryptedState, final byte[] fullHeader) {

        // The payload is the header followed by the encrypted state; a 7-byte header and 17 bytes
        // (the command byte and its tag) give 24 bytes.
        ByteBuffer buf = ByteBuffer.allocate(fullHeader.length + encryptedState.length);
        buf.put(fullHeader);
        buf.put(encryptedState);
        byte[] payload = buf.array();
        L.i("Advertising: %s", Hex.encodeHex(payload, false));

        Advertisement a = new Advertisement(targetID, offset, state, payload);
        // The pending flush is replaced by one 100 ms out, after the START message, so a burst of
        // commands is queued before the next flush runs and each new command pushes that flush
        // back.
        mHandler.removeMessages(CONTROLLER_MESSAGE_FLUSH_QUEUE);
        mHandler.sendMessage(mHandler.obtainMessage(CONTROLLER_MESSAGE_START_BROADCAST, a));
        mHandler.sendEmptyMessageDelayed(CONTROLLER_MESSAGE_FLUSH_QUEUE, 100);
    }

    private void addAdvertisement(Advertisement ad) {
        // check if this one already exists and replace it
        boolean was_found = false;

        for (int i = 0; i < mAdvertisementQueue.size(); i++) {
            Advertisement adv = mAdvertisementQueue.get(i);
            // An entry with the same target and offset is overwritten in place. It keeps its queue
            // position, but its count restarts at 0 because the new object starts at 0.
            if (adv.targetID == ad.targetID && adv.offset == ad.offset) {
                L.i("Replacing ad at index %d", i);
                mAdvertisementQueue.set(i, ad);
                was_found = true;
                break;
            }
        }
        if (mAdvertiser == null) {
            return;
        }

        if (!was_found) {
            // add to queue
            mAdvertisementQueue.add(ad);
        }

        // A second or later entry only waits, while the head keeps advertising; for example,
        // adding B to [A] leaves B queued until A is dropped.
        if (mAdvertisementQueue.size() > 1) {
            L.i("Queue is still advertising last one; waiting...");
            return;
        }

        // With exactly one entry, the new or replacing entry is the head and goes on air at once.
        startAdvertising(ad.payload);
    }

    private void startAdvertising(byte[] bytes) {
        L.i("Actually advertising: %s", Hex.encodeHex(bytes, false));

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The payload goes out as manufacturer-specific data under ID 666, with the name and power
        // level left out so the advertisement carries only that data.
        dataBuilder.addManufacturerData(666, bytes);
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.setIncludeTxPowerLevel(false);

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settingsBuilder.setConnectable(true);
        // A timeout of 0 means the advertiser sets no time limit; the queue's own count decides
        // when to stop.
        settingsBuilder.setTimeout(0);

        // The same callback object is used for every advertisement, so a running one is stopped
        // before the new one starts.
        if (mIsAdvertising) {
            mAdvertiser.stopAdvertising(BluetoothDeviceController.this);
        }

        // An IllegalStateException from the advertiser is logged rather than thrown, so the
        // handler keeps processing messages.
        try {
            mAdvertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(),
                    BluetoothDeviceController.this);
        } catch (IllegalStateException e) {
            L.e(e, "error advertising");
        }
        mIsAdvertising = true;
    }

    private void flushQueue() {
        L.i("Advertising flushing queue...");

        if (mAdvertiser == null) {
            return;
        }

        Advertisement next = mAdvertisementQueue.peek();
        if (next == null) {
            stopAdvertising();
            return;
        }

        // Each flush restarts advertising, and each resulting callback bumps the count, so the
        // head stays on air until its count reaches 11.
        if (next.count > 10) {
            mAdvertisementQueue.pop();

            // After the drop, the new head starts right away with its own count, and the 100 ms
            // flush loop carries on.
            Advertisement first = mAdvertisementQueue.peek();
            if (first == null) {
                stopAdvertising();
                return;
            }
            L.i("Advertising next payload %s target: %d  offset: %d state: %d (count %d)",
                    Hex.encodeHex(first.payload, false), first.targetID, first.offset, first.state, first.count);
            startAdvertising(first.payload);
            mHandler.removeMessages(CONTROLLER_MESSAGE_FLUSH_QUEUE);
            mHandler.sendEmptyMessageDelayed(CONTROLLER_MESSAGE_FLUSH_QUEUE, 100);
        } else {
            L.i("Advertising payload %s target: %d  offset: %d state: %d (count %d)",
                    Hex.encodeHex(next.payload, false), next.targetID, next.offset, next.state, next.count);
            startAdvertising(next.payload);
            mHandler.removeMessages(CONTROLLER_MESSAGE_FLUSH_QUEUE);
            mHandler.sendEmptyMessageDelayed(CONTROLLER_MESSAGE_FLUSH_QUEUE, 100);
        }
    }

    /**
     * Clearing mIsAdvertising means the next startAdvertising skips its extra stop call.
     */
    private void stopAdvertising() {
        L.i("Stopping advertising...");
        mAdvertiser.stopAdvertising(BluetoothDeviceController.this);
        mIsAdvertising = false;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        L.i("Advertising.onStartSuccess!");
        // Callbacks go to the front of the handler queue, so the head's count is updated before
        // any pending flush or new entry is handled.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(CONTROLLER_MESSAGE_STARTED));
    }

    @Override
    public void onStartFailure(int errorCode) {
        L.e("Advertising.onStartFailure! %d", errorCode);
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(CONTROLLER_MESSAGE_FAILED, errorCode));
    }

    /**
     * Counts a successful advertising start for the head of the queue.
     */
    private void handleStarted() {
        Advertisement next = mAdvertisementQueue.peekFirst();
        if (next != null) {
            next.count++;
        }
    }

    /**
     * Counts the failed attempt for the head of the queue and schedules another flush.
     */
    private void handleFailed() {
        Advertisement next = mAdvertisementQueue.peekFirst();
        if (next != null) {
            next.count++;
        }
        // A failure also restarts the 100 ms flush delay, so the failed head is retried and
        // dropped once its count exceeds 10.
        mHandler.removeMessages(CONTROLLER_MESSAGE_FLUSH_QUEUE);
        mHandler.sendEmptyMessageDelayed(CONTROLLER_MESSAGE_FLUSH_QUEUE, 100);
    }
}
