/*
 * Tracks nearby Bluetooth devices and rebroadcasts scanner events to its own Listener subscribers.
 * initialize builds a BluetoothScanner thread and a BluetoothDeviceController, then subscribes to
 * the Bluetooth state manager and the account manager, whose callbacks drive scanning. A scan
 * starts only when the adapter state is SUPPORTED and a login has set mScanningEnabled.
 * Unsupported, unauthorized or off states stop the scan and expire every tracked device. The
 * scanner calls the protected on... methods, which fan each event out to the listeners.
 */
package com.veldanex.bunny.bluetooth;

import android.content.Context;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.Broadcaster;
import com.michaelflisar.lumberjack.L;

public class BluetoothDeviceManager extends Broadcaster<BluetoothDeviceManager.Listener>
    implements AccountManager.Listener, BluetoothStateManager.Listener {

    public interface Listener {
        public void onDiscoveredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device);
        /**
         * Update callbacks also carry the nonzero flags that the device's advertising-data read
         * returned.
         */
        public void onUpdatedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device, @LocalDevice.LocalDeviceFields int flags);
        public void onExpiredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device);
        public void onTappedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device);
    }

    BluetoothDeviceManager() {
    }

    /**
     * Must run before any scan, tap or command call, since those dereference mScanner and
     * mController. The scanner is created before subscribing to BluetoothStateManager because
     * subscribe immediately replays the current state into onBluetoothChangedState, which may call
     * cullDevices on mScanner.
     */
    public void initialize(final Context context, AccountManager accountManager) {
        L.d("BluetoothDeviceManager initializing...");
        mContext = context;
        mScanner = new BluetoothScanner(mContext, this);
        mScanner.start();
        mController = new BluetoothDeviceController(mContext);
        BluetoothStateManager.getInstance().subscribe(this);

        mAccountManager = accountManager;
        mAccountManager.subscribe(this);
    }

    @Override
    public void onBluetoothChangedState(BluetoothStateManager manager, int state) {
        L.d("New Bluetooth state: %d", state);
        // SUPPORTED only tries to scan, and startScan still waits for a login. The other three
        // states cull aggressively, so listeners get an expired event for every known device.
        // UNKNOWN matches no case and changes nothing.
        switch (state) {
            case BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED:
                startScan();
                break;
            case BluetoothStateManager.BLUETOOTH_STATE_UNSUPPORTED:
            case BluetoothStateManager.BLUETOOTH_STATE_UNAUTHORIZED:
            case BluetoothStateManager.BLUETOOTH_STATE_OFF:
                stopScan();
                mScanner.cullDevices(true);
                break;
        }
    }

    /**
     * Only this method writes mScanningEnabled, and it only sets it true.
     */
    private void enable() {
        L.d("Enabling Bluetooth scanning...");
        _lock.writeLock().lock();
        mScanningEnabled = true;
        _lock.writeLock().unlock();

        startScan();
    }

    /**
     * Snapshots the scanner and flag under the read lock and acts without holding it. A missing
     * scanner is created under the write lock with a second null check, since the read lock cannot
     * be upgraded and the field may have been set in between.
     */
    private void startScan() {
        _lock.readLock().lock();
        BluetoothScanner scanner = mScanner;
        boolean enabled = mScanningEnabled;
        _lock.readLock().unlock();

        if (BluetoothStateManager.getInstance().getState() == BluetoothStateManager.BLUETOOTH_STATE_SUPPORTED && enabled) {
            // Create a new scanner object
            if (scanner == null) {
                _lock.writeLock().lock();
                scanner = mScanner;
                if (scanner == null) {
                    scanner = new BluetoothScanner(mContext, mManager);
                    mScanner = scanner;
                }
                _lock.writeLock().unlock();
            }

            // BluetoothScanner.startScan returns early while a scan is running, so the repeated
            // call that onLogin makes does not start a second scan.
            scanner.startScan();
        }
    }

    private void stopScan() {
        _lock.readLock().lock();
        BluetoothScanner scanner = mScanner;
        _lock.readLock().unlock();

        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Passes straight to the controller, and any BunnyException propagates to the caller.
     */
    public void sendStateCommand(int targetID, int state, int offset, byte[] encryptedState, byte[] header) throws BunnyException {
        mController.sendEncryptedStateCommand(targetID, state, offset, encryptedState, header);
    }

    //region Listeners
    protected void onDiscoveredBluetoothDevice(BluetoothDevice device) {
        // Each dispatcher runs on whatever thread the scanner calls from and calls the listeners
        // in turn.
        for (Listener listener : getListeners()) {
            listener.onDiscoveredBluetoothDevice(this, device);
        }
    }

    protected void onUpdatedBluetoothDevice(BluetoothDevice device, @LocalDevice.LocalDeviceFields int flags) {
        for (Listener listener : getListeners()) {
            listener.onUpdatedBluetoothDevice(this, device, flags);
        }
    }

    protected void onTappedBluetoothDevice(BluetoothDevice device) {
        for (Listener listener : getListeners()) {
            listener.onTappedBluetoothDevice(this, device);
        }
    }

    protected void onExpiredBluetoothDevice(BluetoothDevice device) {
        for (Listener listener : getListeners()) {
            listener.onExpiredBluetoothDevice(this, device);
        }
    }
    //endregion

    //region Account Manager
    @Override
    public void onLogin(AccountManager accountManager, Model.TokenAccount selectedAccount) {
        L.d("BluetoothDeviceManager.onLogin");
        // enable already calls startScan, so the call after it finds a scan in progress and
        // returns.
        enable();
        startScan();
    }

    @Override
    public void onLoginFailure(AccountManager accountManager, @AccountManager.LoginType int errorCode, BunnyException error) {
        L.d("BluetoothDeviceManager.onLoginFailure");
    }

    @Override
    public void onLogout(AccountManager accountManager) {
        L.d("BluetoothDeviceManager.onLogout");
    }

    @Override
    public void onBeginLogin(AccountManager accountManager, @AccountManager.LoginType int destination) {

    }

    @Override
    public void onAccountUpdate(AccountManager accountManager, Model.TokenAccount account) {

    }
    //endregion

    public void startListeningForTap() {
        // Tap detection is a flag inside the scanner, and noteDevice reports taps only while it is
        // set.
        mScanner.startListeningForTap();
    }

    public void stopListeningForTap() {
        mScanner.stopListeningForTap();
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager.
     */
    private volatile static BluetoothDeviceManager mManager;

    public static BluetoothDeviceManager getInstance() {
        // The outer check skips locking once the manager exists, and the inner one stops two
        // threads that both saw null from creating two managers.
        if (mManager == null) {
            synchronized (BluetoothDeviceManager.class) {
                if (mManager == null) {
                    mManager = new BluetoothDeviceManager();
                }
            }
        }
        return mManager;
    }

    private BluetoothScanner mScanner;
    private BluetoothDeviceController mController;
    private Context mContext;
    private AccountManager mAccountManager;

    private boolean mScanningEnabled;
}
