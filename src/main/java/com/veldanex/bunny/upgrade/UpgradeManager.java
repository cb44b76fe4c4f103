/*
 * Keeps the latest production and development firmware versions and their image URLs, fetched as
 * JSON manifests from a server whose base URL comes from the "bunny.server" system property. A
 * single instance is obtained through getInstance, and initialize subscribes it to connectivity
 * changes so that each Wi-Fi or mobile connection starts a fetch. fetchNewVersions loads the
 * production manifest first and, only if that succeeds, the development one; both version sets are
 * then written together under the write lock and listeners are told whether anything changed or
 * the fetch failed. Getters and shouldUpgrade read the same state under the read lock, and
 * shouldUpgrade decides which version, if any, a device should move to.
 */
package com.veldanex.bunny.upgrade;

import android.content.Context;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.connectivity.ConnectivityManager;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.bunny.utility.Http;
import com.facebook.internal.Utility;
import com.michaelflisar.lumberjack.L;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager extends Broadcaster<UpgradeManager.Listener> implements ConnectivityManager.Listener {

	public interface Listener {
		void fetched(UpgradeManager upgradeManager);
		void fetchedNew(UpgradeManager upgradeManager);
		void failedFetching(UpgradeManager upgradeManager, BunnyException error);
	}

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile UpgradeManager mManager;

	private Context	mContext;

	/**
	 * Each channel's version and its three URLs are only ever written together inside one
	 * write-locked block in fetchNewVersions.
	 */
	private FirmwareVersion	mProduction;
	private String mProductionAppURL;
	private String mProductionBootLoaderURL;
	private String mProductionSoftDeviceURL;
	private FirmwareVersion	mDevelopment;
	private String mDevelopmentAppURL;
	private String mDevelopmentBootLoaderURL;
	private String mDevelopmentSoftDeviceURL;

	/**
	 * Devices whose firmware is older than this get no over-the-air upgrade, whatever version is
	 * available.
	 */
	private static FirmwareVersion minimumOverTheAir = FirmwareVersion.mustParse("5.0.0");

	public static UpgradeManager getInstance() {
		if (mManager == null) {
			synchronized (UpgradeManager.class) {
				if (mManager == null)
					mManager = new UpgradeManager();
			}
		}
		return mManager;
	}

	/**
	 * Must be called before fetches are expected; checking the current state right after
	 * subscribing starts a fetch at once when a connection is already up.
	 */
	public void initialize(Context context, ConnectivityManager connectivityManager) {
		mContext = context;
		connectivityManager.subscribe(this);
		connectivityChanged(connectivityManager.getState());
	}

	@Override
	public void connectivityChanged(int connectivity) {
		// Only Wi-Fi and mobile connectivity trigger a fetch of the firmware versions
		switch (connectivity) {
			case ConnectivityManager.CONNECTIVITY_STATE_WIFI:
			case ConnectivityManager.CONNECTIVITY_STATE_MOBILE:
				// Each such change starts a new fetch, so reconnecting refreshes the versions.
				fetchNewVersions();
				break;

			default:
				break;
		}
	}

	/**
	 * Each getter copies the field under the read lock so it never overlaps a write from
	 * fetchNewVersions.
	 */
	public FirmwareVersion getProduction() {
		_lock.readLock().lock();
		FirmwareVersion version = mProduction;
		_lock.readLock().unlock();
		return version;
	}

	public String getProductionAppURL() {
		_lock.readLock().lock();
		String url = mProductionAppURL;
		_lock.readLock().unlock();
		return url;
	}

	public String getProductionBootLoaderURL() {
		_lock.readLock().lock();
		String url = mProductionBootLoaderURL;
		_lock.readLock().unlock();
		return url;
	}

	public String getProductionSoftDeviceURL() {
		_lock.readLock().lock();
		String url = mProductionSoftDeviceURL;
		_lock.readLock().unlock();
		return url;
	}

	public FirmwareVersion getDevelopment() {
		_lock.readLock().lock();
		FirmwareVersion version = mDevelopment;
		_lock.readLock().unlock();
		return version;
	}

	public String getDevelopmentAppURL() {
		_lock.readLock().lock();
		String url = mDevelopmentAppURL;
		_lock.readLock().unlock();
		return url;
	}

	public String getDevelopmentBootLoaderURL() {
		_lock.readLock().lock();
		String url = mDevelopmentBootLoaderURL;
		_lock.readLock().unlock();
		return url;
	}

	public String getDevelopmentSoftDeviceURL() {
		_lock.readLock().lock();
		String url = mDevelopmentSoftDeviceURL;
		_lock.readLock().unlock();
		return url;
	}

	/**
	 * Returns the version to install or null; it snapshots both versions under one read lock and
	 * returns null until both channels have been fetched at least once.
	 */
	public FirmwareVersion shouldUpgrade(FirmwareVersion device) {
		_lock.readLock().lock();
		FirmwareVersion production = mProduction;
		FirmwareVersion development = mDevelopment;
		_lock.readLock().unlock();

		if (production == null || development == null) {
			L.v("Attempt upgrade against %s; upgrade versions currently unknown", device);
			return null;
		}

		// Only development builds with major above 9 follow the development channel; for example,
		// a development build 10.0.1 is compared with mDevelopment, while a development 9.x build
		// is compared with production.
		if (device.isDevelopmentVersion() && (device.getMajor() > 9))
			return shouldUpgrade(device, development);

		return shouldUpgrade(device, production);
	}

	/**
	 * Returns upgrade only when the device is at least 5.0.0 and upgrade is strictly newer; for
	 * example, device 5.1.0 with upgrade 5.2.0 gives 5.2.0, the same 5.1.0 gives null, and device
	 * 4.9.0 gives null regardless.
	 */
	public FirmwareVersion shouldUpgrade(FirmwareVersion device, FirmwareVersion upgrade) {
		if (device != null && !device.isOlderThan(minimumOverTheAir)) {
			return (upgrade != null && upgrade.isNewerThan(device)) ? upgrade : null;
		}
		else {
			L.v("Firmware version too old to upgrade over the air");
			return null;
		}
	}

	/**
	 * Asynchronous: results come back only through listener callbacks, never as a return value.
	 */
	public void fetchNewVersions() {
		L.i("Fetching new firmware versions from jenkins...");

		fetchVersions(System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/master/latest.json", new VersionCallback() {
			@Override
			public void onSuccess(final VersionPack production) {
				String url = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/develop/latest.json";
				// Nesting the development fetch inside the production success means a production
				// failure skips the development fetch and nothing is stored.
				fetchVersions(url, new VersionCallback() {
					@Override
					public void onSuccess(VersionPack development) {
						boolean newVersions = false;
						_lock.writeLock().lock();
						// A channel is replaced only when nothing is stored yet or the fetched
						// version is newer; with 5.1.0 stored, a fetched 5.2.0 replaces it, while
						// 5.1.0 or 5.0.0 leaves it unchanged.
						if (mProduction == null || mProduction.isOlderThan(production.version)) {
							mProduction = production.version;
							mProductionAppURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/master/" + production.appImage;
							mProductionBootLoaderURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/master/" + production.bootloaderImage;
							mProductionSoftDeviceURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/master/" + production.softDeviceImage;
							newVersions = true;
						}
						if (mDevelopment == null || mDevelopment.isOlderThan(development.version)) {
							mDevelopment = development.version;
							mDevelopmentAppURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/develop/" + development.appImage;
							mDevelopmentBootLoaderURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/develop/" + development.bootloaderImage;
							mDevelopmentSoftDeviceURL = System.getProperty("bunny.server", "https://www.vendor.example") + "/firmware/images/develop/" + development.softDeviceImage;
							newVersions = true;
						}
						// Released before notifying listeners, so listeners that call the getters
						// can take the read lock.
						_lock.writeLock().unlock();

						// fetchedNew fires when either channel changed; fetched fires when both
						// fetches succeeded but neither changed.
						if (newVersions) {
							L.i("Got new firmware versions");
							L.i("  App Version: %s", production.version);
							L.i("  Dev App Version: %s", development.version);
							for (Listener l : getListeners()) {
								l.fetchedNew(UpgradeManager.this);
							}
						}
						else {
							L.i("No new firmware versions");
							for (Listener l : getListeners()) {
								l.fetched(UpgradeManager.this);
							}
						}
					}

					@Override
					public void onFailure(BunnyException error) {
						// A development fetch failure discards the production result already
						// downloaded.
						for (Listener l : getListeners())
							l.failedFetching(UpgradeManager.this, error);
					}
				});
			}

			@Override
			public void onFailure(BunnyException error) {
				for (Listener l : getListeners())
					l.failedFetching(UpgradeManager.this, error);
			}
		});
	}

	/**
	 * Download a version manifest and parse it into a VersionPack
	 *
	 * @param url manifest location
	 * @param callback receives the parsed versions or the error
	 */
	private void fetchVersions(String url, final VersionCallback callback) {
		// Turns one manifest into a VersionPack or exactly one failure callback; the image names
		// are kept as given, and the caller prefixes them with the channel's base URL.
		Http.downloadJSON(url, new Http.JSONListener() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					// org.json's getString throws JSONException when a key is absent, which the
					// outer catch reports as "failed parsing version"; the length check only
					// catches a key that is present but empty.
					String versionString = object.getString("version");
					if (versionString == null || versionString.length() == 0) {
						callback.onFailure(new BunnyException(1001, "missing version string"));
						return;
					}

					FirmwareVersion version;
					try {
						// A version string that FirmwareVersion cannot parse is passed on as its
						// own error rather than wrapped.
						version = new FirmwareVersion(versionString);
					}
					catch (BunnyException e) {
						callback.onFailure(e);
						return;
					}

					String app = object.getString("app");
					String bootloader = object.getString("bootloader");
					String softDevice = object.getString("softdevice");

					// All three image names are required; one empty name rejects the whole
					// manifest.
					if (Utility.isNullOrEmpty(app) || Utility.isNullOrEmpty(bootloader) || Utility.isNullOrEmpty(softDevice)) {
						callback.onFailure(new BunnyException(1001, "missing app or bootloader or softDevice image"));
						return;
					}

					callback.onSuccess(new VersionPack(version, app, bootloader, softDevice));
				}
				catch (JSONException e) {
					L.e(e, "error parsing master versions");
					callback.onFailure(new BunnyException(e, 1001, "failed parsing version"));
				}
			}

			@Override
			public void onFailure(BunnyException error) {
				// Download errors are wrapped with code 1001, keeping the original error as the
				// cause.
				callback.onFailure(new BunnyException(error, 1001, "failed fetching version"));
			}
		});
	}

	private interface VersionCallback {
		void onSuccess(VersionPack versionPack);
		void onFailure(BunnyException error);
	}

	/**
	 * Parsed manifest for one channel: the version and the three image file names relative to that
	 * channel's directory.
	 */
	private class VersionPack {
		final FirmwareVersion version;
		final String appImage;
		final String bootloaderImage;
		final String softDeviceImage;

		private VersionPack(FirmwareVersion version, String appImage, String bootloaderImage, String softDeviceImage) {
			this.version = version;
			this.appImage = appImage;
			this.bootloaderImage = bootloaderImage;
			this.softDeviceImage = softDeviceImage;
		}
	}
}
