// Stand-in for the product's cloud service (the server that commands the plugs): what that server
// keeps about one plug. The plug stand-in is built from it, so it holds everything a plug needs that
// the app reads from the server: MACs, setup key, device and local ids, keys, room and location
// command targets, firmware versions, reachability and relay state.
package com.veldanex.bunny.standin;

import com.veldanex.protocol.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server writes these fields (under its lock); other threads may read them at any time. The
 * fields after {@link #software} are set when the plug is bound to a location (provisioned) and are
 * 0 or null while it is not.
 */
public final class DeviceRecord {

    /** One outlet of the plug; its offset is its index in {@link #sensors}. */
    public static final class SensorRecord {
        public final int offset;
        public volatile long sensorId;
        public volatile String name = "";
        public volatile String icon = "";
        public volatile int counter;
        public volatile float instant;
        public volatile float voltage;
        /** Model.RelayState number: OFF 0, ON 15. */
        public volatile int relayState;
        /** Model.OutletState number: Unplugged 1, PluggedIn 2. */
        public volatile int outletState = Model.OutletState.OutletStatePluggedIn.getNumber();
        public volatile List<Model.SensorLock> locks = Collections.emptyList();

        SensorRecord(int offset) {
            this.offset = offset;
        }
    }

    /** Communication radio, "AA:BB:CC:DD:EE:FF". */
    public final String commMac;
    /** Setup radio, or null when the plug has only the communication radio. */
    public final String setupMac;
    /** Model.Key.Kind.KindSetup, 32 bytes: the plug has it from the factory. */
    public final byte[] setupKey;
    public final Model.HardwareModel model;
    public final long hardwareId;
    public final String serial;
    public final List<SensorRecord> sensors;
    /** What the server knows of the plug's software, by package (installed and pending versions). */
    public final Map<Model.Software.Package, Model.Software> software = new ConcurrentHashMap<>();

    /** True once the plug acknowledged its bind; false again after unbind or deprovision. */
    public volatile boolean bound;
    /** Deleted by the user and waiting to be deprovisioned (listed in deleted_devices). */
    public volatile boolean deleted;
    /** The plug answers the server's tunnel operations (bind, unbind, config) with a failure. */
    public volatile boolean failsSetup;
    public volatile long deviceId;
    public volatile int localId;
    public volatile long locationId;
    public volatile String name;
    /** Seconds since the epoch. */
    public volatile long createdAt;
    /** Model.Key.Kind.KindBroadcastCommand, 32 bytes. */
    public volatile byte[] commandKey;
    /** Model.Key.Kind.KindAdvertisement, 16 bytes. */
    public volatile byte[] advertisementKey;
    public volatile int locationLocalId;
    public volatile byte[] locationCommandKey;
    public volatile byte[] locationAdvertisementKey;
    /** The room the plug is in (0 if none), a command target like the plug itself. */
    public volatile long roomId;
    public volatile int roomLocalId;
    public volatile byte[] roomCommandKey;
    public volatile long configVersion;
    public volatile long deployedVersion;
    public volatile int upToDateCounter;
    public volatile long counter;
    public volatile Model.Reachability reachability = Model.Reachability.ReachabilityUnknown;
    public volatile Model.DeviceConfigurationStatus status =
            Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown;
    /** Seconds since the epoch of the last observation or status report. */
    public volatile long lastSeen;
    public final List<Model.DeviceEvent> events = Collections.synchronizedList(new ArrayList<>());

    DeviceRecord(String commMac, String setupMac, byte[] setupKey, Model.HardwareModel model,
                 long hardwareId, int outlets) {
        this.commMac = commMac;
        this.setupMac = setupMac;
        this.setupKey = setupKey.clone();
        this.model = model;
        this.hardwareId = hardwareId;
        this.serial = "SN" + hardwareId;
        List<SensorRecord> list = new ArrayList<>();
        for (int i = 0; i < outlets; i++) {
            list.add(new SensorRecord(i));
        }
        this.sensors = Collections.unmodifiableList(list);
    }

    /** The installed version of a package, or null if the server knows none. */
    public String installedVersion(Model.Software.Package pkg) {
        Model.Software s = software.get(pkg);
        return s == null || s.getInstalledVersion().isEmpty() ? null : s.getInstalledVersion();
    }

    public SensorRecord sensorById(long sensorId) {
        for (SensorRecord s : sensors) {
            if (s.sensorId == sensorId) {
                return s;
            }
        }
        return null;
    }

    /** Forgets everything the bind gave the plug, as a factory reset does. */
    void reset() {
        bound = false;
        deleted = false;
        deviceId = 0;
        localId = 0;
        locationId = 0;
        name = null;
        createdAt = 0;
        commandKey = null;
        advertisementKey = null;
        locationLocalId = 0;
        locationCommandKey = null;
        locationAdvertisementKey = null;
        roomId = 0;
        roomLocalId = 0;
        roomCommandKey = null;
        configVersion = 0;
        deployedVersion = 0;
        upToDateCounter = 0;
        counter = 0;
        reachability = Model.Reachability.ReachabilityUnknown;
        status = Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown;
        lastSeen = 0;
        events.clear();
        for (SensorRecord s : sensors) {
            s.sensorId = 0;
            s.name = "";
            s.icon = "";
            s.counter = 0;
            s.locks = Collections.emptyList();
        }
    }
}
