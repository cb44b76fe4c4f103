/*
 * Provisions a device reached locally by its MAC address and binds it to a location through the
 * backend. After the base class claims the device, onConnect opens a tunnel. ensureLocation then
 * supplies a location ID, creating a default "Home" location when none was given. bindDevice sends
 * a setup bind request and relays any tunnel message from the reply to the device. processResponse
 * turns the resulting setup status into a Device for finishTask. Interactive mode raises the
 * priority, drops the rerun pause and, for Stringer hardware, chains a ConfigureWiFi task.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.config.LocationManager;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Setup;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.michaelflisar.lumberjack.L;

public class ProvisionDevice extends LocalDeviceTask {

	/**
	 * Emitted as wifiTaskId in toJSON only when positive; the default of zero is omitted.
	 */
	private long mWiFiTaskID;
	/**
	 * May be null from the public constructor, which makes ensureLocation create a default
	 * location. The cursor constructor rejects a null value.
	 */
	private final ID mLocationID;

	public ProvisionDevice(TaskManager tm, HardwareMAC mac, ID locationID) {
		super(tm, TASK_TYPE_PROVISION, mac);
		mLocationID = locationID;
	}

	/**
	 * Gson target for stored properties; only the interactive flag is restored.
	 */
	class Properties {
		boolean interactive;
	}

	protected ProvisionDevice(TaskManager tm, Cursor c) throws BunnyException {
		super(tm, c);
		int col = c.getColumnIndex("location_id");
		// A restored task must carry a location ID, so a null column aborts construction with code
		// 1001.
		if (c.isNull(col)) {
			throw new BunnyException(1001, "Missing locationID in result set for ProvisionDevice");
		}
		mLocationID = new ID(c.getString(col));

		col = c.getColumnIndex("properties");
		// Without a properties column, mInteractive keeps its default of false.
		if (!c.isNull(col)) {
			String propStr = c.getString(col);
			Gson g = new Gson();
			Properties props = g.fromJson(propStr, Properties.class);
			mInteractive = props.interactive;
		}
	}

	public String toString() {
		return String.format("Task %d: ProvisionDevice %s to %s", mID, getEntityId(), mLocationID);
	}

	public WritableMap toDBJSON() {
		WritableMap out = super.toDBJSON();
		// Written as "interactive", the name the Properties field reads back.
		out.putBoolean("interactive", mInteractive);
		return out;
	}

	public WritableMap toJSON() {
		WritableMap out = super.toJSON();
		if (mLocationID != null)
			out.putString("locationID", mLocationID.toString());
		if (mWiFiTaskID > 0)
			out.putDouble("wifiTaskId", mWiFiTaskID);
		return out;
	}


	public ID getLocationId() {
		return mLocationID;
	}

	/**
	 * Interactive runs rerun immediately (0); background runs wait 30.
	 */
	@Override
	public long getRerunPause() {
		return mInteractive ? 0 : 30;
	}
	private boolean mInteractive;

	public void setInteractive(boolean interactive) {
		mInteractive = interactive;
	}

	@Override
	public int getPriority() {
		return mInteractive ? TASK_PRIORITY_INTERACTIVE : TASK_PRIORITY_LOW;
	}

	/**
	 * Fails at once if the base claim fails; otherwise it returns true as soon as the tunnel is
	 * requested. After the tunnel opens, cancellation is checked before moving on to the location
	 * step.
	 */
	@Override
	protected boolean onConnect(final LocalDevice ld) {
		if (!super.onConnect(ld)) {
			L.e("Provision device task failed to claim local device");
			return false;
		}
		L.v("ProvisionDevice opening tunnel...");
		ld.openTunnel(mTaskManager.mAccountManager, new LocalDevice.Tunnel.Callback() {
			public void onSuccess(LocalDevice ld) {
				if (checkCancelled(ld)) {
					cancelledOrTimedOut();
				} else {
					ensureLocation(ld);
				}
			}

			public void onFailure(LocalDevice ld, BunnyException e) {
				L.e(e, "exception opening tunnel");
				failTask(e);
			}
		});
		return true;
	}

	/**
	 * Creates a location named "Home" with the "house" icon when no ID was given, and passes the
	 * new ID straight to bindDevice without storing it in mLocationID. A BunnyException thrown
	 * synchronously by createLocation also fails the task.
	 */
	private void ensureLocation(final LocalDevice ld) {
		if (mLocationID == null) {
			updateProgress(45, "creating default location");
			WritableMap reqProperties = new WritableNativeMap();
			reqProperties.putString("name", "Home");
			reqProperties.putString("icon", "house");
			try {
				LocationManager.getInstance().createLocation(reqProperties, new LocationManager.Callback() {
					public void onSuccess(Location location) {
						if (checkCancelled(ld)) {
							cancelledOrTimedOut();
						} else {
							bindDevice(ld, location.getID());
						}
					}

					public void onFailure(BunnyException e) {
						L.e(e, "error creating location");
						failTask(e);
					}
				});
			} catch (BunnyException e) {
				L.e(e, "error creating location");
				failTask(e);
			}
		} else {
			bindDevice(ld, mLocationID);
		}
	}

	/**
	 * Reports progress 65, then fails with code 1001 if the location ID is null. The bind request
	 * carries the location ID and the device MAC.
	 */
	private void bindDevice(LocalDevice ld, ID location_id) {
		updateProgress(65, "saving configuration");
		if (location_id == null) {
			failTask(new BunnyException(1001, "missing location ID"));
			return;
		}
		Setup.SetupBindDeviceRequest.Builder bindReq = Setup.SetupBindDeviceRequest.newBuilder();
		bindReq.setLocationId(location_id.toLong());
		Setup.SetupRequest.Builder reqProto = Setup.SetupRequest.newBuilder();
		reqProto.setBindDevice(bindReq);
		reqProto.setMacAddress(ld.getMAC().toProto());
		Api.Request.Builder builder = Api.Request.newBuilder();
		builder.setSetup(reqProto);
		API.getInstance().request(mTaskManager.mAccountManager.getAccount(), builder, new API.Callback() {
			public void onSuccess(Api.Response resp) {
				if (!resp.hasSetup()) {
					L.e("missing setup response");
					failTask(new BunnyException(1001, "missing setup response"));
				} else {
					Setup.SetupResponse sresp = resp.getSetup();
					if (!sresp.hasBindDevice()) {
						L.e("missing setup bind device response");
						failTask(new BunnyException(1001, "missing setup bind device response"));
					} else {
						Setup.SetupBindDeviceResponse bindDeviceResp = sresp.getBindDevice();
						if (bindDeviceResp.hasError()) {
							BunnyException be = new BunnyException(bindDeviceResp.getError());
							L.e(be, "error binding device");
							failTask(be);
						} else {
							// When the backend reply carries a tunnel message, its payload is
							// forwarded to the device, and the device's Api.Response is processed
							// instead of the backend reply. TLV or Bubbles replies are treated as
							// unexpected.
							if (sresp.hasTunnelMessage()) {
								try {
									ld.sendTunnelMessage(sresp.getTunnelMessage().getPayload(), 5L, new LocalDevice.ResponseListener() {
										@Override
										public void onSuccess(LocalDevice ld, TLVList payload) {
											unexpectedLocalMessage();
										}

										@Override
										public void onSuccess(LocalDevice ld, Api.Response apiResponse) {
											processResponse(apiResponse, location_id);
										}

										@Override
										public void onSuccess(LocalDevice ld, Bubbles.Message m) {
											unexpectedMessage();
										}

										@Override
										public void onFailure(LocalDevice ld, BunnyException e) {
											L.e(e, "error sending tunnel message");
											failTask(e);
										}

										@Override
										public boolean onProgress(LocalDevice ld, int stage, long current, long max) {
											return false;
										}
									});
								} catch (BunnyException e) {
									L.e(e, "error sending tunnel message");
									failTask(e);
								}
							} else {
								processResponse(resp, location_id);
							}
						}
					}

				}
			}

			public void onFailure(BunnyException e) {
				L.e(e, "exeception binding device");
				failTask(e);
			}

			// A cancelled network call goes to cancelledNetwork rather than failTask.
			public void onCancellation() {
				L.e("bindDevice network call failed");
				cancelledNetwork();
			}
		});
	}

	/**
	 * Checks the setup section, the setup status, the device error and the device record, in that
	 * order, failing on the first one that is missing or bad.
	 */
	private void processResponse(Api.Response resp, ID locationID) {
		if (!resp.hasSetup()) {
			L.e("missing setup response");
			failTask(new BunnyException(1001, "missing setup response"));
		} else {
			Setup.SetupResponse sresp = resp.getSetup();
			if (!sresp.hasSetupStatus()) {
				L.e("missing setup status");
				failTask(new BunnyException(1001, "missing setup status"));
			} else {
				Setup.SetupStatus ss = sresp.getSetupStatus();
				if (ss.hasDeviceError()) {
					BunnyException be = new BunnyException(ss.getDeviceError());
					L.e(be, "device error");
					failTask(be);
				} else if (!ss.hasDevice()) {
					L.e("missing setup device");
					failTask(new BunnyException(1001, "missing setup device"));
				} else {
					ID device_id = new ID(ss.getDevice().getDeviceId());
					Device device = DeviceManager.getInstance().getDeviceByID(device_id);
					// A device not yet in config is built from the setup status, using the
					// location it was bound to.
					if (device == null) {
						L.v("Device not in config yet? Making new one");
						Location location = ConfigManager.getInstance().locationById(locationID);
						device = new Device(ss.getDevice(), location, false);
					}
					device.setNewlyProvisioned(true);

					// Stays null unless the task is interactive and the hardware is Stringer, so
					// finishTask gets no chained task in every other case.
					Task extraTask = null;
					// if we're in interactive mode, chain a new task to configure wifi
					if (mInteractive) {
						if (device.getHardware().getModel() == Model.HardwareModel.HardwareModelStringer) {
							extraTask = new ConfigureWiFi(mTaskManager, device);
						}
					}
					finishTask(device, extraTask);
				}
			}
		}
	}

	/**
	 * Retries run without pause, and the whole task gets a timeout of 60.
	 */
	@Override
	public long getRetryPause() {
		return 0;
	}

	@Override
	public long getTimeout() {
		return 60;
	}


	@Override
	public int getType() {
		return TASK_TYPE_PROVISION;
	}

}
