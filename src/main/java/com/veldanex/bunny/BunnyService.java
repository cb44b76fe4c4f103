package com.veldanex.bunny;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.app.AppManager;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.client.SocketManager;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.config.LocationManager;
import com.veldanex.bunny.config.RoomManager;
import com.veldanex.bunny.connectivity.ConnectivityManager;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.tasks.TaskManager;
import com.veldanex.bunny.upgrade.UpgradeManager;

/**
 * The Bunny Service.
 * <p>
 * Creates and initializes the managers and hands them out to the activity
 * and its listeners through the binder.
 * </p>
 */
public class BunnyService extends Service {
    /**
     * The TAG.
     */
    private String TAG = "BunnyService";

    /**
     * The Service Listener.
     */
    public interface Listener {
        /**
         * Called when the service is connected.
         *
         * @param service The Service.
         */
        void onServiceConnected(BunnyService service);

        /**
         * Called to disconnect the service.
         */
        void onServiceDisconnected();
    }

    /**
     * The Binder to shim the service.
     */
    private IBinder mBinder = new BunnyBinder();

    /**
     * The Account Manager.
     */
    private AccountManager mAccountManager;

    /**
     * The App Manager.
     */
    private AppManager mAppManager;

    /**
     * The Config Manager.
     */
    private ConfigManager mConfigManager;

    /**
     * The Bluetooth Manager.
     */
    private BluetoothDeviceManager mBluetoothDeviceManager;

    /**
     * The Bluetooth State Manager.
     */
    private BluetoothStateManager mBluetoothStateManager;

    /**
     * The Location State Manager.
     */
    private LocationStateManager mLocationStateManager;

    /**
     * The Device Manager.
     */
    private DeviceManager mDeviceManager;

    /**
     * The Local Device Manager.
     */
    private LocalDeviceManager mLocalDeviceManager;

    /**
     * The Socket Manager.
     */
    private SocketManager mSocketManager;

    /**
     * The Task Manager.
     */
    private TaskManager mTaskManager;

    /**
     * The Upgrade Manager.
     */
    private UpgradeManager mUpgradeManager;

    /**
     * The Connectivity Manager.
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * The Location Manager.
     */
    private LocationManager mLocationManager;

    /**
     * The Room Manager.
     */
    private RoomManager mRoomManager;

    /**
     * Create an instance of the Bunny Service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //
        // Singletons can't be initialized in the constructors, so instead
        // explicitly initialize them one by one.
        //
        mAppManager = new AppManager();
        // Fetch every singleton first, so later initialize calls can be handed references to
        // managers that are not yet initialized.
        mAccountManager = AccountManager.getInstance();
        mConfigManager = ConfigManager.getInstance();
        mLocalDeviceManager = LocalDeviceManager.getInstance();
        mDeviceManager = DeviceManager.getInstance();
        mBluetoothStateManager = BluetoothStateManager.getInstance();
        mBluetoothDeviceManager = BluetoothDeviceManager.getInstance();
        mConnectivityManager = ConnectivityManager.getInstance();
        mSocketManager = SocketManager.getInstance();
        mTaskManager = TaskManager.getInstance();
        mUpgradeManager = UpgradeManager.getInstance();
        mLocationStateManager = LocationStateManager.getInstance();

        //
        // Now initialize them.
        //
        mLocationStateManager.initialize(this);
        // Location state is initialized first because the bluetooth state, account and config
        // managers all take it.
        mBluetoothStateManager.initialize(this, mLocationStateManager);
        mAppManager.initialize(this);
        // Account depends on the app manager, so it comes after it. Most of the managers below
        // take the account manager.
        mAccountManager.initialize(this, mAppManager, mLocationStateManager);
        mBluetoothDeviceManager.initialize(this, mAccountManager);
        // Config receives the device, local device and socket managers before their own initialize
        // runs, so its initialize must not rely on their state.
        mConfigManager.initialize(this, mAccountManager, mDeviceManager, mLocalDeviceManager, mSocketManager, mLocationStateManager);
        mLocalDeviceManager.initialize(mAccountManager, mBluetoothDeviceManager, mBluetoothStateManager);
        mDeviceManager.initialize(mAccountManager, mLocalDeviceManager);
        // The connectivity manager passed here is only initialized later, in onBind.
        mSocketManager.initialize(mAccountManager, mConnectivityManager, mConfigManager, mDeviceManager);
        mTaskManager.initialize(this, mAccountManager, mLocalDeviceManager, mDeviceManager, mBluetoothDeviceManager, mBluetoothStateManager, mConfigManager);
        // Upgrade is the last of the singletons to be wired before the location and room managers.
        mUpgradeManager.initialize(this, mConnectivityManager);
        mUpgradeManager.subscribe(mTaskManager);

        //
        // The location and room managers are set up last, on top of the
        // account and config managers.
        //
        mLocationManager = LocationManager.getInstance();
        // Location and room need both account and config initialized, so they follow them.
        mLocationManager.initialize(mAccountManager, mConfigManager);
        mRoomManager = RoomManager.getInstance();
        mRoomManager.initialize(mAccountManager, mConfigManager);

        //
        // Now restore the saved token.
        //
        mAccountManager.restoreToken();
    }

    /**
     * On start.
     *
     * @param intent  The Intent.
     * @param flags   The Flags.
     * @param startId The starting ID.
     * @return Returns the default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the platform's default start mode; the intent is not inspected.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On bind.
     *
     * @param intent The Intent.
     * @return Returns the Binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        //
        // Start listening for connectivity changes once someone binds to
        // the service.
        //
        mConnectivityManager.initialize(this);

        // Connectivity is initialized here and in onRebind and deinitialized in onUnbind, so the
        // calls stay paired.
        return mBinder;
    }

    /**
     * On rebind, after every client had unbound: listen for connectivity changes again.
     *
     * @param intent The Intent.
     */
    @Override
    public void onRebind(Intent intent) {
        mConnectivityManager.initialize(this);
    }

    /**
     * On Unbind.
     *
     * @param intent The Intent.
     * @return Returns whether or not to call onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //
        // Stop listening for connectivity changes once the client unbinds
        // from the service.
        //
        mConnectivityManager.deinitialize(this);

        // True, so a later bind calls onRebind, which registers the receiver again.
        return true;
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        // The managers are singletons and are left as they are when the service is destroyed.
        super.onDestroy();
    }

    /**
     * Get the Account Manager.
     *
     * @return Returns the Account Manager instance.
     */
    public AccountManager getAccount() {
        return mAccountManager;
    }

    /**
     * Get the Config Manager.
     *
     * @return Returns the Config Manager instance.
     */
    public ConfigManager getConfig() {
        return mConfigManager;
    }

    /**
     * Get the Bluetooth Manager.
     *
     * @return Returns the Bluetooth Manager instance.
     */
    public BluetoothDeviceManager getBluetooth() {
        return mBluetoothDeviceManager;
    }

    /**
     * Get the Bluetooth State Manager.
     * @return Returns the Bluetooth State Manager.
     */
    public BluetoothStateManager getBluetoothState() {
        return mBluetoothStateManager;
    }

    /**
     * Get the Location State Manager.
     * @return Returns the Location State Manager.
     */
    public LocationStateManager getLocationState() {
        return mLocationStateManager;
    }

    /**
     * Get the Device Manager.
     *
     * @return Returns the Device Manager instance.
     */
    public DeviceManager getDevice() {
        return mDeviceManager;
    }

    /**
     * Get the Local Device Manager.
     *
     * @return Returns the Local Device Manager instance.
     */
    public LocalDeviceManager getLocalDevice() {
        return mLocalDeviceManager;
    }

    /**
     * Get the Socket Manager.
     *
     * @return Returns the Socket Manager instance.
     */
    public SocketManager getSocket() {
        return mSocketManager;
    }

    /**
     * Get the Task Manager.
     *
     * @return Returns the Task Manager instance.
     */
    public TaskManager getTask() {
        return mTaskManager;
    }

    /**
     * Get the Upgrade Manager.
     * @return Returns the Upgrade Manager instance.
     */
    public UpgradeManager getUpgrade() { return mUpgradeManager; }

    /**
     * The Bunny Binder Class.
     */
    public class BunnyBinder extends Binder {
        /**
         * Get the Service.
         *
         * @return Returns the Bunny Service.
         */
        public BunnyService getService() {
            // Hands out the service itself, so the binder is only usable from the same process.
            return BunnyService.this;
        }
    }
}
