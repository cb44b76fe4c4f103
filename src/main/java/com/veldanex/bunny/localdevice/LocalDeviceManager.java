/*
 * Keeps a singleton registry of nearby devices reported by BluetoothDeviceManager, held as a set
 * and as a map by MAC. Discoveries and updates add devices, and expiry removes them. It relays
 * Bluetooth-manager and per-device callbacks to its own listeners, such as the React bridge.
 * matchDevices links account Device records to the registered local devices by MAC and marks
 * matched setup devices complete. initialize must run first, because it creates the subscriptions
 * that feed the registry. Both collections are guarded by the _lock inherited from Broadcaster.
 */
package com.veldanex.bunny.localdevice;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.bluetooth.BluetoothDevice;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.protocol.Model;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class LocalDeviceManager extends Broadcaster<LocalDeviceManager.Listener> implements AccountManager.Listener, LocalDevice.Listener, BluetoothDeviceManager.Listener, BluetoothStateManager.Listener {

  /**
   * Volatile so the double-checked locking in getInstance publishes a fully built instance.
   */
  private static volatile LocalDeviceManager mManager;

  private AccountManager mAccountManager;
  private BluetoothDeviceManager mBluetoothManager;
  /**
   * Both collections change only together under the write lock: noteDevice adds to both, and
   * expiry removes from both.
   */
  private HashMap<HardwareMAC, LocalDevice> mLocalDevicesByMAC = new HashMap<>();
  private HashSet<LocalDevice> mLocalDevices = new HashSet<>();

  /**
   * <Listener>
   */

  public interface Listener {
    void onDiscovered(LocalDeviceManager manager, LocalDevice local);
    void onConnected(LocalDeviceManager manager, LocalDevice local);
    void onUpdated(LocalDeviceManager manager, LocalDevice local, int update);
    void onDisconnected(LocalDeviceManager manager, LocalDevice local);

    void onTapped(LocalDeviceManager localDeviceManager, LocalDevice local);
    void onExpired(LocalDeviceManager localDeviceManager, LocalDevice local);
  }


  /**
   * <Singleton>
   */

  public static LocalDeviceManager getInstance() {
    // The first check skips locking once the instance exists; the second, inside the lock, stops
    // two racing threads from each creating one.
    if (mManager == null) {
      synchronized(LocalDeviceManager.class) {
        if (mManager == null) {
          mManager = new LocalDeviceManager();
        }
      }
    }
    return mManager;
  }


  /**
   * <Initialization>
   */

  public void initialize(AccountManager accountManager, BluetoothDeviceManager bluetoothManager, BluetoothStateManager bluetoothStateManager) {

    // Configure internals
    mAccountManager = accountManager;
    mBluetoothManager = bluetoothManager;

    // Listen for changes to the Bluetooth Device and State managers
    mBluetoothManager.subscribe(this);
    bluetoothStateManager.subscribe(this);

    // Listen to our account
    mAccountManager.subscribe(this);
  }


  public Collection<LocalDevice> getLocalDevices() {

    _lock.readLock().lock();

    // Returns a copy taken under the read lock, so callers iterate without the lock and do not see
    // later additions or removals.
    Collection<LocalDevice> devices = new ArrayList<>(mLocalDevices);

    _lock.readLock().unlock();
    return devices;
  }


  public LocalDevice getLocalDeviceByMAC(HardwareMAC mac) {

    _lock.readLock().lock();

    LocalDevice device = mLocalDevicesByMAC.get(mac);

    _lock.readLock().unlock();

    return device;
  }


  public void matchDevices(Collection<Device> devices) {
    // Normal match: links devices and may mark setup complete.
    matchDevices(devices, false);
  }


  public void matchDeletedDevices(Collection<Device> devices) {
    // Deleted match: links devices but never changes setup state.
    matchDevices(devices, true);
  }



  /**
   * Each device gets two passes: Communication MACs first, then Setup MACs. Only a Setup-MAC match
   * can be collected for completion, and only when its setup state is not COMPLETE and the device
   * already has a comm device.
   */
  private void matchDevices(Collection<Device> devices, boolean deleted) {

    // Matches are collected under the read lock and applied after it is released, so setSetupState
    // never runs while _lock is held.
    ArrayList<LocalDevice> unprovisioned = new ArrayList<>();

    _lock.readLock().lock();

    try {

      // Link up the devices with BLE MAC addresses
      for (Device device : devices) {
        for (HardwareMAC mac : device.getHardware().getMACs()) {
          // Communication-MAC pass: it links the device but never collects it for completion.
          if (mac.getPurpose() != Model.MACAddress.Purpose.Communication) continue;
          LocalDevice local = mLocalDevicesByMAC.get(mac);
          if (local == null) continue;
          device.addLocalDevice(local);
          local.getMAC().merge(mac);
        }

        for (HardwareMAC mac : device.getHardware().getMACs()) {
          if (mac.getPurpose() != Model.MACAddress.Purpose.Setup) continue;
          LocalDevice local = mLocalDevicesByMAC.get(mac);
          if (local == null) continue;
          device.addLocalDevice(local);
          local.getMAC().merge(mac);

          // Example: a Setup-MAC match whose local state is 3 (active) on a record with a comm
          // device is collected; at state 4, or with no comm device, it is skipped.
          if (mac.getPurpose() == Model.MACAddress.Purpose.Setup && local != null && local.getSetupState() != LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE && device.getCommDevice() != null) {
            unprovisioned.add(local);
          }
        }
      }
    }
    catch (Throwable error) {
      L.e(error, "matchDevices");
    }
    finally {
      _lock.readLock().unlock();
    }


    // If we are adding new devices, these are completed.
    if (deleted == false) {
      for (LocalDevice device : unprovisioned) {
        device.setSetupState(LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE);
      }
    }
  }


  /**
   * <BluetoothDeviceManager.Listener>
   */

  @Override
  public void onDiscoveredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    // Listen
    device.subscribe(this);

    // Note the device
    noteDevice(device);

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onDiscovered(this, device);
    }
  }

  @Override
  public void onUpdatedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device, int changes) {

    // Note the device
    noteDevice(device);

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onUpdated(this, device, changes);
    }
  }

  @Override
  public void onTappedBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onTapped(this, device);
    }
  }

  @Override
  public void onExpiredBluetoothDevice(BluetoothDeviceManager manager, BluetoothDevice device) {

    // Stop listening
    device.unsubscribe(this);

    // Drop the device
    _lock.writeLock().lock();
    L.i("Removing expired local device: %s", device.toString());
    // Removes the device from both the set and the MAC map.
    mLocalDevices.remove(device);
    mLocalDevicesByMAC.remove(device.getMAC());
    _lock.writeLock().unlock();

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onExpired(this, device);
    }
  }


  /**
   * <LocalDevice.Listener>
   */

  private void noteDevice(BluetoothDevice device) {

    _lock.writeLock().lock();

    // Add the device
    if (mLocalDevices.contains(device) == false) {
      L.i("Noting new local device: %s", device.toString());
      mLocalDevices.add(device);
      mLocalDevicesByMAC.put(device.getMAC(), device);
    }

    _lock.writeLock().unlock();
  }

  @Override
  public void onUpdate(LocalDevice device, int updates) {

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onUpdated(this, device, updates);
    }
  }

  @Override
  public void onConnected(LocalDevice device) {

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onConnected(this, device);
    }
  }

  @Override
  public void onFailedToConnect(LocalDevice device, Throwable throwable) {

    // Notify listeners
    for (Listener listener: getListeners()) {
      // A failed connection reaches listeners as onUpdated with the STATE field. There is no
      // separate failure callback.
      listener.onUpdated(this, device, LocalDevice.LOCAL_DEVICE_FIELDS_STATE);
    }
  }

  @Override
  public void onDisconnected(LocalDevice device, Throwable throwable) {

    // Notify listeners
    for (Listener listener: getListeners()) {
      listener.onDisconnected(this, device);
    }
  }

  @Override
  public void onChangedOrientation(LocalDevice device, Model.Device.DeviceOrientation displayOrientation) {

  }


  /**
   * <AccountManager.Listener>
   */

  @Override
  public void onBeginLogin(AccountManager manager, int type) {
  }

  @Override
  public void onLogin(AccountManager manager, com.veldanex.bunny.model.Model.TokenAccount account) {
  }

  @Override
  public void onLoginFailure(AccountManager manager, int type, BunnyException error) {
  }

  @Override
  public void onLogout(AccountManager manager) {
  }

  @Override
  public void onAccountUpdate(AccountManager manager, com.veldanex.bunny.model.Model.TokenAccount account) {
  }


  /**
   * <BluetoothStateManager.Listener>
   */

  @Override
  public void onBluetoothChangedState(BluetoothStateManager bluetoothStateManager, int bluetoothState) {
  }
}
