/*
 * Holds the app-side state of one device in a location, built from a protocol model device and
 * then refreshed by full reads, partial updates, remote reachability and status messages, and
 * events from local radios. Fields are guarded by a read/write lock: getters copy a field under
 * the read lock, while mutators take the write lock and return a bit mask of DEVICE_FIELDS_* flags
 * naming what changed. Up to two local radios can be attached, one for setup and one for
 * communication, picked by the purpose of the matching hardware MAC. mCommMostRecent chooses which
 * of the two is current, and that radio's setup state gives the computed status. Broadcast data is
 * parsed as a power measurement, checked with a keyed short hash, applied to a sensor and reported
 * to listeners.
 */
package com.veldanex.bunny.device;

import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.Group;
import com.veldanex.bunny.model.Hardware;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.model.Location;
import com.veldanex.bunny.model.Room;
import com.veldanex.bunny.model.Sensor;
import com.veldanex.bunny.model.Target;
import com.veldanex.bunny.model.Zone;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.bunny.utility.ID;
import com.veldanex.bunny.utility.JSONSerializer;
import com.veldanex.protocol.Model;
import com.facebook.common.util.Hex;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;

/**
 * Listens to its attached local radios and broadcasts changes to Device.Listener subscribers.
 * Listeners are called after the write lock is released, except for onSensorUpdated, which
 * readBroadcastData calls without holding any lock.
 */
public class Device extends Broadcaster<Device.Listener> implements LocalDevice.Listener, LocalDevice.BroadcastListener, JSONSerializer, Target {
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceFields {
    }

    /**
     * True only when every bit of field is set in fields. Example: fields 0b101 with field 0b100
     * gives true, but with field 0b110 gives false because bit 1 is missing.
     */
    public static boolean hasAllFields(int fields, @DeviceFields int field) {
        return (fields & field) == field;
    }

    /**
     * True when at least one bit of field is set in fields. A field of 0 always gives false.
     */
    public static boolean hasAnyFields(int fields, @DeviceFields int field) {
        return (fields & field) != 0;
    }

    /**
     * Each flag is a distinct single bit, so flags combine with | without clashing. They are not
     * listed in bit order; together they take bits 0 through 18, each exactly once.
     */
    public static final int DEVICE_FIELDS_NONE = 0;
    public static final int DEVICE_FIELDS_ACTIVE_DEVICE = 1 << 0;
    public static final int DEVICE_FIELDS_SETUP_STATE = 1 << 1;
    public static final int DEVICE_FIELDS_STATUS = 1 << 2;
    public static final int DEVICE_FIELDS_LOCAL_REACHABILITY = 1 << 3;
    public static final int DEVICE_FIELDS_DELETED = 1 << 5;
    public static final int DEVICE_FIELDS_ORIENTATION = 1 << 6;
    public static final int DEVICE_FIELDS_TILT = 1 << 11;
    public static final int DEVICE_FIELDS_LAST_SEEN = 1 << 7;
    public static final int DEVICE_FIELDS_UP_TO_DATE_COUNTER = 1 << 8;
    public static final int DEVICE_FIELDS_APP_VERSION = 1 << 10;
    public static final int DEVICE_FIELDS_PENDING_APP_VERSION = 1 << 13;
    public static final int DEVICE_FIELDS_WIFI_VERSION = 1 << 17;
    public static final int DEVICE_FIELDS_PENDING_WIFI_VERSION = 1 << 18;
    public static final int DEVICE_FIELDS_COUNTER = 1 << 12;
    public static final int DEVICE_FIELDS_REMOTE_REACHABILITY = 1 << 14;
    public static final int DEVICE_FIELDS_DEPLOYED_CONFIG_VERSION = 1 << 9;
    public static final int DEVICE_FIELDS_CONFIG_VERSION = 1 << 4;
    public static final int DEVICE_FIELDS_REMOTE_STATUS = 1 << 15;
    public static final int DEVICE_FIELDS_NAME = 1 << 16;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceStatus {
    }

    /**
     * Values produced by computeStatus from the current radio's setup state.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_UNCONFIGURED = 1;
    public static final int STATUS_CONFIGURED = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceReachability {
    }

    /**
     * Values of mLocalReachability. The int field starts at 0, so a new device reads as
     * REACHABILITY_UNKNOWN.
     */
    public static final int REACHABILITY_UNKNOWN = 0;
    public static final int REACHABILITY_REACHABLE = 1;
    public static final int REACHABILITY_UNREACHABLE = 2;
    public static final int REACHABILITY_UPGRADING = 3;

    private final ID mID;
    private final int mLocalID;
    private final Location mLocation;
    private String mName;
    private final Date mDateCreated;
    private long mConfigVersion;
    private long mDeployedConfigVersion;
    private FirmwareVersion mAppVersion;
    private FirmwareVersion mPendingAppVersion;
    private FirmwareVersion mWiFiVersion;
    private FirmwareVersion mPendingWiFiVersion;
    /**
     * Set and read only through the locked accessors; read() never changes it.
     */
    private boolean mNewlyProvisioned;
    private Hardware mHardware;
    private Model.Device.DeviceOrientation mOrientation;
    private Model.Device.DeviceTilt mTilt;
    /**
     * Local reachability as one of the REACHABILITY_* values, kept apart from the remote value
     * below.
     */
    private int mLocalReachability;
    /**
     * Stays null until a model read, status message or setter supplies a value; toJSON writes null
     * as 0.
     */
    private Model.Reachability mRemoteReachability;
    private Key mAdvertisementKey;
    private Key mCommandKey;
    private Key mSetupKey;
    /**
     * Rebuilt from scratch on every read(), in the order the model lists the keys.
     */
    private Key[] mKeys;
    /**
     * Sized to the model's sensor count on each read(); existing Sensor objects are reused by
     * index.
     */
    private Sensor[] mSensors;
    private Room mRoom;
    private Date mLastSeen;
    /**
     * Emptied on every read(), then refilled through addGroup and addZone.
     */
    private HashMap<ID, Group> mGroups;
    private HashMap<ID, Zone> mZones;
    /**
     * Highest advertisement counter accepted so far; it only moves forward.
     */
    private int mCounter;
    private int mUpToDateCounter;
    private LocalDevice mCommDevice;
    private LocalDevice mSetupDevice;
    private boolean mDeleted;
    /**
     * When both radios are attached, true makes the communication radio current and false the
     * setup radio.
     */
    private boolean mCommMostRecent;
    private Date mLastReachabilitySync;
    /**
     * Remote configuration status, null until a model read or status message sets it.
     */
    private Model.DeviceConfigurationStatus mRemoteStatus;

    /**
     * The model's createdAt is in seconds and Date wants milliseconds, so 90 becomes 90000. The
     * maps must exist before read() runs, because read() clears them. The change mask from this
     * first read is discarded.
     */
    public Device(Model.Device modelDevice, Location location, boolean deleted) {
        mID = new ID(modelDevice.getDeviceId());
        mLocalID = modelDevice.getLocalId();
        mLocation = location;
        mGroups = new HashMap<>();
        mZones = new HashMap<>();
        mDeleted = deleted;
        mDateCreated = new Date(modelDevice.getCreatedAt() * 1000L);
        read(modelDevice);
    }

    @Override
    public ID getID() {
        return mID;
    }

    /**
     * Same value as getID, exposed as the target identifier.
     */
    public ID getTargetID() {
        return mID;
    }

    @Override
    public Model.EntityType getEntityType() {
        return Model.EntityType.EntityTypeDevice;
    }

    @Override
    public int getLocalID() {
        return mLocalID;
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Like the other getters, copies the field under the read lock and returns the copy after
     * unlocking.
     */
    public String getName() {
        _lock.readLock().lock();
        String name = mName;
        _lock.readLock().unlock();

        return name;
    }

    /**
     * Reports only the local value; the remote value has its own getter.
     */
    @DeviceReachability
    public int getReachability() {
        _lock.readLock().lock();
        int reachability = mLocalReachability;
        _lock.readLock().unlock();

        return reachability;
    }

    public Model.Reachability getRemoteReachability() {
        _lock.readLock().lock();
        Model.Reachability remoteReachability = mRemoteReachability;
        _lock.readLock().unlock();

        return remoteReachability;
    }

    public boolean setRemoteReachability(Model.Reachability reachability) {
        _lock.writeLock().lock();

        // Returns true only when the value actually changed. The stored value is null until a known
        // reachability arrives.
        boolean changes = reachability != mRemoteReachability;

        if (changes) {
            L.i("Changing remote reachability on %s from %s to %s", this, mRemoteReachability, reachability);
            mRemoteReachability = reachability;
        }

        _lock.writeLock().unlock();

        return changes;
    }

    public Date getLastReachabilitySync() {
        _lock.readLock().lock();
        Date lastSync = mLastReachabilitySync;
        _lock.readLock().unlock();

        return lastSync;
    }

    public void setLastReachabilitySync(Date lastSync) {
        _lock.writeLock().lock();
        mLastReachabilitySync = lastSync;
        _lock.writeLock().unlock();
    }

    /**
     * Nothing is stored for status; it is recomputed from the current radio on every call.
     */
    @DeviceStatus
    public int getStatus() {
        _lock.readLock().lock();
        int status = computeStatus();
        _lock.readLock().unlock();

        return status;
    }

    public LocalDevice getCommDevice() {
        _lock.readLock().lock();
        LocalDevice radio = mCommDevice;
        _lock.readLock().unlock();

        return radio;
    }

    /**
     * Marks the radio as most recently seen if it is an attached radio that was not already
     * current. Example: the comm radio is attached and mCommMostRecent is false, so the flag flips
     * and the result is readLocalDevice's mask plus DEVICE_FIELDS_ACTIVE_DEVICE. In every other
     * case the radio is passed to addLocalDevice, which attaches it or refreshes its app version.
     */
    public int touchLocalDevice(LocalDevice radio) {
        _lock.writeLock().lock();

        boolean update = false;

        if (mSetupDevice == radio) {
            if (mCommMostRecent) {
                mCommMostRecent = false;
                update = true;
            }
        } else if (mCommDevice == radio && !mCommMostRecent) {
            mCommMostRecent = true;
            update = true;
        }

        // readLocalDevice takes no lock itself, so it is called here while the write lock is held.
        int fields = update ? readLocalDevice(radio) | DEVICE_FIELDS_ACTIVE_DEVICE : DEVICE_FIELDS_NONE;

        _lock.writeLock().unlock();

        // addLocalDevice takes the write lock on its own, so it must run after the unlock above.
        if (!update) {
            fields = addLocalDevice(radio);
        }

        // Can copy the COMPLETE setup state to the setup radio when the switch made the comm radio
        // current.
        checkForNewlySetup(fields);

        return fields;
    }

    public LocalDevice getLocalDevice() {
        _lock.readLock().lock();
        LocalDevice radio = getCurrentLocalDevice();
        _lock.readLock().unlock();

        return radio;
    }

    /**
     * Callers hold the lock. With both radios attached the flag picks one; with only one attached
     * that one is used; with none the result is null.
     */
    private LocalDevice getCurrentLocalDevice() {
        if (mCommDevice != null && mSetupDevice != null) {
            return mCommMostRecent ? mCommDevice : mSetupDevice;
        } else if (mCommDevice != null) {
            return mCommDevice;
        } else if (mSetupDevice != null) {
            return mSetupDevice;
        }

        return null;
    }

    /**
     * When the comm radio has just become current and reports COMPLETE, marks the setup radio
     * COMPLETE too, so switching back to it does not make computeStatus report unconfigured.
     */
    private void checkForNewlySetup(@DeviceFields int fields) {
        if (hasAllFields(fields, DEVICE_FIELDS_ACTIVE_DEVICE)) {
            if (mCommMostRecent) {
                // setup state COMPLETE is the configured state
                if (mSetupDevice != null && mCommDevice.getSetupState() == LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE && mSetupDevice.getSetupState() != LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE) {
                    mSetupDevice.setSetupState(LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE);
                }
            }
        }
    }

    /**
     * Attaches a radio in the slot that matches the purpose its MAC has in the hardware list,
     * subscribing this device and unsubscribing any radio it replaces. Under the lock it records
     * active-device and app-version changes. After unlocking, a newly attached radio also has its
     * last broadcast parsed, its status change checked and local reachability set to reachable.
     * Returns the combined mask.
     */
    public int addLocalDevice(LocalDevice radio) {
        boolean added = false;
        int fields = DEVICE_FIELDS_NONE;
        boolean updated = false;
        int currentStatus = STATUS_UNKNOWN;

        _lock.writeLock().lock();

        try {
            // Stays None when no hardware MAC equals the radio's MAC, which ends in the logged
            // default branch.
            Model.MACAddress.Purpose purpose = Model.MACAddress.Purpose.None;

            HardwareMAC newMAC = radio.getMAC();

            for (HardwareMAC current : mHardware.getMACs()) {
                if (current.equals(newMAC)) {
                    // The merge result decides whether LocalDeviceManager is told about a MAC
                    // purpose change after the lock is released.
                    updated = newMAC.merge(current);
                    purpose = current.getPurpose();
                    break;
                }
            }

            // Status before the change, compared after unlocking to decide whether
            // DEVICE_FIELDS_STATUS is set.
            currentStatus = computeStatus();

            FirmwareVersion appVersion = radio.getFirmwareVersion();

            // A setup radio overwrites the app version whenever it differs, while a comm radio
            // only fills an empty one. The setup radio's reported version therefore wins.
            switch (purpose) {
                case Setup:
                    if (mSetupDevice != radio) {
                        added = true;

                        // The old radio is unsubscribed first so it stops delivering callbacks and
                        // broadcasts to this device.
                        if (mSetupDevice != null) {
                            mSetupDevice.unsubscribe(this);
                            mSetupDevice.unsubscribeBroadcast(this);
                        }

                        mSetupDevice = radio;
                        mSetupDevice.subscribe(this);
                        mSetupDevice.subscribeBroadcast(this);
                    }

                    if (mCommMostRecent) {
                        mCommMostRecent = false;
                        fields |= DEVICE_FIELDS_ACTIVE_DEVICE;
                    }

                    if (appVersion != null && (mAppVersion == null || !appVersion.isEqualToVersion(mAppVersion))) {
                        mAppVersion = appVersion;
                        fields |= DEVICE_FIELDS_APP_VERSION;
                    }

                    break;
                case Communication:
                    if (mCommDevice != radio) {
                        added = true;

                        if (mCommDevice != null) {
                            mCommDevice.unsubscribe(this);
                            mCommDevice.unsubscribeBroadcast(this);
                        }

                        mCommDevice = radio;
                        mCommDevice.subscribe(this);
                        mCommDevice.subscribeBroadcast(this);
                    }

                    if (!mCommMostRecent) {
                        fields |= DEVICE_FIELDS_ACTIVE_DEVICE;
                        mCommMostRecent = true;
                    }

                    if (appVersion != null && mAppVersion == null) {
                        mAppVersion = appVersion;
                        fields |= DEVICE_FIELDS_APP_VERSION;
                    }

                    break;
                default:
                    L.w("Unknown mac on add! %s", newMAC.toString());
                    break;
            }
        } catch (Throwable throwable) {
            L.e(throwable, "error adding local device");
        } finally {
            _lock.writeLock().unlock();
        }

        // getStatus, readBroadcastData and setReachability each take the lock themselves, which is
        // why this block runs after the unlock.
        if (added) {
            int status = getStatus();
            byte[] data = radio.getLastBroadcastServiceData();
            if (data != null) {
                fields |= readBroadcastData(data);
            }

            if (currentStatus != status) {
                fields |= DEVICE_FIELDS_STATUS;
            }

            if (setReachability(REACHABILITY_REACHABLE)) {
                fields |= DEVICE_FIELDS_LOCAL_REACHABILITY;
            }
        }

        // Tells LocalDeviceManager about the radio only when merge reported a change.
        if (updated) {
            LocalDeviceManager.getInstance().onUpdate(radio, LocalDevice.LOCAL_DEVICE_FIELDS_MAC_PURPOSE);
        }

        // Lets a comm radio that has just become current pass COMPLETE to the setup radio.
        checkForNewlySetup(fields);

        return fields;
    }

    /**
     * Detaches a radio from whichever slot holds it. Local reachability and status are
     * reconsidered only when that radio was the current one. Example: local reachability is
     * REACHABLE and the current comm radio is removed, giving UNREACHABLE with the
     * LOCAL_REACHABILITY flag. UPGRADING and UNREACHABLE are left unchanged.
     */
    public int removeLocalDevice(LocalDevice radio) {
        boolean removed = false;
        int fields = DEVICE_FIELDS_NONE;

        _lock.writeLock().lock();

        try {
            // Whether the radio is current must be decided before the slots change, because
            // removing it changes what getCurrentLocalDevice returns.
            LocalDevice currentRadio = getCurrentLocalDevice();
            boolean current = radio == currentRadio;
            int currentStatus = STATUS_UNKNOWN;

            Model.MACAddress.Purpose purpose = Model.MACAddress.Purpose.None;

            for (HardwareMAC mac : getHardware().getMACs()) {
                if (mac.equals(radio.getMAC())) {
                    purpose = radio.getMAC().getPurpose();
                    break;
                }
            }

            // Status before removal, compared afterwards to set DEVICE_FIELDS_STATUS.
            currentStatus = computeStatus();

            switch (purpose) {
                case Setup:
                    if (mSetupDevice == radio) {
                        removed = true;
                        mSetupDevice.unsubscribe(this);
                        mSetupDevice.unsubscribeBroadcast(this);
                        mSetupDevice = null;
                    }

                    break;
                case Communication:
                    if (mCommDevice == radio) {
                        removed = true;
                        mCommDevice.unsubscribe(this);
                        mCommDevice.unsubscribeBroadcast(this);
                        mCommDevice = null;
                    }

                    break;
                case None:
                    L.w("Unknown MAC on removal! %s", radio.getMAC().toString());
                    break;
            }

            // Removing a non-current radio changes no flags, even though the radio is detached.
            if (removed && current) {

                int status = computeStatus();

                switch (mLocalReachability) {
                    case REACHABILITY_UNKNOWN:
                    case REACHABILITY_REACHABLE:
                        mLocalReachability = REACHABILITY_UNREACHABLE;
                        fields |= DEVICE_FIELDS_LOCAL_REACHABILITY;
                        break;
                }

                if (currentStatus != status) {
                    fields |= DEVICE_FIELDS_STATUS;
                }
            }
        } catch (Throwable throwable) {
            L.e(throwable, "error removing device");
        } finally {
            _lock.writeLock().unlock();
        }

        return fields;
    }

    /**
     * Detaches and unsubscribes both radios without touching reachability, status or
     * mCommMostRecent. Returns true if either slot held a radio. Failures are ignored, and the
     * finally block still unlocks.
     */
    public boolean clearLocalDevices() {
        boolean removed = false;

        _lock.writeLock().lock();
        try {
            if (mSetupDevice != null) {
                removed = true;
                mSetupDevice.unsubscribe(this);
                mSetupDevice.unsubscribeBroadcast(this);
                mSetupDevice = null;
            }

            if (mCommDevice != null) {
                removed = true;
                mCommDevice.unsubscribe(this);
                mCommDevice.unsubscribeBroadcast(this);
                mCommDevice = null;
            }
        } catch (Throwable ignore) {
        } finally {
            _lock.writeLock().unlock();
        }

        return removed;
    }

    /**
     * Callers hold the write lock. Returns no flags for a radio that is not the current one;
     * otherwise marks local reachability REACHABLE and applies the radio's app version by purpose,
     * with the setup radio overwriting and the comm radio only filling an empty value.
     */
    public int readLocalDevice(LocalDevice radio) {

        if (mCommMostRecent) {
            if (mSetupDevice != null && radio == mSetupDevice) {
                return DEVICE_FIELDS_NONE;
            }
        } else if (mCommDevice != null && mCommDevice == radio) {
            return DEVICE_FIELDS_NONE;
        }

        int fields = DEVICE_FIELDS_NONE;

        if (REACHABILITY_REACHABLE != mLocalReachability) {
            mLocalReachability = REACHABILITY_REACHABLE;
            fields |= DEVICE_FIELDS_LOCAL_REACHABILITY;
        }

        FirmwareVersion appVersion = radio.getFirmwareVersion();

        switch (radio.getMAC().getPurpose()) {
            case Setup:
                if (appVersion != null && (mAppVersion == null || !appVersion.isEqualToVersion(mAppVersion))) {
                    mAppVersion = appVersion;
                    fields |= DEVICE_FIELDS_APP_VERSION;
                }

                break;
            case Communication:
                if (appVersion != null && mAppVersion == null) {
                    mAppVersion = appVersion;
                    fields |= DEVICE_FIELDS_APP_VERSION;
                }

                break;
        }

        return fields;
    }

    /**
     * Callers hold the write lock. An empty stored version is always replaced and reported, even
     * by the same value; otherwise the flag is returned only when isEqualToVersion says the
     * versions differ.
     */
    protected int internalSetFirmwareVersion(FirmwareVersion newVersion) {
        if (mAppVersion != null && mAppVersion.isEqualToVersion(newVersion)) {
            return DEVICE_FIELDS_NONE;
        }

        mAppVersion = newVersion;

        return DEVICE_FIELDS_APP_VERSION;
    }

    /**
     * Same rule as internalSetFirmwareVersion, applied to the pending app version.
     */
    protected int internalSetPendingFirmwareVersion(FirmwareVersion pendingVersion) {
        if (mPendingAppVersion != null && mPendingAppVersion.isEqualToVersion(pendingVersion)) {
            return DEVICE_FIELDS_NONE;
        }

        mPendingAppVersion = pendingVersion;

        return DEVICE_FIELDS_PENDING_APP_VERSION;
    }

    /**
     * Compares and stores under the write lock, then notifies listeners after unlocking, and only
     * when something changed.
     */
    public void setFirmwareVersion(FirmwareVersion version) {
        _lock.writeLock().lock();
        int fields = internalSetFirmwareVersion(version);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    public void setPendingFirmwareVersion(FirmwareVersion version) {
        _lock.writeLock().lock();
        int fields = internalSetPendingFirmwareVersion(version);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    /**
     * Sets both versions under one lock hold and sends one notification carrying either or both
     * bits.
     */
    public void setFirmwareVersion(FirmwareVersion version, FirmwareVersion pendingVersion) {
        _lock.writeLock().lock();
        int fields = internalSetFirmwareVersion(version);
        fields |= internalSetPendingFirmwareVersion(pendingVersion);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    /**
     * Same rule as the app version helpers, for the WiFi firmware version.
     */
    protected int internalSetWiFiFirmwareVersion(FirmwareVersion newVersion) {
        if (mWiFiVersion != null && mWiFiVersion.isEqualToVersion(newVersion)) {
            return DEVICE_FIELDS_NONE;
        }

        mWiFiVersion = newVersion;

        return DEVICE_FIELDS_WIFI_VERSION;
    }

    /**
     * Same rule again, for the pending WiFi version.
     */
    protected int internalSetPendingWiFiFirmwareVersion(FirmwareVersion pendingVersion) {
        if (mPendingWiFiVersion != null && mPendingWiFiVersion.isEqualToVersion(pendingVersion)) {
            return DEVICE_FIELDS_NONE;
        }

        mPendingWiFiVersion = pendingVersion;

        return DEVICE_FIELDS_PENDING_WIFI_VERSION;
    }

    public void setWiFiFirmwareVersion(FirmwareVersion version) {
        _lock.writeLock().lock();
        int fields = internalSetWiFiFirmwareVersion(version);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    public void setPendingWiFiFirmwareVersion(FirmwareVersion version) {
        _lock.writeLock().lock();
        int fields = internalSetPendingWiFiFirmwareVersion(version);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    /**
     * WiFi counterpart of the two-argument app version setter: one lock hold and one notification.
     */
    public void setWiFiFirmwareVersion(FirmwareVersion version, FirmwareVersion pendingVersion) {
        _lock.writeLock().lock();
        int fields = internalSetWiFiFirmwareVersion(version);
        fields |= internalSetPendingWiFiFirmwareVersion(pendingVersion);
        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            onUpdate(fields);
        }
    }

    public LocalDevice getSetupDevice() {
        _lock.readLock().lock();
        LocalDevice radio = mSetupDevice;
        _lock.readLock().unlock();

        return radio;
    }

    public long getConfigVersion() {
        _lock.readLock().lock();
        long version = mConfigVersion;
        _lock.readLock().unlock();

        return version;
    }

    public long getDeployedConfigVersion() {
        _lock.readLock().lock();
        long version = mDeployedConfigVersion;
        _lock.readLock().unlock();

        return version;
    }

    public FirmwareVersion getAppVersion() {
        _lock.readLock().lock();
        FirmwareVersion version = mAppVersion;
        _lock.readLock().unlock();

        return version;
    }

    public FirmwareVersion getWiFiVersion() {
        _lock.readLock().lock();
        FirmwareVersion version = mWiFiVersion;
        _lock.readLock().unlock();

        return version;
    }

    public Hardware getHardware() {
        _lock.readLock().lock();
        Hardware hardware = mHardware;
        _lock.readLock().unlock();

        return hardware;
    }

    @Override
    public Key getCommandKey() {
        _lock.readLock().lock();
        Key key = mCommandKey;
        _lock.readLock().unlock();

        return key;
    }

    public Key getAdvertisementKey() {
        _lock.readLock().lock();
        Key key = mAdvertisementKey;
        _lock.readLock().unlock();

        return key;
    }

    public Key getSetupKey() {
        _lock.readLock().lock();
        Key key = mSetupKey;
        _lock.readLock().unlock();

        return key;
    }

    /**
     * Offsets at or past the array length give null. readBroadcastData treats null as an unknown
     * sensor.
     */
    public Sensor getSensor(int offset) {
        _lock.readLock().lock();

        Sensor sensor = null;

        if (offset < mSensors.length) {
            sensor = mSensors[offset];
        }

        _lock.readLock().unlock();

        return sensor;
    }

    /**
     * Returns the stored array itself, not a copy; read() replaces it when the sensor count
     * changes.
     */
    public Sensor[] getSensors() {
        _lock.readLock().lock();
        Sensor[] sensors = mSensors;
        _lock.readLock().unlock();

        return sensors;
    }

    public Room getRoom() {
        _lock.readLock().lock();
        Room room = mRoom;
        _lock.readLock().unlock();

        return room;
    }

    public void setRoom(Room room) {
        _lock.writeLock().lock();
        mRoom = room;
        _lock.writeLock().unlock();
    }

    /**
     * Copies the values into a new list under the read lock, so callers can iterate while the map
     * changes.
     */
    public Collection<Zone> getZones() {
        List<Zone> zones;

        _lock.readLock().lock();

        zones = new ArrayList<>(mZones.values());

        _lock.readLock().unlock();

        return zones;
    }

    /**
     * Snapshot copy for the same reason as getZones.
     */
    public Collection<Group> getGroups() {
        List<Group> groups;

        _lock.readLock().lock();

        groups = new ArrayList<>(mGroups.values());

        _lock.readLock().unlock();

        return groups;
    }

    /**
     * The int counter is widened to long for callers.
     */
    public long getCounter() {
        _lock.readLock().lock();
        long counter = mCounter;
        _lock.readLock().unlock();

        return counter;
    }

    public long getUpToDateCounter() {
        _lock.readLock().lock();
        long counter = mUpToDateCounter;
        _lock.readLock().unlock();

        return counter;
    }

    public FirmwareVersion getPendingAppVersion() {
        _lock.readLock().lock();
        FirmwareVersion version = mPendingAppVersion;
        _lock.readLock().unlock();

        return version;
    }

    public FirmwareVersion getPendingWiFiVersion() {
        _lock.readLock().lock();
        FirmwareVersion version = mPendingWiFiVersion;
        _lock.readLock().unlock();

        return version;
    }

    public Key[] getKeys() {
        _lock.readLock().lock();
        Key[] keys = mKeys;
        _lock.readLock().unlock();

        return keys;
    }

    public boolean isDeleted() {
        _lock.readLock().lock();
        boolean deleted = mDeleted;
        _lock.readLock().unlock();

        return deleted;
    }

    public boolean isNewlyProvisioned() {
        _lock.readLock().lock();
        boolean newlyProvisioned = mNewlyProvisioned;
        _lock.readLock().unlock();

        return newlyProvisioned;
    }

    public void setNewlyProvisioned(boolean newlyProvisioned) {
        _lock.writeLock().lock();
        mNewlyProvisioned = newlyProvisioned;
        _lock.writeLock().unlock();
    }

    /**
     * Callers hold the lock. No current radio gives UNKNOWN. IDLE, AVAILABLE and ACTIVE give
     * UNCONFIGURED, and COMPLETE gives CONFIGURED. Any other setup state leaves UNKNOWN.
     */
    @DeviceStatus
    private int computeStatus() {
        int status = STATUS_UNKNOWN;

        LocalDevice radio = getCurrentLocalDevice();

        if (radio == null) {
            status = STATUS_UNKNOWN;
        } else {
            // setup states IDLE to ACTIVE are not configured yet, COMPLETE is configured
            switch (radio.getSetupState()) {
                case LocalDevice.LOCAL_DEVICE_SETUP_STATE_IDLE:
                case LocalDevice.LOCAL_DEVICE_SETUP_STATE_AVAILABLE:
                case LocalDevice.LOCAL_DEVICE_SETUP_STATE_ACTIVE:
                    status = STATUS_UNCONFIGURED;
                    break;
                case LocalDevice.LOCAL_DEVICE_SETUP_STATE_COMPLETE:
                    status = STATUS_CONFIGURED;
                    break;
            }
        }

        return status;
    }

    /**
     * Runs a full read under the write lock. The finally block releases the lock even if the read
     * throws.
     */
    @DeviceFields
    public int update(Model.Device modelDevice) {
        _lock.writeLock().lock();
        int fields;
        try {
            fields = read(modelDevice);
        } finally {
            _lock.writeLock().unlock();
        }

        return fields;
    }

    /**
     * Touches only orientation, tilt, a positive last-seen time and the up-to-date counter. The
     * counter here only moves forward, while read() accepts any different value. Example: stored 5,
     * incoming 3 is ignored here but taken by update().
     */
    @DeviceFields
    public int partialUpdate(Model.Device modelDevice) {
        _lock.writeLock().lock();

        int fields = DEVICE_FIELDS_NONE;

        // Unlike read(), this copies the incoming orientation and tilt even when they are null.
        if (modelDevice.getOrientation() != mOrientation) {
            mOrientation = modelDevice.getOrientation();
            fields |= DEVICE_FIELDS_ORIENTATION;
        }

        if (modelDevice.getTilt() != mTilt) {
            mTilt = modelDevice.getTilt();
            fields |= DEVICE_FIELDS_TILT;
        }

        // A last-seen value of zero or less counts as absent. A positive value is in seconds and
        // is converted to milliseconds before comparing.
        if (modelDevice.getLastSeen() > 0) {
            Date lastSeen = new Date(modelDevice.getLastSeen() * 1000L);
            if (!lastSeen.equals(mLastSeen)) {
                mLastSeen = lastSeen;
                fields |= DEVICE_FIELDS_LAST_SEEN;
            }
        }

        if (mUpToDateCounter < modelDevice.getUpToDateCounter()) {
            mUpToDateCounter = modelDevice.getUpToDateCounter();
            fields |= DEVICE_FIELDS_UP_TO_DATE_COUNTER;
        }

        _lock.writeLock().unlock();

        return fields;
    }

    /**
     * Unlike read(), this copies the remote values even when they are the Unknown enum value.
     */
    @DeviceFields
    public int updatePresence(Model.ReachabilityBroadcast reachabilityBroadcast) {
        _lock.writeLock().lock();

        int fields = DEVICE_FIELDS_NONE;

        if (reachabilityBroadcast.getReachability() != mRemoteReachability) {
            mRemoteReachability = reachabilityBroadcast.getReachability();
            fields |= DEVICE_FIELDS_REMOTE_REACHABILITY;
        }

        if (reachabilityBroadcast.getStatus() != mRemoteStatus) {
            mRemoteStatus = reachabilityBroadcast.getStatus();
            fields |= DEVICE_FIELDS_REMOTE_STATUS;
        }

        _lock.writeLock().unlock();

        return fields;
    }

    /**
     * Same comparison as updatePresence, but taken from a status message, with a debug log after
     * the lock is released.
     */
    @DeviceFields
    public int updateStatus(Model.DeviceStatus status) {

        _lock.writeLock().lock();

        int fields = DEVICE_FIELDS_NONE;

        if (status.getReachability() != mRemoteReachability) {
            mRemoteReachability = status.getReachability();
            fields |= DEVICE_FIELDS_REMOTE_REACHABILITY;
        }

        if (status.getDeviceConfigurationStatus() != mRemoteStatus) {
            mRemoteStatus = status.getDeviceConfigurationStatus();
            fields |= DEVICE_FIELDS_REMOTE_STATUS;
        }

        _lock.writeLock().unlock();

        if (fields != DEVICE_FIELDS_NONE) {
            L.d("Updated remote reachability on %s to %s (config status to %s)", mID, mRemoteReachability, mRemoteStatus);
        }

        return fields;
    }

    /**
     * Callers hold the write lock, or this is the constructor. Config version and up-to-date
     * counter take any different value. The deployed version must be positive. Remote status and
     * reachability skip their Unknown values. A null stored name always differs. Hardware is
     * replaced when present without raising a flag, and null orientation or tilt is ignored.
     */
    @DeviceFields
    private int read(Model.Device modelDevice) {
        int fields = DEVICE_FIELDS_NONE;

        if (modelDevice.getConfigVersion() != mConfigVersion) {
            mConfigVersion = modelDevice.getConfigVersion();
            fields |= DEVICE_FIELDS_CONFIG_VERSION;
        }

        if (modelDevice.getUpToDateCounter() != mUpToDateCounter) {
            mUpToDateCounter = modelDevice.getUpToDateCounter();
            fields |= DEVICE_FIELDS_UP_TO_DATE_COUNTER;
        }

        if (modelDevice.getDeployedVersion() > 0 && mDeployedConfigVersion != modelDevice.getDeployedVersion()) {
            mDeployedConfigVersion = modelDevice.getDeployedVersion();
            fields |= DEVICE_FIELDS_DEPLOYED_CONFIG_VERSION;
        }

        if (mRemoteStatus != modelDevice.getStatus() && modelDevice.getStatus().compareTo(Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown) != 0) {
            mRemoteStatus = modelDevice.getStatus();
            fields |= DEVICE_FIELDS_REMOTE_STATUS;
        }

        if (mRemoteReachability != modelDevice.getReachability() && modelDevice.getReachability().compareTo(Model.Reachability.ReachabilityUnknown) != 0) {
            mRemoteReachability = modelDevice.getReachability();
            fields |= DEVICE_FIELDS_REMOTE_REACHABILITY;
        }

        if (!modelDevice.getName().equals(mName)) {
            mName = modelDevice.getName();
            fields |= DEVICE_FIELDS_NAME;
        }

        if (modelDevice.hasHardware()) {
            mHardware = new Hardware(modelDevice.getHardware());
        }

        if (modelDevice.getOrientation() != null && (mOrientation == null || modelDevice.getOrientation().compareTo(mOrientation) != 0)) {
            mOrientation = modelDevice.getOrientation();
            fields |= DEVICE_FIELDS_ORIENTATION;
        }

        if (modelDevice.getTilt() != null && (mTilt == null || modelDevice.getTilt().compareTo(mTilt) != 0)) {
            mTilt = modelDevice.getTilt();
            fields |= DEVICE_FIELDS_TILT;
        }

        // Each key of a known kind replaces the matching field, with the last one winning. A kind
        // missing from the new list keeps its previous key, even though mKeys no longer contains
        // it.
        Key key;
        int i, length = modelDevice.getKeysCount();

        mKeys = new Key[length];

        for (i = 0; i < length; i++) {
            key = new Key(modelDevice.getKeys(i));

            switch (key.getKind()) {
                case KindSetup:
                    mSetupKey = key;
                    break;
                case KindBroadcastCommand:
                    mCommandKey = key;
                    break;
                case KindAdvertisement:
                    mAdvertisementKey = key;
                    break;
            }

            mKeys[i] = key;
        }

        length = modelDevice.getSensorsCount();

        // Existing Sensor objects are updated in place by index, so references held elsewhere stay
        // valid across updates. The array follows the incoming count: extra slots are dropped.
        if (mSensors == null) {
            mSensors = new Sensor[length];
        } else if (mSensors.length != length) {
            mSensors = Arrays.copyOf(mSensors, length);
        }

        Model.DeviceSensor modelSensor;
        Sensor sensor;

        for (i = 0; i < length; i++) {
            modelSensor = modelDevice.getSensors(i);

            sensor = mSensors[i];

            if (sensor == null) {
                sensor = new Sensor(modelDevice.getSensors(i), this);
            } else {
                sensor.update(modelSensor);
            }

            mSensors[i] = sensor;
        }

        // Memberships are wiped on every full read. Callers must re-add groups and zones and set
        // the room again after update().
        mGroups.clear();
        mZones.clear();
        mRoom = null;

        return fields;
    }

    public void addGroup(Group group) {
        _lock.writeLock().lock();
        mGroups.put(group.getID(), group);
        _lock.writeLock().unlock();
    }

    public void addZone(Zone zone) {
        _lock.writeLock().lock();
        mZones.put(zone.getID(), zone);
        _lock.writeLock().unlock();
    }

    /**
     * Moves only forward. Example: stored 7 with 7 or 5 incoming returns false; 8 incoming stores
     * it and returns true.
     */
    public boolean setCounter(int counter) {

        if (counter > mCounter) {
            mCounter = counter;
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the value changed, which callers turn into
     * DEVICE_FIELDS_LOCAL_REACHABILITY.
     */
    public boolean setReachability(@DeviceReachability int reachability) {
        _lock.writeLock().lock();
        boolean changes = mLocalReachability != reachability;

        if (changes) {
            mLocalReachability = reachability;
        }

        _lock.writeLock().unlock();

        return changes;
    }

    /**
     * Parses a power measurement broadcast and applies it to the addressed sensor, which may
     * belong to another device in the same location. Parse failures, a deleted device, an unknown
     * device or offset, a stale counter and a failed hash all return no flags. On success it
     * updates the sensor, notifies listeners, sends an observation request and may raise this
     * device's counter.
     */
    @DeviceFields
    private int readBroadcastData(byte[] data) {
        PowerMeasurementBroadcast advertisement;

        try {
            advertisement = new PowerMeasurementBroadcast(data);
        } catch (Throwable e) {
            L.e(e, "error parsing advertisement on device %s: %s", mID.toString(), Hex.encodeHex(data, false));
            return DEVICE_FIELDS_NONE;
        }

        int deviceCounter;
        boolean deleted;

        // Counter and deleted flag are taken as a snapshot, so the hash check and listener calls
        // below run without the lock.
        _lock.readLock().lock();
        deviceCounter = mCounter;
        deleted = mDeleted;
        _lock.readLock().unlock();

        Device device;

        // A different local ID means the broadcast speaks for another device, looked up in the
        // location by that ID cast to short.
        if (advertisement.localDeviceID != mLocalID) {
            device = mLocation.getDeviceByLocalID((short) advertisement.localDeviceID);
        } else {
            device = this;
        }

        if (deleted) {
            return DEVICE_FIELDS_NONE;
        }

        if (device == null) {
            return DEVICE_FIELDS_NONE;
        }

        Sensor sensor = device.getSensor(advertisement.offset);

        if (sensor == null) {
            L.d("Unknown sensor offset: %d", advertisement.offset);
            return DEVICE_FIELDS_NONE;
        }

        int sensorCounter = sensor.getCounter();
        boolean sensorDifferent = sensor.getRawWattage() != advertisement.rawInstant;

        // Skips both the hash and the update when the counter is older than the sensor's, or the
        // same with the wattage unchanged.
        if (sensorCounter > advertisement.counter || (sensorCounter == advertisement.counter && !sensorDifferent)) {
            return DEVICE_FIELDS_NONE;
        }

        // The hash is checked only after the cheap counter test, so repeated broadcasts are
        // rejected without hashing.
        if (!verifyAdvertisement(advertisement.raw, advertisement.mac)) {
            L.d("Failed verifying advertisement: data %s raw %s mac %s ", Hex.encodeHex(data, false), Hex.encodeHex(advertisement.raw, false), Hex.encodeHex(advertisement.mac, false));
            return DEVICE_FIELDS_NONE;
        }

        sensor.read(advertisement);

        // Listeners receive the addressed device, which may not be this one.
        for (Listener listener : getListeners()) {
            listener.onSensorUpdated(device, sensor);
        }

        DeviceManager.getInstance().sendObservationRequest(device, data);

        int fields = DEVICE_FIELDS_NONE;

        // The counter is compared again under the write lock, since another thread may have raised
        // it after the snapshot. Example: snapshot 10, broadcast 12, stored value now 13, so
        // nothing changes.
        if (advertisement.counter > deviceCounter) {
            _lock.writeLock().lock();

            if (advertisement.counter > mCounter) {
                mCounter = (int) advertisement.counter;
                fields |= DEVICE_FIELDS_COUNTER;
            }

            _lock.writeLock().unlock();
        }

        return fields;
    }

    /**
     * Tries this device's advertisement key first, then the location's key. Returns false when
     * neither key exists or neither hash matches.
     */
    public boolean verifyAdvertisement(byte[] raw, byte[] mac) {
        Key advertisementKey;

        _lock.readLock().lock();
        advertisementKey = mAdvertisementKey;
        _lock.readLock().unlock();

        if (advertisementKey != null && internalVerifyAdvertisement(raw, mac, advertisementKey)) {
            return true;
        }

        advertisementKey = mLocation.getAdvertisementKey();

        return advertisementKey != null && internalVerifyAdvertisement(raw, mac, advertisementKey);
    }

    /**
     * NaCl.sodium() loads the library before use. crypto_shorthash computes libsodium's keyed
     * short hash of raw, and MessageDigest.isEqual compares it with mac, returning false when the
     * lengths differ.
     */
    private boolean internalVerifyAdvertisement(byte[] raw, byte[] mac, Key key) {
        NaCl.sodium();

        byte[] hash = new byte[Sodium.crypto_shorthash_bytes()];

        Sodium.crypto_shorthash(hash, raw, raw.length, key.getValue());

        if (MessageDigest.isEqual(hash, mac)) {
            return true;
        }

        return false;
    }

    /**
     * Sends the change mask to every listener; callers invoke it only after releasing the lock.
     */
    private void onUpdate(@DeviceFields int fields) {
        for (Listener listener : getListeners()) {
            listener.onDeviceUpdated(this, fields);
        }
    }

    /**
     * Class name, identity hash in hex and device ID, used in log lines.
     */
    @Override
    public String toString() {
        return String.format("%s@%s (%s)", getClass().getName(), Integer.toHexString(hashCode()), mID.toString());
    }

    /**
     * Builds the map under the read lock so all values come from one consistent state. Dates are
     * written in whole seconds, so 90500 ms becomes 90. Config versions are narrowed to int.
     */
    @Override
    public WritableMap toJSON() {
        WritableMap map = new WritableNativeMap();

        _lock.readLock().lock();

        LocalDevice currentLocalDevice = getCurrentLocalDevice();
        WritableArray sensorIDs = new WritableNativeArray();

        for (Sensor sensor : mSensors) {
            sensorIDs.pushString(sensor.getID().toString());
        }

        map.putString("id", mID.toString());
        map.putInt("localId", mLocalID);
        map.putString("locationId", mLocation.getID().toString());
        map.putString("name", mName);
        map.putDouble("createDate", mDateCreated != null ? mDateCreated.getTime() / 1000 : 0);
        map.putInt("configVersion", (int) mConfigVersion);
        map.putInt("deployedConfigVersion", (int) mDeployedConfigVersion);

        if (mAppVersion != null) {
            map.putString("appVersion", mAppVersion.toString());
        } else {
            map.putNull("appVersion");
        }

        if (mPendingAppVersion != null) {
            map.putString("pendingAppVersion", mPendingAppVersion.toString());
        } else {
            map.putNull("pendingAppVersion");
        }

        if (mWiFiVersion != null) {
            map.putString("wifiVersion", mWiFiVersion.toString());
        } else {
            map.putNull("wifiVersion");
        }

        if (mPendingWiFiVersion != null) {
            map.putString("pendingWifiVersion", mPendingWiFiVersion.toString());
        } else {
            map.putNull("pendingWifiVersion");
        }

        map.putBoolean("newlyProvisioned", mNewlyProvisioned);
        map.putMap("hardware", mHardware.toJSON());

        // Protobuf enums throw from getNumber on UNRECOGNIZED, so 0 is written instead.
        if (mOrientation != Model.Device.DeviceOrientation.UNRECOGNIZED) {
            map.putInt("orientation", mOrientation.getNumber());
        } else {
            map.putInt("orientation", 0);
        }

        if (mTilt != Model.Device.DeviceTilt.UNRECOGNIZED) {
            map.putInt("tilt", mTilt.getNumber());
        } else {
            map.putInt("tilt", 0);
        }

        map.putInt("localReachability", mLocalReachability);

        if (mRemoteReachability != null) {
            map.putInt("remoteReachability", mRemoteReachability.getNumber());
        } else {
            map.putInt("remoteReachability", 0);
        }

        if (currentLocalDevice != null) {
            map.putString("activeLocalDeviceId", currentLocalDevice.getMAC().toString());
        } else {
            map.putNull("activeLocalDeviceId");
        }

        map.putInt("counter", mCounter);
        map.putInt("upToDateCounter", mUpToDateCounter);
        // Status is computed from the current radio here, not stored.
        map.putInt("status", computeStatus());

        if (mRoom != null) {
            map.putString("roomId", mRoom.getID().toString());
        } else {
            map.putNull("roomId");
        }

        if (mLastSeen != null) {
            map.putDouble("lastSeen", mLastSeen.getTime() / 1000);
        } else {
            map.putNull("lastSeen");
        }

        map.putArray("sensorIds", sensorIDs);

        _lock.readLock().unlock();

        return map;
    }

    /**
     * Radio connection and orientation callbacks are accepted but cause no change to the device.
     */
    @Override
    public void onChangedOrientation(LocalDevice radio, Model.Device.DeviceOrientation orientation) {

    }

    @Override
    public void onUpdate(LocalDevice radio, int fields) {

    }

    @Override
    public void onConnected(LocalDevice radio) {

    }

    @Override
    public void onDisconnected(LocalDevice radio, Throwable error) {

    }

    @Override
    public void onFailedToConnect(LocalDevice radio, Throwable error) {

    }

    /**
     * Uses the same most-recent switch as touchLocalDevice but does not refresh reachability or
     * app version. The broadcast is then parsed, and listeners are notified only when the combined
     * mask is non-empty.
     */
    @Override
    public void onBroadcastData(LocalDevice radio, byte[] data) {
        _lock.writeLock().lock();

        boolean update = false;

        if (mSetupDevice == radio) {
            if (mCommMostRecent) {
                mCommMostRecent = false;
                update = true;
            }
        } else if (mCommDevice == radio && !mCommMostRecent) {
            mCommMostRecent = true;
            update = true;
        }

        _lock.writeLock().unlock();

        int fields = update ? DEVICE_FIELDS_ACTIVE_DEVICE : DEVICE_FIELDS_NONE;

        fields |= readBroadcastData(data);

        if (fields != DEVICE_FIELDS_NONE) {
            checkForNewlySetup(fields);

            for (Listener listener : getListeners()) {
                listener.onDeviceUpdated(this, fields);
            }
        }
    }

    /**
     * onDeviceUpdated carries a DEVICE_FIELDS_* mask. onSensorUpdated is called for the device
     * that owns the updated sensor.
     */
    public interface Listener {
        void onDeviceUpdated(Device device, int fields);

        void onSensorUpdated(Device device, Sensor sensor);
    }
}
