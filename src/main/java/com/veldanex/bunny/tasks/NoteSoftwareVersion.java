/*
 * Reports a device's installed software versions to the backend as a hardware update request. The
 * device constructor takes a snapshot of the local firmware version, and the cursor constructor
 * restores that snapshot from stored JSON. needsNote compares the backend's recorded application
 * version, and for Stringer hardware its WiFi version, with the versions known locally. start
 * picks the live local version, or the snapshot when that is missing, and sends an
 * UpdateHardwareSoftwareRequest. It then ends the task through failTask or finishTask inside the
 * asynchronous API callback.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.Hardware;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.michaelflisar.lumberjack.L;

public class NoteSoftwareVersion extends DeviceTask {

	/**
	 * Gson target for the stored "properties" JSON; its single field matches the "version" key
	 * that toDBJSON writes.
	 */
	class Properties {
		String version;
	}
	/**
	 * Version snapshot taken at creation or restore. start uses it when the local device has no
	 * firmware version, and getValidity treats a null snapshot as invalid.
	 */
	private FirmwareVersion mVersion;

	/**
	 * With no local device the snapshot stays null, so getValidity will report this task invalid.
	 */
	NoteSoftwareVersion(TaskManager tm, Device device) {
		super(tm, TASK_TYPE_NOTE_SOFTWARE_VERSION, device);
		LocalDevice ld = device.getLocalDevice();
		if (ld != null) {
			mVersion = ld.getFirmwareVersion();
		}

	}

	NoteSoftwareVersion(TaskManager tm, Cursor c) throws BunnyException {
		super(tm, c);
		int col = c.getColumnIndex("properties");
		// A null properties column leaves mVersion null.
		if (!c.isNull(col)) {
			String propStr = c.getString(col);
			Gson g = new Gson();
			Properties props = g.fromJson(propStr, Properties.class);
			mVersion = new FirmwareVersion(props.version);
		}
	}

	/**
	 * Returns false when the local device, its firmware version or the hardware record is missing,
	 * since there is nothing to compare. Returns true when the backend has no installed
	 * application version or one that is not equal to the local version.
	 */
	public static boolean needsNote(Device device) {
		LocalDevice ld = device.getLocalDevice();
		if (ld == null) {
			L.v("Attempt note software version on %s; no local device", device.toString());
			return false;
		}

		FirmwareVersion fv = ld.getFirmwareVersion();
		if (fv == null) {
			L.v("Attempt note software version on %s; no firmware version", device.toString());
			return false;
		}

		Hardware hw = device.getHardware();
		if (hw == null) {
			L.v("Attempt note software version on %s; no hardware", device.toString());
			return false;
		}
		FirmwareVersion installed_app = hw.getInstalledApp();
		if (installed_app == null) {
			L.v("Installed app firmware version missing from backend; noting...");
			return true;
		}
		if (!installed_app.isEqualToVersion(fv)) {
			L.v("Installed app firmware version %s differs from local version %s; noting...",
					installed_app.toString(), fv.toString());
			return true;
		}
		// The WiFi comparison runs only for Stringer hardware, and only when the device reports a
		// WiFi version; without one, a mismatch is never flagged.
		if (hw.getModel() == Model.HardwareModel.HardwareModelStringer) {
			if (device.getWiFiVersion() != null) {
				if (hw.getInstalledWiFi() == null) {
					L.v("Installed WiFi firmware version missing from backend; noting...");
					return true;
				}
				if (!hw.getInstalledWiFi().isEqualToVersion(device.getWiFiVersion())) {
					L.v("Installed WiFi firmware version %s differs from local version %s; noting...",
							hw.getInstalledWiFi(), device.getWiFiVersion());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Merges only into a task that has not succeeded yet, and only for the same device ID; the
	 * cast relies on the type check above it.
	 */
	@Override
	public boolean mergeTask(Task t) {
		boolean matched = false;
		if (t.getType() == TASK_TYPE_NOTE_SOFTWARE_VERSION) {
			if (getStatus() != TASK_STATUS_SUCCEEDED) {
				NoteSoftwareVersion other = (NoteSoftwareVersion) t;
				L.v("Checking to merge %d to %d; %s %s", mID, t.mID, mDeviceID.toString(), other.mDeviceID.toString());
				if (other.mDeviceID.equalsID(mDeviceID)) {
					L.d("Merged task %d into %d", mID, t.mID);
					matched = true;
				}
			}
		}
		return matched;
	}

	/**
	 * Same device match as mergeTask, but it ignores this task's status.
	 */
	@Override
	public boolean hasSameTargetAs(Task t) {
		if (t.getType() == TASK_TYPE_NOTE_SOFTWARE_VERSION) {
			NoteSoftwareVersion other = (NoteSoftwareVersion) t;
			if (other.mDeviceID.equalsID(mDeviceID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extra checks apply only when the base class already says valid. A missing device, missing
	 * local device or null snapshot downgrades the result to invalid; otherwise the base result
	 * passes through.
	 */
	@Override
	public int getValidity() {
		int rc = super.getValidity();
		if (rc == TASK_VALIDITY_VALID) {
			Device device = getDevice();
			if (device == null) {
				return TASK_VALIDITY_INVALID;
			}
			LocalDevice ld = device.getLocalDevice();
			if (ld == null || mVersion == null) {
				return TASK_VALIDITY_INVALID;
			}
		}
		return rc;
	}

	public String toString() {
		Device device = getDevice();
		if (device == null) {
			return String.format("%d: Note software version on nonexistent device %s", mID, mDeviceID);
		}
		return String.format("%d: Note software version on device %s: %s", mID, mDeviceID, mVersion != null ? mVersion.toString() : "unknown");
	}

	/**
	 * Sends nothing and returns false when the device is gone, when no version is available from
	 * either source, when hardware is missing, or when the status is anything other than none,
	 * pended, waiting-for-device or failed.
	 */
	public boolean start() {
		boolean ok = false;
		FirmwareVersion version = null;
		final Device device = getDevice();
		if (device == null) {
			L.e("Can't note software version; missing device ID %s", mDeviceID.toString());
		} else if ((device.getLocalDevice() == null || device.getLocalDevice().getFirmwareVersion() == null) && mVersion == null) {
			L.e("Can't note software version; missing local device for device ID  %s", mDeviceID.toString());
		} else if (device.getHardware() == null) {
			L.e("Can't note software version; missing hardware for device ID %s", mDeviceID.toString());
		} else {
			switch (getStatus()) {
				case TASK_STATUS_NONE:
				case TASK_STATUS_PENDED: {
					version = device.getLocalDevice() != null && device.getLocalDevice().getFirmwareVersion() != null
							? device.getLocalDevice().getFirmwareVersion()
							: mVersion;
					onStart();
					setStatus(TASK_STATUS_EXECUTING);
					ok = true;
					break;
				}
				// Retries from waiting or failed status take the version the same way, so a newer
				// live local version wins over the stored snapshot.
				case TASK_STATUS_WAITING_FOR_DEVICE:
				case TASK_STATUS_FAILED: {
					version = device.getLocalDevice() != null && device.getLocalDevice().getFirmwareVersion() != null
							? device.getLocalDevice().getFirmwareVersion()
							: mVersion;
					onStart();
					setStatus(TASK_STATUS_EXECUTING);
					ok = true;
					break;
				}
				default: {
					break;
				}
			}
		}
		// When ok is true, the checks above guarantee version is non-null.
		if (!ok) {
			return false;
		}
		updateProgress(10, "saving device version");
		// The request is keyed by the backend hardware ID, so getHardware() must be non-null here,
		// which the checks above ensure.
		com.veldanex.protocol.Hardware.UpdateHardwareSoftwareRequest.Builder reqProto = com.veldanex.protocol.Hardware.UpdateHardwareSoftwareRequest.newBuilder().setHardwareId(device.getHardware().getID().toLong());
		// Wallace and Omar report the application. Stringer reports the application plus the WiFi
		// application when a WiFi version is known. Any other model sends no software entries.
		if (device.getHardware().getModel() == Model.HardwareModel.HardwareModelWallace) {
			Model.Software.Builder builder = Model.Software.newBuilder();
			builder.setPackage(Model.Software.Package.PackageApplication);
			builder.setInstalledVersion(version.toString());
			reqProto.addSoftware(builder.build());
		} else if (device.getHardware().getModel() == Model.HardwareModel.HardwareModelOmar) {
			Model.Software.Builder builder = Model.Software.newBuilder();
			builder.setPackage(Model.Software.Package.PackageApplication);
			builder.setInstalledVersion(version.toString());
			reqProto.addSoftware(builder.build());
		} else if (device.getHardware().getModel() == Model.HardwareModel.HardwareModelStringer) {
			Model.Software.Builder builder = Model.Software.newBuilder();
			builder.setPackage(Model.Software.Package.PackageApplication);
			builder.setInstalledVersion(version.toString());
			reqProto.addSoftware(builder.build());
			if (device.getWiFiVersion() != null) {
				builder = Model.Software.newBuilder();
				builder.setPackage(Model.Software.Package.PackageWiFiApplication);
				builder.setInstalledVersion(device.getWiFiVersion().toString());
				reqProto.addSoftware(builder.build());
			}
		}
		com.veldanex.protocol.Hardware.HardwareRequest.Builder hwReq = com.veldanex.protocol.Hardware.HardwareRequest.newBuilder();
		hwReq.setUpdate(reqProto);
		Api.Request.Builder builder = Api.Request.newBuilder().setHardware(hwReq);
		// The call is asynchronous; start returns true once the request is issued, and the outcome
		// arrives later through this callback.
		API.getInstance().request(mTaskManager.mAccountManager.getAccount(), builder, new API.Callback() {

			@Override
			public void onFailure(BunnyException e) {
				failTask(e);
			}

			@Override
			public void onCancellation() {
				// A cancelled request counts as a failure with code 1001 and message "canceled".
				failTask(new BunnyException(1001, "canceled"));
			}

			@Override
			public void onSuccess(Api.Response resp) {
				// Each layer of the response is checked in turn: top-level error, hardware
				// section, update section, then update error. Only a response that clears all four
				// calls finishTask.
				if (resp.hasError()) {
					failTask(new BunnyException(resp.getError()));
				} else if (!resp.hasHardware()) {
					failTask(new BunnyException(1001, "missing hardware response"));
				} else {
					com.veldanex.protocol.Hardware.HardwareResponse hwResp = resp.getHardware();
					if (!hwResp.hasUpdate()) {
						failTask(new BunnyException(1001, "missing hardware update response"));
					} else {
						com.veldanex.protocol.Hardware.UpdateHardwareSoftwareResponse updateResp = hwResp.getUpdate();
						if (updateResp.hasError()) {
							failTask(new BunnyException(updateResp.getError()));
						} else {
							finishTask(null);
						}
					}
				}
			}
		});
		return true;
	}

	/**
	 * appVersion reflects the live local firmware version, not the stored snapshot, and is omitted
	 * when either is unavailable.
	 */
	public WritableMap toJSON() {
		WritableMap map = super.toJSON();
		Device device = getDevice();
		if (device != null) {
			LocalDevice localDevice = device.getLocalDevice();
			if (localDevice != null && localDevice.getFirmwareVersion() != null) {
				map.putString("appVersion", localDevice.getFirmwareVersion().toString());
			}
		}
		return map;
	}

	/**
	 * Stores the snapshot under "version", the name the cursor constructor's Properties field
	 * reads back.
	 */
	public WritableMap toDBJSON() {
		WritableMap out = super.toDBJSON();
		if (mVersion != null) {
			out.putString("version", mVersion.toString());
		}
		return out;
	}

	/**
	 * Rerun pause, retry pause and timeout are each fixed at 30, in whatever unit the task manager
	 * applies.
	 */
	@Override
	public long getRerunPause() {
		return 30;
	}

	@Override
	public long getRetryPause() {
		return 30;
	}

	@Override
	public long getTimeout() {
		return 30;
	}

	@Override
	public int getType() {
		return TASK_TYPE_NOTE_SOFTWARE_VERSION;
	}
}
