/*
 * A device task that drives the WiFi setup of one device over a local connection and reports
 * progress to the React bridge. Once connected it subscribes for events, then asks a background
 * HandlerThread to read the firmware WiFi state, start a network scan and send a 3 s keepalive
 * ping. Network observations and state responses arrive through onEvent and are merged into
 * mNetworks and mConfigState under the inherited _lock, and each real change triggers
 * mTaskManager.onTaskUpdated. sendMessage takes the user's choice, stores or clears the password
 * in SharedPreferences and queues a set-config request; toJSON exposes the networks, the last
 * state and the current step.
 */
package com.veldanex.bunny.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.utility.Ascii;
import com.veldanex.bunny.utility.Hex;
import com.veldanex.bunny.utility.JSONSerializer;
import com.veldanex.bunny.utility.UTF8;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every request to the device is posted to mConfigure's looper, so the requests go out one at a
 * time in the order they were queued, while the callbacks from LocalDevice and the bridge update
 * the shared fields under _lock.
 */
public class ConfigureWiFi extends DeviceTask implements LocalDevice.Listener, LocalDevice.EventListener {
	// WiFi connection states
	public static final int WIFI_CONNECTION_STATE_UNKNOWN = 0;
	public static final int WIFI_CONNECTION_STATE_UNCONFIGURED = 1;
	public static final int WIFI_CONNECTION_STATE_DISCONNECTED = 2;
	public static final int WIFI_CONNECTION_STATE_SCANNING = 3;
	public static final int WIFI_CONNECTION_STATE_SSID_UNAVAILABLE = 4;
	public static final int WIFI_CONNECTION_STATE_CONNECTING = 5;
	public static final int WIFI_CONNECTION_STATE_OBTAINING_IP = 6;
	public static final int WIFI_CONNECTION_STATE_CONNECTED = 7;
	public static final int WIFI_CONNECTION_STATE_ERRORED = 8;

	// Currant connection states
	public static final int CURRANT_CONNECTION_STATE_UNKNOWN = 0;
	public static final int CURRANT_CONNECTION_STATE_DISCONNECTED = 1;
	public static final int CURRANT_CONNECTION_STATE_CONNECTING = 2;
	public static final int CURRANT_CONNECTION_STATE_CONNECTED = 3;
	public static final int CURRANT_CONNECTION_STATE_CONNECTION_LOST = 4;
	public static final int CURRANT_CONNECTION_STATE_ERRORED = 5;
	public static final int CURRANT_CONNECTION_STATE_SECURING = 6;
	public static final int CURRANT_CONNECTION_STATE_AUTHENTICATING = 7;

	// WiFi authentication modes
	public static final int WIFI_AUTHENTICATION_MODE_OPEN = 0;
	/**
	 * In sendMessage, OPEN is the default mode and the only mode that may be sent without a
	 * password; any other mode with no password is rejected before configureWiFi is called.
	 */
	public static final int WIFI_AUTHENTICATION_MODE_WEP = 1;
	public static final int WIFI_AUTHENTICATION_MODE_WPA_PSK = 2;
	public static final int WIFI_AUTHENTICATION_MODE_WPA2_PSK = 3;
	public static final int WIFI_AUTHENTICATION_MODE_WPA_WPA2_PSK = 4;


	// Configuration step
	public static final int WIFI_CONFIG_STEP_NONE = 0;
	/**
	 * The constructors set NONE, start sets CONNECTING, readState sets QUERYING_STATE, startScan
	 * and a completed state read set CONNECTED, and failTask sets ERRORED; toJSON reports the
	 * value as "wifiConfigStep".
	 */
	public static final int WIFI_CONFIG_STEP_CONNECTING = 1;
	public static final int WIFI_CONFIG_STEP_QUERYING_STATE = 2;
	public static final int WIFI_CONFIG_STEP_CONNECTED = 3;
	public static final int WIFI_CONFIG_STEP_ERRORED = 4;

	/**
	 * One scanned network, built from a network observation event and stored in mNetworks under
	 * hexSSID. storedPassword is not part of the TLV; onEvent fills it from SharedPreferences when
	 * the network is first seen.
	 */
	private class Network {
		byte[] ssid;
		String hexSSID;
		int channel;
		int rssi;
		int authMode;
		byte[] storedPassword;

		Network(TLVList tlv) throws BunnyException {
			// Each element must carry at least one byte, whatever its type, and element types not
			// listed below are skipped.
			for (TLVElement element: tlv) {
				if (element.value.length == 0)
					throw new BunnyException(1001, "too short");

				switch (element.type) {
					case TLV.WIFI_NETWORK_TLV_SSID: // SSID
						ssid = element.value;
						// The SSID is kept as raw bytes, because it need not be valid text, and
						// the hex form is the key used in mNetworks, in SharedPreferences and by
						// sendMessage.
						hexSSID = Hex.encode(ssid);
						break;
					case TLV.WIFI_NETWORK_TLV_CHANNEL: // channel
						// Only the first byte is read, and Java bytes are signed, so a value byte
						// of 0xC4 is stored as -60; this applies to channel, rssi and authMode
						// alike.
						channel = element.value[0];
						break;
					case TLV.WIFI_NETWORK_TLV_RSSI: // RSSI
						rssi = element.value[0];
						break;
					case TLV.WIFI_NETWORK_TLV_AUTHENTICATION_MODE: // authentication mode
						authMode = element.value[0];
						break;
				}
			}
		}

		/**
		 * Updates the properties of this network (except the SSID) to match those of the provided network.
		 * Returns true if the network was actually changed.
		 *
		 * @param network: the network to update to
		 * @return returns true if something in the network was changed
		 */
		boolean update(Network network) {
			// ssid, hexSSID and storedPassword are left as they are, so a password loaded for this
			// entry is kept when later observations of the same SSID arrive.
			boolean changed = false;
			if (rssi != network.rssi) {
				rssi = network.rssi;
				changed = true;
			}
			if (channel != network.channel) {
				channel = network.channel;
				changed = true;
			}
			if (authMode != network.authMode) {
				authMode = network.authMode;
				changed = true;
			}
			return changed;
		}

		WritableMap toJSON() {
			// "name" is the SSID decoded as UTF-8 for display, while "ssid" is the hex key that
			// the UI must send back to sendMessage to select this network.
			WritableMap json = new WritableNativeMap();

			try {
				// UTF-8 is a charset every Java platform must support, so the ignored exception
				// does not occur in practice; malformed bytes are replaced rather than thrown.
				json.putString("name",new String(ssid, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore this
			}
			json.putString("ssid", hexSSID);
			json.putInt("authMode", authMode);
			json.putInt("channel", channel);
			json.putInt("rssi", rssi);
			// Only the length of a stored password leaves the task, never its bytes; 0 means
			// nothing is stored.
			if (storedPassword != null)
				json.putInt("storedPasswordLength", storedPassword.length);
			else
				json.putInt("storedPasswordLength", 0);

			return json;
		}
	}

	/**
	 * A snapshot of the device's WiFi and Currant connection state, parsed from the nested TLV of
	 * a firmware state response. Fields stay null or 0 when their element is absent.
	 */
	private class ConfigState {
		byte[] ssid;
		String hexSSID;
		String[] dns;
		String ip;
		String gateway;

		int wifiConnectionState;
		String error;
		int errorCode;

		int currantConnectionState;
		String currantError;
		int currantErrorCode;

		ConfigState(TLVList tlv) throws BunnyException {
			// DNS servers may appear as several elements of the same type; they are collected in
			// the order received.
			ArrayList<String> dnsArr = new ArrayList<String>();
			for (TLVElement element: tlv) {
				String hex = Hex.encode(element.value);
				L.d("readWifiState: %d -> %s ", element.type, hex);

				// The empty-value check runs before the type switch, so an empty element of any
				// type rejects the whole state.
				if (element.value.length == 0)
					throw new BunnyException(1001, "too short");

				switch (element.type) {
					case TLV.WIFI_CONFIG_STATE_TLV_SSID: // current network SSID
						ssid = element.value;
						hexSSID = hex;
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_STATE: // WiFi connection state
						// Each state and error code must be exactly one byte, unlike Network,
						// which reads the first byte of a longer value.
						if (element.value.length != 1)
							throw new BunnyException(1001, "invalid length for WiFi connection state");

						wifiConnectionState = element.value[0];
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_CODE: // WiFi connection error code
						if (element.value.length != 1)
							throw new BunnyException(1001, "invalid length for WiFi connection error code");

						errorCode = element.value[0];
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_WIFI_CONNECTION_ERROR_MESSAGE: // WiFi connection error
						error = UTF8.convert(element.value);
						break;

					case TLV.WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_STATE: // Currant connection state
						if (element.value.length != 1)
							throw new BunnyException(1001, "invalid length for Currant connection state");

						currantConnectionState = element.value[0];
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_CODE: // Currant connection error code
						if (element.value.length != 1)
							throw new BunnyException(1001, "invalid length for Currant connection error code");

						currantErrorCode = element.value[0];
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_CURRANT_CONNECTION_ERROR_MESSAGE: // Currant connection error
						currantError = UTF8.convert(element.value);
						break;

					case TLV.WIFI_CONFIG_STATE_TLV_IP_ADDRESS: // IP address
						// The IP, gateway and DNS values are raw address bytes turned into text.
						ip = getIP(element.value);
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_GATEWAY: // gateway
						gateway = getIP(element.value);
						break;
					case TLV.WIFI_CONFIG_STATE_TLV_DNS: // DNS server
						dnsArr.add(getIP(element.value));
						break;
				}
			}

			// An empty array, not null, when no DNS element was present, so toJSON can read
			// dns.length safely.
			dns = new String[dnsArr.size()];
			dnsArr.toArray(dns);
		}

		String getIP(byte[] bytes) throws BunnyException {
			try {
				return InetAddress.getByAddress(bytes).getHostAddress();
			} catch (UnknownHostException e) {
				throw new BunnyException(1001, "invalid length for IP");
			}
		}

		/**
		 * Decides whether an incoming state is worth a UI update. It compares the SSID, both
		 * connection states, the IP and the gateway; the error codes, error messages and DNS list
		 * are not compared, so a change only there is not stored by onEvent.
		 */
		boolean isDifferentFrom(ConfigState cs) {
			if (cs == null)
				return true;

			// A null SSID here matches a null or zero-length SSID in cs; a non-null one needs cs
			// to hold the same bytes.
			if (ssid == null) {
				if (cs.ssid != null && cs.ssid.length > 0)
					return true;
			} else if (cs.ssid == null || ssid.length != cs.ssid.length || !Arrays.equals(ssid, cs.ssid))
				return true;

			if (wifiConnectionState != cs.wifiConnectionState)
				return true;

			if (currantConnectionState != cs.currantConnectionState)
				return true;

			// Addresses are compared ignoring case, since IPv6 text may use upper- or lower-case
			// hex digits.
			if ((ip == null && cs.ip != null) || (ip != null && cs.ip == null) || (ip != null && !ip.equalsIgnoreCase(cs.ip)))
				return true;

			if ((gateway == null && cs.gateway != null) || (gateway != null && cs.gateway == null) || (gateway != null && !gateway.equalsIgnoreCase(cs.gateway)))
				return true;

			return false;
		}
	}

	/**
	 * Networks seen during this task, keyed by hex SSID. onEvent writes it, sendMessage and toJSON
	 * read it, each under _lock, and start does not clear it.
	 */
	private Map<String, Network> mNetworks = new HashMap<>();

	/**
	 * Null until the first state is read; start resets it, and toJSON then reports "config" as
	 * null.
	 */
	private ConfigState mConfigState = null;
	/**
	 * Set in onConnect and used by configureWiFi, ping, cancel, failTask and finishTask to reach
	 * the current connection.
	 */
	private LocalDevice mLocalDeviceConn = null;

	protected int mStep;

	/**
	 * The pending SSID and password, cached by configureWiFi and cleared only when the set-config
	 * succeeds; after a reconnect, requestWiFiState sends them again.
	 */
	private byte[] mRequestedSSID = null;
	private byte[] mRequestedPassword = null;

	/**
	 * Bundles the four arguments of requestSetConfig so they fit in a single Message.obj.
	 */
	private class ConfigureRequest {
		LocalDevice localDevice;
		TLVList tlv;
		Key setupKey;
		Callback callback;
	}

	private class ConfigureThread extends HandlerThread {
		final int CONFIGURE_STOP = 0;
		final int CONFIGURE_PING = 1;
		final int CONFIGURE_START_SCAN = 2;
		final int CONFIGURE_READ_STATE = 3;
		final int CONFIGURE_SET_STATE = 4;
		final int CONFIGURE_SET_CONFIG = 5;

		/**
		 * Assigned only in onLooperPrepared on the new thread; the queueing methods below
		 * dereference it, so they depend on the looper being ready.
		 */
		Handler mHandler;

		public ConfigureThread() {
			super("com.veldanex.bunny.task.wifi");
		}

		@Override
		protected void onLooperPrepared() {
			// Bound to this thread's looper, so every request method called from handleMessage
			// runs on the worker thread.
			mHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
						case CONFIGURE_PING: {
							handlePing((LocalDevice)msg.obj);
							break;
						}
						case CONFIGURE_START_SCAN: {
							requestStartScan((LocalDevice)msg.obj);
							break;
						}
						case CONFIGURE_READ_STATE: {
							requestWiFiState((LocalDevice) msg.obj);
							break;
						}
						case CONFIGURE_SET_CONFIG: {
							ConfigureRequest req = (ConfigureRequest)msg.obj;
							requestSetConfig(req.localDevice, req.tlv, req.setupKey, req.callback);
							break;
						}
					}
				}
			};
		}

		void handlePing(LocalDevice localDevice) {
			ping(localDevice);
		}

		void queuePing(LocalDevice localDevice) {
			// ping posts this again while the connection is up, giving a keepalive every 3000 ms
			// until cancelPing or a disconnect.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(CONFIGURE_PING, localDevice), 3000);
		}

		void cancelPing() {
			// Removes every pending ping, which stops the keepalive loop and keeps a newly queued
			// ping from running beside an older one.
			mHandler.removeMessages(CONFIGURE_PING);
		}

		void readState(LocalDevice localDevice) {
			// Pings are paused while the state is read; requestWiFiState later restarts them
			// through startScan.
			cancelPing();
			mHandler.sendMessage(mHandler.obtainMessage(CONFIGURE_READ_STATE, localDevice));
			setStep(WIFI_CONFIG_STEP_QUERYING_STATE);
		}

		void startScan(LocalDevice localDevice) {
			cancelPing();
			mHandler.sendMessage(mHandler.obtainMessage(CONFIGURE_START_SCAN, localDevice));
			// The ping queued here is replaced with a fresh 3 s delay once the scan request
			// succeeds.
			setStep(WIFI_CONFIG_STEP_CONNECTED);
			queuePing(localDevice);
		}

		/**
		 * Pings are paused while the request is queued and then rescheduled; requestSetConfig
		 * reschedules them again on success.
		 */
		void saveConfig(LocalDevice localDevice, TLVList tlv, Key setupKey, Callback callback) {
			ConfigureRequest req = new ConfigureRequest();
			req.localDevice = localDevice;
			req.tlv = tlv;
			req.setupKey = setupKey;
			req.callback = callback;

			cancelPing();
			mHandler.sendMessage(mHandler.obtainMessage(CONFIGURE_SET_CONFIG, req));
			queuePing(localDevice);
		}
	}

	/**
	 * One worker thread per task instance, started by both constructors.
	 */
	ConfigureThread mConfigure;

	protected ConfigureWiFi(TaskManager tm, Cursor c) throws BunnyException {
		super(tm, c);

		mConfigure = new ConfigureThread();
		mConfigure.start();

		mStep = WIFI_CONFIG_STEP_NONE;
	}


	public ConfigureWiFi(TaskManager tm, Device device) {
		super(tm, TASK_TYPE_CONFIGURE_WIFI, device);

		mConfigure = new ConfigureThread();
		mConfigure.start();

		mStep = WIFI_CONFIG_STEP_NONE;
	}

	public String toString() {
		return String.format("Task %d: ConfigureWiFi on %s", mID, getEntityId());
	}

	@Override
	public long getTimeout() {
		// Called by the task framework to limit how long this task may run.
		return 6 * 1000; // 6000 second timeout: the task ends only by cancel, failure or timeout
	}

	@Override
	public long getRetryPause() {
		// Zero pauses before retrying or rerunning this task.
		return 0;
	}

	@Override
	public long getRerunPause() {
		return 0;
	}

	/*
	 * Returns the task type
	 */
	@Override
	public int getType() {
		return TASK_TYPE_CONFIGURE_WIFI;
	}

	/**
	 * Returns the priority of this task relative to others.
	 */
	public int getPriority() {
		return TASK_PRIORITY_INTERACTIVE;
	}

	@Override
	public boolean hasSameTargetAs(Task task) {
		// Never reports the same target, so matching for this task type is done in mergeTask.
		return false;
	}

	@Override
	public boolean mergeTask(Task task) {
		if (task.getType() != TASK_TYPE_CONFIGURE_WIFI)
			return false;

		int status = getStatus();
		if (status == TASK_STATUS_SUCCEEDED || status == TASK_STATUS_FAILED || isCancelled())
			return false;

		// The type check above makes this cast safe.
		ConfigureWiFi newTask = (ConfigureWiFi)task;

		L.v("Checking to merge task %d to %d; %s %s", mID, task.mID, newTask.mDeviceID.toString(), mDeviceID.toString());

		// Merge if the device IDs are the same
		if (newTask.mDeviceID.equalsID(mDeviceID)) {
			L.v("Merging!");
			return true;
		}

		return false;
	}

	@Override
	public boolean isPermanent() {
		return false;
	}

	@Override
	public boolean isValidLocalDevice(LocalDevice localDevice) {
		Device device = getDevice();

		if (device == null) {
			L.w("Task %s isValidLocalDevice failed due to missing device", this.toString());
			return false;
		}

		// ensure the local device matches the device for this task
		return (localDevice == device.getCommDevice());
	}

	@Override
	public boolean start() {
		// The reset only happens when super.start reports that a run is needed; a state left from
		// an earlier run would otherwise be reported before the new read.
		boolean needsRun = super.start();

		if (needsRun) {
			_lock.writeLock().lock();
			mConfigState = null;
			_lock.writeLock().unlock();
			setStep(WIFI_CONFIG_STEP_CONNECTING);
		}

		return needsRun;
	}

	@Override
	protected boolean onConnect(LocalDevice localDevice) {
		if (!super.onConnect(localDevice))
			return false;

		if (isCancelled())
			return false;

		localDevice.subscribe(this);
		localDevice.subscribeEvent(this);

		mLocalDeviceConn = localDevice;

		// Queued on the worker, so onConnect returns before the read is sent.
		mConfigure.readState(localDevice);

		return true;
	}

	/**
	 * Attempts to reconnect after a failed connection while the task is still active.
	 * @param device        LocalDevice that failed to connect
	 */
	@Override
	public void onFailedToConnect(LocalDevice device, Throwable connectFailure) {
		L.e(connectFailure, "ConfigureWifi.localDevice failedToConnect");
		// Only retry if the task is still active
		if (isActive()) {
			L.i("ConfigureWiFi.localDevice queuing reconnect: %s", device);
			device.connect();
		}
	}

	@Override
	public void onConnected(LocalDevice device) {
		// the only way this will occur here is if the connection was dropped and reconnected
		// during the scanning network phase
		L.i("ConfigureWiFi.localDevice localDeviceConnected; must be reconnect");

		// so let's get this back rolling!
		mConfigure.readState(device);
	}

	/**
	 * Stops the keepalive first, so no ping remains queued for a connection that is being closed.
	 */
	private void disconnect(LocalDevice conn) {
		mConfigure.cancelPing();
		conn.disconnect();
	}

	@Override
	public void onDisconnected(LocalDevice device, Throwable disconnectException) {
		L.e(disconnectException,"ConfigureWifi.localDevice disconnected");

		// Only retry if the task is still active
		if (isActive()) {
			L.i("ConfigureWiFi.localDevice queuing reconnect: %s", device);
			device.connect();
		}
	}

	@Override
	public void onEvent(LocalDevice conn, TLVList events) {
		boolean update = false;
		for (TLVElement element : events) {
			// firmware state response
			if (element.type == (TLV.COMMAND_SERVICE_RESPONSE_FLAG | TLV.COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_STATE)) {
				try {
					// The TLVs are parsed before the lock is taken, so a parse exception never
					// leaves the write lock held.
					TLVList tlv = new TLVList(element.value);
					ConfigState cs = new ConfigState(tlv);
					_lock.writeLock().lock();
					// Unlike readWifiConfigState, a state is stored only if isDifferentFrom
					// reports a change, which limits the number of UI updates.
					if (mConfigState == null || mConfigState.isDifferentFrom(cs)) {
						mConfigState = cs;
						update = true;
					}
					_lock.writeLock().unlock();
				} catch (IOException e) {
					L.e(e, "error parsing wifi firmware state");
					disconnect(conn);
				} catch (BunnyException e) {
					L.e(e, "error reading wifi firmware state");
					disconnect(conn);
				}
			} else if (element.type == TLV.COMMAND_SERVICE_TLV_WIFI_NETWORK_OBSERVATION) { // network observation
				try {
					TLVList tlv = new TLVList(element.value);
					Network network = new Network(tlv);
					_lock.writeLock().lock();
					// Networks are matched by hex SSID, so a second observation of the same SSID
					// updates the entry in place.
					Network existing = mNetworks.get(network.hexSSID);
					if (existing == null) {
						mNetworks.put(network.hexSSID, network);

						// Update stored password
						network.storedPassword = Ascii.convert(mTaskManager.mContext.getSharedPreferences("wifi.networks", Context.MODE_PRIVATE).getString(network.hexSSID, null));

						// new network!
						update = true;
					} else if (existing.update(network)) {
						// updated!
						update = true;
					}

					_lock.writeLock().unlock();
				} catch (BunnyException e) {
					L.e(e, "error reading network observation");
					disconnect(conn);
				} catch (IOException e) {
					L.e(e, "error parsing network observation");
					disconnect(conn);
				}
			}
		}

		if (update) {
			mTaskManager.onTaskUpdated(this);
		}
	}

	@Override
	public void onUpdate(LocalDevice localDevice, int step) {
	}

	@Override 
	public void onChangedOrientation(LocalDevice conn, Model.Device.DeviceOrientation orientation) {
	}

	@Override
	protected void cancel() {
		// The local device is disconnected only if it is connected at that moment; the listeners
		// stay subscribed here.
		super.cancel();

		Device device = getDevice();

		if (device != null) {
			// disconnect local device if we cancel half way through
			LocalDevice localDevice = mLocalDeviceConn;
			if (localDevice != null && localDevice.getState() == LocalDevice.LOCAL_DEVICE_STATE_CONNECTED) {
				L.d("Disconnecting existing local device from WiFi config task...");
				disconnect(localDevice);
			}
		}
	}

	@Override
	protected void failTask(BunnyException ce) {
		// The ping is cancelled before the task fails, and the step is set straight to ERRORED
		// without calling setStep, so no separate step update is sent.
		mConfigure.cancelPing();
		mStep = WIFI_CONFIG_STEP_ERRORED;
		super.failTask(ce);

		LocalDevice localDevice = mLocalDeviceConn;
		if (localDevice == null)
			return;

		// Both listeners are removed before the disconnect.
		localDevice.unsubscribe(this);
		localDevice.unsubscribeEvent(this);
		disconnect(localDevice);
	}

	@Override
	protected void finishTask(JSONSerializer json, Task followup) {
		// Same cleanup as failTask, with the step left unchanged.
		mConfigure.cancelPing();
		super.finishTask(json, followup);

		LocalDevice localDevice = mLocalDeviceConn;
		if (localDevice == null)
			return;

		localDevice.unsubscribe(this);
		localDevice.unsubscribeEvent(this);
		disconnect(localDevice);
	}

	@Override
	protected void tryConnectSetupDevice(Device device) {
		// nothing to do for this task
	}

	// =========================================== bridged bunny api

	protected void configureWiFi(final byte[] ssidBytes, final byte[] password, final Callback callback) {
		final TLVList tlv = new TLVList();

		tlv.add(new TLVElement(TLV.WIFI_CONFIG_TLV_SSID, ssidBytes));
		// An empty or null password is simply left out, as for an open network.
		if (password != null && password.length > 0)
			tlv.add(new TLVElement(TLV.WIFI_CONFIG_TLV_PASSWORD, password));

		Device device = getDevice();
		if (device == null) {
			failTask(new BunnyException(1001, "missing device"));
			return;
		}

		LocalDevice localDevice = mLocalDeviceConn;
		if (localDevice == null) {
			failTask(new BunnyException(1001, "missing local device"));
			return;
		}

		Key setupKey = device.getSetupKey();
		if (setupKey == null) {
			failTask(new BunnyException(1001, "missing setup key"));
			return;
		}

		// Cached before the send, so a reconnect that happens before the reply still resends this
		// configuration; only the success path below clears it.
		mRequestedSSID = ssidBytes;
		mRequestedPassword = password;

		mConfigure.cancelPing();

		TLVList outer = new TLVList();

		try {
			// WiFi config wrapper
			outer.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_WIFI_SET_CONFIG, tlv.encode()));
		} catch (IOException e) {
			failTask(new BunnyException(e, 1001, "failed encoding WiFi set config"));
			return;
		}

		mConfigure.saveConfig(localDevice, outer, setupKey, new Callback() {
			@Override
			public void onSuccess(JSONSerializer json) {

				L.i("Set WiFi config; clearing requested SSID...");
				// Clearing here stops requestWiFiState from resending a configuration the device
				// has already accepted.
				mRequestedSSID = null;
				mRequestedPassword = null;

				callback.onSuccess(json);
			}

			@Override
			public void onFailure(BunnyException exception) {
				callback.onFailure(exception);
			}
		});
	}

	@Override
	public void sendMessage(ReadableMap args, final Callback callback) {
		L.d("ConfigureWiFi got message");

		final String ssidStr;
		if (args.hasKey("ssid"))
			ssidStr = args.getString("ssid");
		else
			ssidStr = null;
		final String nameStr;
		if (args.hasKey("name"))
			nameStr = args.getString("name");
		else
			nameStr = null;
		// At least one of "ssid" and "name" must be non-empty.
		if ((ssidStr == null || ssidStr.length() == 0) && (nameStr == null || nameStr.length() == 0)) {
			L.w("Missing SSID");
			callback.onFailure(new BunnyException(1001, "missing or empty SSID"));
			return;
		}

		final String passwordStr;
		if (args.hasKey("password"))
			passwordStr = args.getString("password");
		else
			passwordStr = null;
		final boolean savePassword;
		if (args.hasKey("storePassword"))
			savePassword = args.getBoolean("storePassword");
		else
			savePassword = false;

		byte[] ssidBytes;
		byte[] password;

		Network existing = null;
		int authMode = WIFI_AUTHENTICATION_MODE_OPEN;

		if (ssidStr != null && ssidStr.length() > 0) {
			_lock.readLock().lock();
			// The key must match exactly the hex form produced by Hex.encode, because that string
			// is the map key.
			existing = mNetworks.get(ssidStr);
			_lock.readLock().unlock();

			if (existing == null) {
				L.d("unknown network!");
				callback.onFailure(new BunnyException(1001, "unknown SSID"));
				return;
			}

			ssidBytes = existing.ssid;
			password = existing.storedPassword;
			authMode = existing.authMode;
		} else {
			ssidBytes = UTF8.convert(nameStr);

			// For a network typed in by name, authMode must be one of the five modes; any other
			// value fails the callback.
			int authModeInt = args.getInt("authMode");
			switch (authModeInt) {
				case WIFI_AUTHENTICATION_MODE_OPEN:
					authMode = WIFI_AUTHENTICATION_MODE_OPEN;
					break;
				case WIFI_AUTHENTICATION_MODE_WEP:
					authMode = WIFI_AUTHENTICATION_MODE_WEP;
					break;
				case WIFI_AUTHENTICATION_MODE_WPA_PSK:
					authMode = WIFI_AUTHENTICATION_MODE_WPA_PSK;
					break;
				case WIFI_AUTHENTICATION_MODE_WPA2_PSK:
					authMode = WIFI_AUTHENTICATION_MODE_WPA2_PSK;
					break;
				case WIFI_AUTHENTICATION_MODE_WPA_WPA2_PSK:
					authMode = WIFI_AUTHENTICATION_MODE_WPA_WPA2_PSK;
					break;
				default:
					callback.onFailure(new BunnyException(1001, "unknown auth mode: %s", authModeInt));
					return;
			}
			password = null;
		}

		// A password given in the request overrides the stored one for a scanned network.
		if (passwordStr != null && passwordStr.length() > 0) {
			password = Ascii.convert(passwordStr);
		}

		// Storing is opt-in: when storePassword is false or no password is known, any saved
		// password for this SSID is removed. commit writes the change synchronously.
		if (savePassword && password != null && password.length > 0) {
			L.i("Saving password for %s", ssidBytes);
			SharedPreferences sp = mTaskManager.mContext.getSharedPreferences("wifi.networks", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(Hex.encode(ssidBytes), Ascii.convert(password));
			editor.commit();

			if (existing != null)
				existing.storedPassword = password;
		} else {
			// override existing stored password
			L.i("Clearing password for %s", ssidBytes);
			SharedPreferences sp = mTaskManager.mContext.getSharedPreferences("wifi.networks", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(Hex.encode(ssidBytes));
			editor.commit();

			if (existing != null)
				existing.storedPassword = null;
		}

		// This check comes after the preferences update, so a request rejected here has still
		// saved or cleared the stored password.
		if (authMode != WIFI_AUTHENTICATION_MODE_OPEN && (password == null || password.length == 0)) {
			L.d("network requires password!");
			callback.onFailure(new BunnyException(1001, "network requires password"));
			return;
		}

		configureWiFi(ssidBytes, password, callback);
	}

	/**
	 * Runs on the worker. It asks the device for its firmware WiFi state, stores it, and then
	 * either resends a cached configuration or starts a scan; any failure disconnects rather than
	 * failing the task.
	 */
	private void requestWiFiState(final LocalDevice localDevice) {
		Device device = getDevice();
		if (device == null) {
			failTask(new BunnyException(1001, "missing device"));
			return;
		}

		// key required
		Key setupKey = device.getSetupKey();
		if (setupKey == null) {
			failTask(new BunnyException(1001, "setup key missing"));
			return;
		}

		L.d("Getting WiFi config state...");
		TLVList tlv = new TLVList();
		// request firmware state
		tlv.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_STATE, new byte[0]));
		localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationWiFi, tlv, setupKey, 5, new LocalDevice.ResponseListener() {
			@Override
			public void onSuccess(LocalDevice localDevice, TLVList tlv) {
				// TLV that should contain the status should be nested
				TLVList statusTLV = null;
				// If several elements match, the last one wins.
				for (TLVElement element : tlv) {
					if (element.type == (TLV.COMMAND_SERVICE_RESPONSE_FLAG | TLV.COMMAND_SERVICE_TLV_WIFI_GET_FIRMWARE_STATE)) {
						try {
							statusTLV = new TLVList(element.value);
						} catch (IOException ex) {
							L.e(ex, "invalid firmware state tlv");
							disconnect(localDevice);
							return;
						}
					}
				}
				if (statusTLV == null) {
					// failed to find state
					L.e("missing WiFi config state response");
					disconnect(localDevice);
					return;
				}

				L.i("Reading WiFi config state...");
				// The return value is not used; on a parse error the device is already being
				// disconnected, but the code below still runs.
				readWifiConfigState(localDevice, statusTLV);

				if (mRequestedSSID != null) {
					L.i("Sending cached WiFi config...");
					// The scan starts only after the resent configuration is acknowledged; if the
					// resend fails, the device is disconnected instead.
					configureWiFi(mRequestedSSID, mRequestedPassword, new Callback() {
						@Override
						public void onSuccess(JSONSerializer response) {
							mConfigure.startScan(localDevice);
						}

						@Override
						public void onFailure(BunnyException exception) {
							L.e(exception, "error re-sending WiFi config");
							disconnect(localDevice);
						}
					});
				} else {
					mConfigure.startScan(localDevice);
				}

				// Set on the response thread after the scan or resend has been queued.
				setStep(WIFI_CONFIG_STEP_CONNECTED);
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Api.Response resp) {
				unexpectedAPIResponse();
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
				unexpectedMessage();
			}

			@Override
			public boolean onProgress(LocalDevice localDevice, int step, long complete, long total) {
				// Returning true once the task is cancelled.
				if (checkCancelled(localDevice))
					return true;
				return false;
			}

			@Override
			public void onFailure(LocalDevice localDevice, BunnyException exception) {
				L.e(exception, "failed getting wifi state");
				disconnect(localDevice);
			}
		});
	}

	/**
	 * Runs on the worker and asks the device to scan; the scan reply itself is not parsed, and
	 * mNetworks is filled only from observation events in onEvent.
	 */
	private void requestStartScan(final LocalDevice localDevice) {
		Device device = getDevice();
		if (device == null) {
			failTask(new BunnyException(1001, "missing device"));
			return;
		}

		// key required
		Key setupKey = device.getSetupKey();
		if (setupKey == null) {
			failTask(new BunnyException(1001, "setup key missing"));
			return;
		}

		L.d("Starting WiFi scan...");
		TLVList tlv = new TLVList();
		// start network scan
		tlv.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_WIFI_START_SCAN, new byte[0]));
		// This request allows 30 where the state and config requests allow 5.
		localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationWiFi, tlv, setupKey, 30, new LocalDevice.ResponseListener() {
			@Override
			public void onSuccess(LocalDevice localDevice, TLVList tlv) {
				if (checkCancelled(localDevice)) {
					disconnect(localDevice);
					return;
				}

				// queue up a ping, in place of the one startScan queued
				mConfigure.cancelPing();
				mConfigure.queuePing(localDevice);
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Api.Response resp) {
				unexpectedAPIResponse();
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
				unexpectedMessage();
			}

			@Override
			public boolean onProgress(LocalDevice localDevice, int step, long complete, long total) {
				if (checkCancelled(localDevice))
					return true;
				return false;
			}

			@Override
			public void onFailure(LocalDevice localDevice, BunnyException exception) {
				L.e(exception, "failed starting wifi scan");
				disconnect(localDevice);
			}
		});
	}

	/**
	 * Sends the prepared SET_CONFIG wrapper and checks the result at two levels: the outer
	 * response code, then the code inside the nested result. Only a transport failure in onFailure
	 * also disconnects; rejections at either level only reach the callback.
	 */
	private void requestSetConfig(LocalDevice localDevice, TLVList tlv, Key setupKey, final Callback callback) {
		localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationWiFi, tlv, setupKey, 5, new LocalDevice.ResponseListener() {
			@Override
			public void onSuccess(LocalDevice localDevice, TLVList tlv) {
				try {
					checkResponseCode(tlv);
				} catch (BunnyException ex) {
					L.e(ex, "failed setting wifi config");
					callback.onFailure(ex);
					return;
				}

				// TLV that should contain the status should be nested
				TLVList statusTLV = null;
				for (TLVElement element : tlv) {
					// WIFI_SET_CONFIG is the WiFi config wrapper type built in configureWiFi, so this
					// element carries the nested result of the set-config request. If several
					// match, the last one wins.
					if (element.type == (TLV.COMMAND_SERVICE_RESPONSE_FLAG | TLV.COMMAND_SERVICE_TLV_WIFI_SET_CONFIG)) {
						try {
							statusTLV = new TLVList(element.value);
						} catch (IOException ex) {
							callback.onFailure(new BunnyException(ex, 1001, "invalid set config response tlv"));
							return;
						}
					}
				}
				if (statusTLV == null) {
					// failed to find state
					callback.onFailure(new BunnyException(1001, "missing set config response tlv"));
					return;
				}

				try {
					checkResponseCode(statusTLV);
				} catch (BunnyException exception) {
					BunnyException result = exception;
					// A device error message replaces the generic exception; if several are
					// present, the last one is used.
					for (TLVElement e: statusTLV) {
						// error description
						if (e.type == TLV.COMMAND_SERVICE_TLV_WIFI_CONFIG_ERROR_MESSAGE) {
							result = new BunnyException(1001, UTF8.convert(e.value));
						}
					}
					callback.onFailure(result);
					return;
				}

				// A successful set-config restarts the keepalive, replacing the ping that
				// saveConfig queued.
				mConfigure.cancelPing();
				mConfigure.queuePing(localDevice);

				callback.onSuccess(null);
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Api.Response resp) {
				unexpectedAPIResponse();
			}

			@Override
			public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
				unexpectedLocalMessage();
			}

			@Override
			public boolean onProgress(LocalDevice localDevice, int step, long complete, long total) {
				if (checkCancelled(localDevice))
					return true;
				return false;
			}

			@Override
			public void onFailure(LocalDevice localDevice, BunnyException exception) {
				L.e(exception, "failed setting wifi config");
				callback.onFailure(exception);
				disconnect(localDevice);
			}
		});
	}

	private ConfigState readWifiConfigState(LocalDevice localDevice, TLVList tlv) {
		// Stores the parsed state unconditionally and notifies listeners, unlike onEvent, which
		// stores only a changed state.
		try {
			ConfigState cs = new ConfigState(tlv);
			_lock.writeLock().lock();
			mConfigState = cs;
			_lock.writeLock().unlock();

			// update listeners
			mTaskManager.onTaskUpdated(this);

			return cs;
		} catch (BunnyException ex) {
			L.e(ex,"error reading WiFi config state");
			// A parse error disconnects the device and returns null.
			disconnect(localDevice);
		}
		return null;
	}

	/**
	 * One keepalive step: it pings through mLocalDeviceConn only while it is connected and then
	 * queues the next step, so the loop ends by itself once the connection drops. A missing device
	 * or setup key fails the task.
	 */
	private void ping(LocalDevice localDevice) {
		Device device = getDevice();
		if (device == null) {
			failTask(new BunnyException(1001, "missing device"));
			return;
		}

		// key required
		Key setupKey = device.getSetupKey();
		if (setupKey == null) {
			failTask(new BunnyException(1001, "setup key missing"));
			return;
		}

		if (mLocalDeviceConn != null && mLocalDeviceConn.getState() == LocalDevice.LOCAL_DEVICE_STATE_CONNECTED) {
			// reping device
			L.d("Pinging...");
			mLocalDeviceConn.ping(setupKey);

			mConfigure.queuePing(localDevice);
		}
	}

	private void setStep(int step) {
		// Listeners are notified outside the lock and only on a real change; setting CONNECTED
		// twice in a row gives one update.
		_lock.writeLock().lock();
		boolean update = false;
		if (step != mStep) {
			mStep = step;
			update = true;
		}
		_lock.writeLock().unlock();
		if (update)
			mTaskManager.onTaskUpdated(this);
	}

	@Override
	public WritableMap toJSON() {
		WritableMap json = super.toJSON();

		WritableMap networks = new WritableNativeMap();
		// The read lock is held for the whole build, so networks, config and step come from a
		// single snapshot.
		_lock.readLock().lock();
		for (String hexSSID: mNetworks.keySet()) {
			Network n = mNetworks.get(hexSSID);
			networks.putMap(n.hexSSID, n.toJSON());
		}

		json.putMap("networks", networks);

		if (mConfigState != null) {
			WritableMap config = new WritableNativeMap();

			if (mConfigState.hexSSID != null) {
				config.putString("ssid", mConfigState.hexSSID);
				try {
					config.putString("name", new String(mConfigState.ssid, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// ignore this
				}
			} else {
				config.putNull("ssid");
				config.putNull("name");
			}

			config.putInt("wifiState", mConfigState.wifiConnectionState);
			config.putInt("currantState", mConfigState.currantConnectionState);
			if (mConfigState.error != null) {
				WritableMap err = new WritableNativeMap();
				err.putInt("code", mConfigState.errorCode);
				err.putString("description", mConfigState.error);
				config.putMap("wifiError", err);
			} else {
				config.putNull("wifiError");
			}
			if (mConfigState.currantError != null) {
				WritableMap err = new WritableNativeMap();
				err.putInt("code", mConfigState.currantErrorCode);
				err.putString("description", mConfigState.currantError);
				config.putMap("currantError", err);
			} else {
				config.putNull("currantError");
			}
			jsonWriteString("ip", mConfigState.ip, config);
			jsonWriteString("gateway", mConfigState.gateway, config);

			// The DNS list is written to the top-level object beside "config" and is an empty
			// array when none were reported.
			WritableArray dns = new WritableNativeArray();
			if (mConfigState.dns.length > 0) {
				for (String s : mConfigState.dns) {
					dns.pushString(s);
				}
			}
			json.putArray("dns", dns);

			json.putMap("config", config);
		} else {
			json.putNull("config");
		}
		// Written whether or not a state has been read.
		json.putInt("wifiConfigStep", mStep);

		_lock.readLock().unlock();

		return json;
	}

	/**
	 * These four annotations have no members and source retention, so they only name the int
	 * groups above in source code and are discarded when compiled.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface WifiConnectionState {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface CurrantConnectionState {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface WifiAuthenticationMode {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface WifiConfigStep {
	}
}
