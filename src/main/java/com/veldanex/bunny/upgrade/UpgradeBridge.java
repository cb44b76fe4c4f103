/*
 * Exposes firmware-upgrade operations to the React Native side as the module "Upgrade" and
 * forwards version-fetch results to JavaScript as "upgradeVersionsUpdated" events. The upgrade
 * manager is obtained only once the service connects through MainActivity, so calls made earlier
 * see no versions and trigger no fetch. upgradeDevice looks up the device, asks UpgradeFirmware
 * whether an upgrade task is needed, queues it with TaskManager and resolves with the queued
 * task's JSON.
 */
package com.veldanex.bunny.upgrade;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.tasks.Task;
import com.veldanex.bunny.tasks.TaskManager;
import com.veldanex.bunny.tasks.UpgradeFirmware;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.ID;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Collection;

public class UpgradeBridge extends EventBridge implements BunnyService.Listener, UpgradeManager.Listener {

	/**
	 * Stays null until onServiceConnected runs; every use checks for null first.
	 */
	private UpgradeManager	mUpgradeManager;

	public UpgradeBridge(ReactApplicationContext context) {
		super(context);
		// Registering here is what later delivers onServiceConnected and so sets mUpgradeManager.
		MainActivity.subscribe(this);
	}

	@Override
	public String getName() {
		return "Upgrade";
	}

	@Override
	public void onServiceConnected(BunnyService service) {
		mUpgradeManager = service.getUpgrade();
		// From here on, each fetch outcome reaches fetched, fetchedNew or failedFetching below,
		// and all three emit the same "upgradeVersionsUpdated" event.
		mUpgradeManager.subscribe(this);
	}

	@Override
	public void onServiceDisconnected() {

	}

	@ReactMethod
	public void firmwareVersions(Promise promise) {
		promise.resolve(firmwareJSON());
	}

	@ReactMethod
	public void fetchNewVersions(Promise promise) {
		if (mUpgradeManager != null)
			mUpgradeManager.fetchNewVersions();
		// Resolves at once with null; fetched versions arrive later only as events.
		promise.resolve(null);
	}

	@ReactMethod
	public void upgradeDevice(String id, Promise promise) {
		Device device = DeviceManager.getInstance().getDeviceByID(new ID(id));
		if (device == null) {
			new BunnyException(1001, "unknown device ID").reject(promise);
			return;
		}

		TaskManager taskManager = TaskManager.getInstance();
		UpgradeFirmware task = UpgradeFirmware.needsUpgrade(taskManager, device);
		if (task == null) {
			// Every rejection here uses code 1001, so JavaScript can tell the cases apart only by
			// message.
			new BunnyException(1001, "no firmware upgrade for device").reject(promise);
			return;
		}
		// Marks the task as started by the user rather than queued in the background.
		task.setInteractive(true);

		// As with the Wi-Fi task, the task the new one merged into may come back instead.
		Collection<Task> result = taskManager.addTasks(task);
		if (result.size() == 0) {
			new BunnyException(1001, "could not create task").reject(promise);
			return;
		}

		// Resolves with the first task returned, which may be an existing task rather than the one
		// built above.
		promise.resolve(result.iterator().next().toJSON());
	}

	@Override
	public void fetched(UpgradeManager upgradeManager) {
		sendEvent("upgradeVersionsUpdated", firmwareJSON());
	}

	@Override
	public void failedFetching(UpgradeManager upgradeManager, BunnyException error) {
		// A failure event carries only an "error" map with code and description and no version
		// keys, so listeners must check for "error" first.
		WritableMap p = new WritableNativeMap();
		WritableMap err = new WritableNativeMap();
		err.putInt("code", error.getErrorCode());
		err.putString("description", error.getErrorMsg());
		p.putMap("error", err);
		sendEvent("upgradeVersionsUpdated", p);
	}

	@Override
	public void fetchedNew(UpgradeManager upgradeManager) {
		sendEvent("upgradeVersionsUpdated", firmwareJSON());
	}

	/**
	 * Builds the version map from the manager's current production and development versions; each
	 * of the three keys per channel gets the same version string, and all six keys are present,
	 * holding null when the manager or that version is missing.
	 */
	private WritableMap firmwareJSON() {
		WritableMap p = Arguments.createMap();
		FirmwareVersion productionVersion = null;
		FirmwareVersion devVersion = null;
		if (mUpgradeManager != null) {
			productionVersion = mUpgradeManager.getProduction();
			devVersion = mUpgradeManager.getDevelopment();
		}
		if (productionVersion != null) {
			p.putString("appVersion", productionVersion.toString());
			p.putString("bootLoaderVersion", productionVersion.toString());
			p.putString("softDeviceVersion", productionVersion.toString());
		}
		else {
			p.putNull("appVersion");
			p.putNull("bootLoaderVersion");
			p.putNull("softDeviceVersion");
		}
		if (devVersion != null) {
			p.putString("devAppVersion", devVersion.toString());
			p.putString("devBootLoaderVersion", devVersion.toString());
			p.putString("devSoftDeviceVersion", devVersion.toString());
		}
		else {
			p.putNull("devAppVersion");
			p.putNull("devBootLoaderVersion");
			p.putNull("devSoftDeviceVersion");
		}
		return p;
	}
}
