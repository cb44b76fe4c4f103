/*
 * Keeps the app's registry of account devices and deleted devices, indexed by ID and by hardware
 * MAC under a shared read/write lock, and reports their status to the server. Local discovery,
 * expiry and connection events from LocalDeviceManager are matched to registered devices by MAC,
 * applied to the Device, and passed on to this class's listeners. Status or local reachability
 * changes then trigger a partial status update over the socket. Relay commands are encrypted with
 * a per-client counter nonce, advertised over Bluetooth and mirrored to the server as control
 * requests. initialize must run before addDeletedDevices or sendObservationRequest, which use the
 * managers it stores.
 */
package com.veldanex.bunny.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.client.PendingRequest;
import com.veldanex.bunny.client.SocketManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.model.Sensor;
import com.veldanex.bunny.model.Target;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Common;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Observation;
import com.google.protobuf.ByteString;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.libsodium.jni.Sodium;

public class DeviceManager extends Broadcaster<DeviceManager.Listener> implements AccountManager.Listener, LocalDeviceManager.Listener, Device.Listener, SocketManager.Listener
{
	private static final int DEVICE_MANAGER_EVENT_UPDATE_REACHABILITIES = 1;

	/**
	 * deviceUpdated receives the bit mask of Device fields that changed, as returned by Device or
	 * passed to onDeviceUpdated.
	 */
	public interface Listener
	{
		void deviceUpdated(DeviceManager manager, Device device, int fields);
		void sensorUpdated(DeviceManager manager, Sensor sensor);
	}

	/**
	 * Active devices are indexed two ways, and a device with several MACs has one entry per MAC in
	 * mDevicesByMAC, so both maps must change together under the write lock.
	 */
	private HashMap<ID, Device> mDevicesByID = new HashMap<>();
	private HashMap<HardwareMAC, Device> mDevicesByMAC = new HashMap<>();
	/**
	 * Deleted devices are keyed only by MAC; they are still matched to local devices, but
	 * onDiscovered does not forward their changes.
	 */
	private HashMap<HardwareMAC, Device> mDeletedDevicesByMAC = new HashMap<>();

	/**
	 * Double-checked lazy singleton; volatile makes the fully constructed instance visible to
	 * threads that skip the synchronized block.
	 */
	private static volatile DeviceManager mManager = null;
	public static DeviceManager getInstance()
	{
		if (mManager == null)
		{
			synchronized (DeviceManager.class)
			{
				if (mManager == null)
				{
					mManager = new DeviceManager();
				}
			}
		}
		return mManager;
	}

	/**
	 * Returns the next command counter for a local client, persisted in private shared preferences
	 * so it keeps growing across restarts; the first call for a client returns 1. commit writes
	 * synchronously, so the stored value is updated before the counter goes into a nonce. If
	 * reading the preferences throws, 0 is returned; if only the commit throws, the incremented
	 * value is still returned.
	 */
	public static int nextCommandCounter(Context context, int localClientId)
	{
		int ret = 0;
		try
		{
			final SharedPreferences prefs = context.getSharedPreferences(
					"com.veldanex.bunny.commands.counter",
					Context.MODE_PRIVATE
			);
			final String key = "client." + Integer.toString(localClientId);
			ret = prefs.getInt(key, 0) + 1;
			prefs.edit().putInt(key, ret).commit();
		}
		catch (Exception ex)
		{
			L.e(ex, "error reading token from shared prefs");
		}
		return ret;
	}

	private AccountManager mAccountManager;
	private LocalDeviceManager mLocalDeviceManager;
	/**
	 * Subscribes to the account, local device and socket managers and keeps the first two for
	 * later calls; until this runs those fields are null.
	 */
	public void initialize(AccountManager accountManager, LocalDeviceManager localDeviceManager)
	{
		localDeviceManager.subscribe(this);
		accountManager.subscribe(this);
		SocketManager.getInstance().subscribe(this);

		mAccountManager = accountManager;
		mLocalDeviceManager = localDeviceManager;
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate it while the maps change.
	 */
	public Collection<Device> getDevices()
	{
		_lock.readLock().lock();
		ArrayList<Device> ret = new ArrayList<>(mDevicesByID.values());
		_lock.readLock().unlock();

		return ret;
	}

	/**
	 * A deleted device with several MACs appears once per MAC in the returned array.
	 */
	public Device[] getDeletedDevices()
	{
		_lock.readLock().lock();
		Device[] ret = new Device[mDeletedDevicesByMAC.values().size()];
		mDeletedDevicesByMAC.values().toArray(ret);
		_lock.readLock().unlock();

		return ret;
	}

	public Device getDeviceByID(ID id)
	{
		_lock.readLock().lock();
		Device ret = mDevicesByID.get(id);
		_lock.readLock().unlock();
		return ret;
	}

	public Device getDeviceByMAC(HardwareMAC hardwareMAC)
	{
		_lock.readLock().lock();
		Device ret = mDevicesByMAC.get(hardwareMAC);
		_lock.readLock().unlock();
		return ret;
	}

	public Device getDeletedDeviceByMAC(HardwareMAC hardwareMAC)
	{
		_lock.readLock().lock();
		Device ret = mDeletedDevicesByMAC.get(hardwareMAC);
		_lock.readLock().unlock();

		return ret;
	}

	/**
	 * Each device is subscribed so its changes reach onDeviceUpdated and onSensorUpdated; a MAC
	 * already mapped to another device is reassigned to the new one.
	 */
	public void addDevices(Collection<Device> devices)
	{
		_lock.writeLock().lock();
		for (Device device : devices)
		{
			device.subscribe(this);

			mDevicesByID.put(device.getID(), device);
			for (HardwareMAC mac : device.getHardware().getMACs())
			{
				L.d("Adding device %s with mac %s", device.getID().toString(), mac.toString());
				mDevicesByMAC.put(mac, device);
			}
		}
		_lock.writeLock().unlock();
	}

	/**
	 * Unsubscribes the instance already stored under the ID, which may be a different object from
	 * the passed one, and drops its local devices; MAC entries are removed using the passed
	 * device's hardware list.
	 */
	public void removeDevices(Collection<Device> devices)
	{
		_lock.writeLock().lock();
		for (Device device : devices)
		{
			Device old = mDevicesByID.get(device.getID());
			if (old != null)
			{
				old.unsubscribe(this);
				old.clearLocalDevices();
			}
			for (HardwareMAC mac : device.getHardware().getMACs())
			{
				mDevicesByMAC.remove(mac);
			}
			mDevicesByID.remove(device.getID());
		}
		_lock.writeLock().unlock();
	}

	/**
	 * matchDeletedDevices is called after the write lock is released, so LocalDeviceManager work
	 * and any callbacks it triggers run outside the lock.
	 */
	public void addDeletedDevices(Collection<Device> devices)
	{
		_lock.writeLock().lock();

		for (Device device : devices)
		{
			device.subscribe(this);
			for (HardwareMAC mac : device.getHardware().getMACs())
			{
				mDeletedDevicesByMAC.put(mac, device);
			}
		}

		_lock.writeLock().unlock();

		mLocalDeviceManager.matchDeletedDevices(devices);
	}

	public void removeDeletedDevices(Collection<Device> devices)
	{
		_lock.writeLock().lock();

		for (Device device : devices)
		{
			for (HardwareMAC mac : device.getHardware().getMACs())
			{
				Device old = mDeletedDevicesByMAC.get(mac);
				if (old != null)
				{
					device.unsubscribe(this);
					device.clearLocalDevices();
				}
				mDeletedDevicesByMAC.remove(mac);
			}
		}

		_lock.writeLock().unlock();
	}

	/**
	 * Sends a full status update with refresh status set for every active device in the snapshot.
	 * Whether the call succeeds or fails, each device's last sync time is stamped, so
	 * updateReachabilities leaves it alone for the next 240000 ms.
	 */
	public void syncReachabilities()
	{
		final Collection<Device> devices = getDevices();

		final Api.Request.Builder builder = Api.Request.newBuilder();

		final com.veldanex.protocol.Device.UpdateDeviceStatusRequest.Builder updateDeviceStatusRequest = makeUpdateDeviceStatusRequest(
				devices,
				Model.BroadcastType.BroadcastTypeUpdate,
				false
		);
		updateDeviceStatusRequest.setRefreshStatus(1);

		final com.veldanex.protocol.Device.DeviceRequest.Builder deviceRequest = com.veldanex.protocol.Device.DeviceRequest.newBuilder().setUpdateDeviceStatus(updateDeviceStatusRequest);
		builder.setDevice(deviceRequest);

		SocketManager.getInstance().sendRequest(
				builder,
				new PendingRequest.Callback()
				{
					@Override
					public void onSuccess(Api.Response response)
					{
						L.i("Reachability response: %s", response);
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}

					@Override
					public void onFailure(BunnyException ex)
					{
						L.e(ex, "error syncing reachability");
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}
				},
				30
		);
	}

	/**
	 * Collects devices never synced or last synced more than 240000 ms ago and sends them together
	 * as one partial update. Example: a sync 250000 ms ago is stale; one exactly 240000 ms ago is
	 * not.
	 */
	public void updateReachabilities()
	{
		long now = new Date().getTime();
		final Collection<Device> devices = getDevices();
		final ArrayList<Device> stale = new ArrayList<>();
		for (Device device: devices)
		{
			Date lastReachabilitySync = device.getLastReachabilitySync();
			if (lastReachabilitySync != null && (now - lastReachabilitySync.getTime() <= 240000))
			{
				continue;
			}
			stale.add(device);
		}

		if (stale.size() > 0)
		{
			noteReachabilities(stale);
		}
	}

	public void noteReachability(Device device)
	{
		final ArrayList<Device> devices = new ArrayList<>(1);
		devices.add(device);
		noteReachabilities(devices);
	}

	/**
	 * Sends a partial status update for the given devices and stamps their last sync time on both
	 * success and failure, as syncReachabilities does.
	 */
	public void noteReachabilities(final Collection<Device> devices)
	{
		final Api.Request.Builder builder = Api.Request.newBuilder();

		final com.veldanex.protocol.Device.DeviceRequest.Builder deviceRequest = com.veldanex.protocol.Device.DeviceRequest.newBuilder().setUpdateDeviceStatus(
				makeUpdateDeviceStatusRequest(
					devices,
					Model.BroadcastType.BroadcastTypePartialUpdate,
					false
		));
		builder.setDevice(deviceRequest);

		SocketManager.getInstance().sendRequest(
				builder,
				new PendingRequest.Callback()
				{
					@Override
					public void onSuccess(Api.Response response)
					{
						L.i("Reachability response: %s", response);
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}

					@Override
					public void onFailure(BunnyException ex)
					{
						L.e(ex, "error syncing reachability");
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}
				},
				30
		);
	}

	/**
	 * Marks each active device's remote reachability unknown and notifies only the devices for
	 * which setRemoteReachability returns true. The list is built under the read lock and the
	 * notifications run after it is released. A device with several MACs is visited once per MAC.
	 */
	public void resetReachabilities()
	{
		_lock.readLock().lock();
		ArrayList<Device> devices = new ArrayList<>(mDevicesByMAC.size());
		for (Device device : mDevicesByMAC.values())
		{
			if (device.setRemoteReachability(Model.Reachability.ReachabilityUnknown)) devices.add(device);
		}
		_lock.readLock().unlock();

		for (Device device : devices)
		{
			onDeviceUpdated(device, Device.DEVICE_FIELDS_REMOTE_REACHABILITY);
		}
	}

	/**
	 * Reports every active device as unreachable with unknown configuration, ignoring its local
	 * state, then stamps sync times like the other senders.
	 */
	public void clearReachabilities()
	{
		final Api.Request.Builder builder = Api.Request.newBuilder();
		final Collection<Device> devices = getDevices();
		final com.veldanex.protocol.Device.DeviceRequest.Builder deviceRequest = com.veldanex.protocol.Device.DeviceRequest.newBuilder().setUpdateDeviceStatus(
				makeUpdateDeviceStatusRequest(
					devices,
					Model.BroadcastType.BroadcastTypePartialUpdate,
					true
		));
		builder.setDevice(deviceRequest);

		SocketManager.getInstance().sendRequest(
				builder,
				new PendingRequest.Callback()
				{
					@Override
					public void onSuccess(Api.Response response)
					{
						L.i("Reachability response: %s", response);
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}

					@Override
					public void onFailure(BunnyException ex)
					{
						L.e(ex, "error syncing reachability");
						final Date now = new Date();
						for (Device device: devices)
						{
							device.setLastReachabilitySync(now);
						}
					}
				},
				30
		);
	}

	/**
	 * Builds one DeviceStatusBroadcast per location, all with the given type, and appends each
	 * device's status together with its sensors' statuses. An empty collection yields a request
	 * with no broadcasts.
	 */
	private com.veldanex.protocol.Device.UpdateDeviceStatusRequest.Builder makeUpdateDeviceStatusRequest(
			Collection<Device> devices,
			Model.BroadcastType broadcastType,
			boolean clearReachability
	)
	{
		// One broadcast per location, keyed by location ID
		LongSparseArray<Model.DeviceStatusBroadcast.Builder> broadcasts = new LongSparseArray<>();
		for (Device device : devices)
		{
			final Model.DeviceStatus.Builder deviceStatusBuilder = Model.DeviceStatus.newBuilder();

			final long deviceID = device.getID().toLong();
			final long locationID = device.getLocation().getID().toLong();

			deviceStatusBuilder.setDeviceId(deviceID);
			Model.DeviceStatusBroadcast.Builder broadcastBuilder = broadcasts.get(locationID);
			if (broadcastBuilder == null)
			{
				broadcastBuilder = Model.DeviceStatusBroadcast.newBuilder();
				broadcastBuilder.setLocationId(locationID);
				broadcastBuilder.setType(broadcastType);
				broadcasts.put(locationID, broadcastBuilder);
			}

			if (!clearReachability)
			{
				// Local UNKNOWN and UNREACHABLE both map to unreachable, and REACHABLE and
				// UPGRADING both map to reachable; any other value leaves the field unset.
				switch (device.getReachability())
				{
					case Device.REACHABILITY_UNKNOWN:
					case Device.REACHABILITY_UNREACHABLE:
						deviceStatusBuilder.setReachability(Model.Reachability.ReachabilityUnreachable);
						break;
					case Device.REACHABILITY_REACHABLE:
					case Device.REACHABILITY_UPGRADING:
						deviceStatusBuilder.setReachability(Model.Reachability.ReachabilityReachable);
						break;
				}
				switch (device.getStatus())
				{
					case Device.STATUS_UNKNOWN:
						deviceStatusBuilder.setDeviceConfigurationStatus(Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown);
						break;
					case Device.STATUS_UNCONFIGURED:
						deviceStatusBuilder.setDeviceConfigurationStatus(Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnconfigured);
						break;
					case Device.STATUS_CONFIGURED:
						deviceStatusBuilder.setDeviceConfigurationStatus(Model.DeviceConfigurationStatus.DeviceConfigurationStatusConfigured);
						break;
				}
			}
			else
			{
				deviceStatusBuilder.setReachability(Model.Reachability.ReachabilityUnreachable);
				deviceStatusBuilder.setDeviceConfigurationStatus(Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown);
			}
			deviceStatusBuilder.setCounter(device.getCounter());
			// The timestamp is in whole seconds; for example, 5123 ms becomes 5.
			deviceStatusBuilder.setTimestamp(new Date().getTime() / 1000);
			for (Sensor sensor : device.getSensors())
			{
				final Model.SensorStatus.Builder sensorStatusBuilder = Model.SensorStatus.newBuilder();

				final long sensorID = sensor.getID().toLong();

				sensorStatusBuilder.setSensorId(sensorID);
				sensorStatusBuilder.setOffset(sensor.getOffset());
				sensorStatusBuilder.setCounter(sensor.getCounter().intValue());
				sensorStatusBuilder.setRelayState(sensor.getPowerLevel().getNumber());
				sensorStatusBuilder.setInstant(sensor.getWattage());
				// A sensor with no outlet state is sent as 0.
				sensorStatusBuilder.setOutletState(sensor.getOutletState() != null ? sensor.getOutletState().getNumber() : 0);
				sensorStatusBuilder.setVoltage(sensor.getVoltage());

				deviceStatusBuilder.putSensors(sensorID, sensorStatusBuilder.build());
			}
			broadcastBuilder.addDevices(deviceStatusBuilder.build());
		}
		final com.veldanex.protocol.Device.UpdateDeviceStatusRequest.Builder requestBuilder = com.veldanex.protocol.Device.UpdateDeviceStatusRequest.newBuilder();
		// LongSparseArray iterates in ascending key order, so the broadcasts are added sorted by
		// location ID.
		for (int ii = 0, size = broadcasts.size(); ii < size; ++ii)
		{
			requestBuilder.addDeviceStatus(broadcasts.get(broadcasts.keyAt(ii)));
		}
		return requestBuilder;
	}

	/**
	 * Both foreground and background transitions trigger a full sync.
	 */
	public void applicationStateChanged(boolean foreground)
	{
		syncReachabilities();
	}

	/**
	 * Relays a control broadcast to a local device over Bluetooth without decrypting it. The nonce
	 * is rebuilt from the broadcast's counter and local IDs in the same layout that
	 * changeTargetToState uses, and command plus tag are rejoined in that order to restore the
	 * ciphertext it split.
	 */
	public void processControlRequest(Model.ControlBroadcast controlBroadcast) throws BunnyException
	{
		final int counter = controlBroadcast.getCounter();
		final int requesterLocalID = controlBroadcast.getRequesterLocalId();
		final int targetLocalID = controlBroadcast.getTargetLocalId();

		byte[] nonce = new byte[Sodium.crypto_aead_chacha20poly1305_npubbytes()];
		nonce[0] = (byte)0x00;
		// Example: counter 0x012345 gives bytes 1 to 3 of 0x01, 0x23, 0x45, big-endian and only
		// the low 24 bits. Local IDs are stored low byte first, so target 0x0102 gives byte 4 =
		// 0x02 and byte 5 = 0x01.
		nonce[1] = (byte)((counter & 0xff0000) >> 16);
		nonce[2] = (byte)((counter & 0x00ff00) >> 8);
		nonce[3] = (byte)((counter & 0x0000ff));
		nonce[4] = (byte)((targetLocalID & 0xff));
		nonce[5] = (byte)((targetLocalID >> 8) & 0xff);
		nonce[6] = (byte)((requesterLocalID & 0xff));
		nonce[7] = (byte)((requesterLocalID >> 8) & 0xff);

		// The advertisement carries nonce bytes 1 to 7 and leaves out byte 0, which is always zero
		// here.
		byte[] advertisement = Arrays.copyOfRange(nonce, 1, 8);
		byte[] payload = controlBroadcast.getCommand().concat(controlBroadcast.getTag()).toByteArray();
		BluetoothDeviceManager.getInstance().sendStateCommand(
				targetLocalID,
				controlBroadcast.getState(),
				controlBroadcast.getOffset(),
				payload,
				advertisement
		);
	}

	/**
	 * Encrypts a one-byte relay command for the target, advertises it over Bluetooth first, and
	 * then mirrors it to the server as a control request. If the target has no command key, it
	 * logs and returns before taking a counter or sending anything.
	 */
	public void changeTargetToState(Context context, Target target, Model.RelayState powerLevel, int offset) throws BunnyException
	{
		// Offset in the high nibble, relay state in the low nibble
		byte powerLevelState = (byte)(powerLevel.getNumber() & 0xf);
		byte index = (byte)(offset & 0xf);
		// Example: offset 2 and a relay state numbered 1 give 0x20 | 0x01 = 0x21; only the low
		// four bits of each are kept.
		int command = ((index << 4) & 0xf0) | powerLevelState;

		final Key key = target.getCommandKey();
		if (key == null)
		{
			L.e("Missing command key on target %s", target.getID().toString());
			return;
		}

		final Location location = target.getLocation();
		final int requesterLocalID = location.getClientLocalID();
		// Each call consumes a counter for the requesting client, so every command from that
		// client is built with a new counter value in its nonce.
		final int counter = DeviceManager.nextCommandCounter(context, requesterLocalID);
		final int targetLocalID = target.getLocalID();

		L.i("Advertising command %s with counter %02X", command, counter);
		byte[] nonce = new byte[Sodium.crypto_aead_chacha20poly1305_npubbytes()];
		nonce[0] = (byte)0x00;
		nonce[1] = (byte)((counter & 0xff0000) >> 16);
		nonce[2] = (byte)((counter & 0x00ff00) >> 8);
		nonce[3] = (byte)((counter & 0x0000ff));
		nonce[4] = (byte)((targetLocalID & 0xff));
		nonce[5] = (byte)((targetLocalID >> 8) & 0xff);
		nonce[6] = (byte)((requesterLocalID & 0xff));
		nonce[7] = (byte)((requesterLocalID >> 8) & 0xff);

		byte[] advertisement = Arrays.copyOfRange(nonce, 1, 8);
		byte[] payload = AEAD.encrypt(new byte[]{(byte) command}, key.getValue(), nonce);

		BluetoothDeviceManager.getInstance().sendStateCommand(
				targetLocalID,
				powerLevel.getNumber(),
				offset,
				payload,
				advertisement
		);

		final Control.ControlRequest.Builder controlRequestBuilder = Control.ControlRequest.newBuilder();

		controlRequestBuilder.setRequesterLocalId(requesterLocalID);
		controlRequestBuilder.setTargetLocalId(targetLocalID);
		controlRequestBuilder.setTargetId(target.getID().toLong());
		controlRequestBuilder.setTargetEntityType(target.getEntityType());
		controlRequestBuilder.setCounter(counter);
		controlRequestBuilder.setLocationId(location.getID().toLong());
		controlRequestBuilder.setOffset(offset);
		controlRequestBuilder.setState(powerLevel.getNumber());

		// Split the ciphertext and the authentication tag
		controlRequestBuilder.setCommand(ByteString.copyFrom(payload, 0, payload.length - Sodium.crypto_aead_chacha20poly1305_abytes()));
		// The last crypto_aead_chacha20poly1305_abytes() bytes become the tag and the rest become
		// the command; processControlRequest concatenates them back in that order.
		controlRequestBuilder.setTag(ByteString.copyFrom(payload, payload.length - Sodium.crypto_aead_chacha20poly1305_abytes(), Sodium.crypto_aead_chacha20poly1305_abytes()));

		final Api.Request.Builder apiRequestBuilder = Api.Request.newBuilder();
		apiRequestBuilder.addControl(controlRequestBuilder);

		SocketManager.getInstance().sendRequest(
				apiRequestBuilder,
				new PendingRequest.Callback()
				{
					@Override
					public void onSuccess(Api.Response response)
					{
						L.i("Sent control request to server: %s", response);
					}

					@Override
					public void onFailure(BunnyException ex)
					{
						L.e(ex, "Failed to send control request to server");
					}
				},
				5
		);
	}

	@Override
	public void onLogin(AccountManager manager, com.veldanex.bunny.model.Model.TokenAccount account)
	{

	}

	@Override
	public void onAccountUpdate(AccountManager manager, com.veldanex.bunny.model.Model.TokenAccount account)
	{

	}

	@Override
	public void onLoginFailure(AccountManager manager, int stage, BunnyException ex)
	{

	}

	@Override
	public void onBeginLogin(AccountManager manager, int type)
	{

	}

	/**
	 * Drops every active and deleted device from the registry under the write lock.
	 */
	@Override
	public void onLogout(AccountManager manager)
	{
		_lock.writeLock().lock();
		mDevicesByID.clear();
		mDevicesByMAC.clear();
		mDeletedDevicesByMAC.clear();
		_lock.writeLock().unlock();
	}

	/**
	 * Listeners are notified before the server, and only when fields has the STATUS or
	 * LOCAL_REACHABILITY bit is a partial status for this one device sent.
	 */
	@Override
	public void onDeviceUpdated(Device device, int fields)
	{
		for (Listener listener : getListeners())
		{
			listener.deviceUpdated(this, device, fields);
		}

		if (Device.hasAnyFields(fields, Device.DEVICE_FIELDS_STATUS | Device.DEVICE_FIELDS_LOCAL_REACHABILITY))
		{
			noteReachability(device);
		}
	}

	/**
	 * Sensor changes are forwarded only to listeners; no status is sent to the server.
	 */
	@Override
	public void onSensorUpdated(Device device, Sensor sensor)
	{
		for (Listener listener : getListeners())
		{
			listener.sensorUpdated(this, sensor);
		}
	}

	@Override
	public void onUpdated(LocalDeviceManager manager, LocalDevice device, int fields)
	{

	}

	/**
	 * Looks up the MAC among active devices first, then among deleted ones. The local device is
	 * attached either way, but listeners and the server hear of changes only for an active device.
	 * A zero field mask from addLocalDevice means nothing changed.
	 */
	@Override
	public void onDiscovered(LocalDeviceManager manager, LocalDevice localDevice)
	{
		L.d("DeviceManager.onDiscovered %s", localDevice.toString());
		_lock.readLock().lock();

		boolean isDeleted = false;
		Device existing = mDevicesByMAC.get(localDevice.getMAC());
		if (existing == null)
		{
			existing = mDeletedDevicesByMAC.get(localDevice.getMAC());
			isDeleted = true;
		}

		_lock.readLock().unlock();

		if (existing == null)
		{
			L.d("No device with mac %s", localDevice.getMAC().toString());
			return;
		}

		L.i("DeviceManager.onDiscovered existing: %s", existing.getID().toString());
		int fields = existing.addLocalDevice(localDevice);

		if (fields != 0 && !isDeleted)
		{
			onDeviceUpdated(existing, fields);
		}
	}

	/**
	 * Detaches the local device from its active or deleted owner and notifies listeners directly
	 * when fields changed. It always sends a partial status for that device, even when nothing
	 * changed or the device is deleted.
	 */
	@Override
	public void onExpired(LocalDeviceManager manager, LocalDevice localDevice)
	{
		_lock.readLock().lock();

		Device existing = mDevicesByMAC.get(localDevice.getMAC());
		if (existing == null)
		{
			existing = mDeletedDevicesByMAC.get(localDevice.getMAC());
		}

		_lock.readLock().unlock();

		if (existing == null) return;

		int fields = existing.removeLocalDevice(localDevice);
		if (fields != 0)
		{
			for (Listener listener : getListeners())
			{
				listener.deviceUpdated(this, existing, fields);
			}
		}

		noteReachability(existing);
	}

	@Override
	public void onDisconnected(LocalDeviceManager manager, LocalDevice localDevice)
	{

	}

	/**
	 * Only active devices are touched; a connection to a MAC that is unregistered or only deleted
	 * is ignored, and no status is sent to the server here.
	 */
	@Override
	public void onConnected(LocalDeviceManager manager, LocalDevice localDevice)
	{
		_lock.readLock().lock();
		Device existing = mDevicesByMAC.get(localDevice.getMAC());
		_lock.readLock().unlock();

		if (existing == null)
		{
			L.v("Connected to device we don't own yet, maybe");
			return;
		}

		int fields = existing.touchLocalDevice(localDevice);
		if (fields != 0)
		{
			for (Listener listener : getListeners())
			{
				listener.deviceUpdated(this, existing, fields);
			}
		}
	}

	@Override
	public void onTapped(LocalDeviceManager manager, LocalDevice localDevice)
	{

	}

	@Override
	public void onSocketChangeState(SocketManager manager, int state)
	{
		// Only the disconnected state resets remote reachability to unknown.
		if (state == SocketManager.SOCKET_STATE_DISCONNECTED)
		{
			resetReachabilities();
		}
	}

	/**
	 * Forwards the raw advertisement bytes observed for a device, with a timestamp split into
	 * seconds and nanoseconds.
	 */
	public void sendObservationRequest(Device device, byte[] advertisementData)
	{
		final Observation.ObservationRequest.Builder requestBuilder = Observation.ObservationRequest.newBuilder();
		requestBuilder.setDeviceId(device.getID().toLong());
		requestBuilder.setPayload(ByteString.copyFrom(advertisementData));

		Date now = new Date();
		// Example: 5123 ms gives unix 5 and nano 123 * 1000000 = 123000000.
		requestBuilder.setTimestamp(Common.Timestamp.newBuilder()
				.setUnix(now.getTime() / 1000)
				.setNano((int)(now.getTime() % 1000) * 1000000)
				.build()
		);

		final Api.Request.Builder apiRequestBuilder = Api.Request.newBuilder();
		apiRequestBuilder.addObservations(requestBuilder);

		// In the connected socket state the socket is used; in any other state the request goes
		// through the API with the current account.
		if (SocketManager.getInstance().getSocketState() == SocketManager.SOCKET_STATE_CONNECTED)
		{
			SocketManager.getInstance().sendRequest(
					apiRequestBuilder,
					new PendingRequest.Callback()
					{
						@Override
						public void onSuccess(Api.Response response)
						{
							L.v("observation response: %s", response);
						}

						@Override
						public void onFailure(BunnyException ex)
						{
							L.e(ex, "error sending observation");
						}
					},
					15000
			);
		}
		else
		{
			API.getInstance().request(
					mAccountManager.getAccount(),
					apiRequestBuilder,
					new API.Callback()
					{
						@Override
						public void onSuccess(Api.Response response)
						{
							L.v("observation response: %s", response);
						}

						@Override
						public void onFailure(BunnyException ex)
						{
							L.e(ex, "error sending observation");
						}

						@Override
						public void onCancellation()
						{

						}
					}
			);
		}
	}
}
