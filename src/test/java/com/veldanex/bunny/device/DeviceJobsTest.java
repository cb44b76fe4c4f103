package com.veldanex.bunny.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.google.protobuf.ByteString;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Device module's jobs and the plug's live data, with the stand-in server and plug. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final String EMAIL = "ada@example.com";
    private static final String MAC = "AA:BB:CC:00:00:01";
    private static final int ON = Model.RelayState.ON_VALUE;
    private Host host;

    /** The app's tasks outlive the test: the logout ends them before the next test's app starts. */
    @After
    public void logOut() throws Exception {
        host.logout();
    }

    /** The host's plug, bound to Ada's home, with Ada logged in and Bluetooth on. */
    private static DeviceRecord start(Host host) throws Exception {
        DeviceRecord plug = host.server.plug(MAC);
        host.server.bindPlug(plug, EMAIL);
        login(host);
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.enableBluetooth", 5000);
        return plug;
    }

    @Test
    public void setDeviceStateSendsTheSealedCommandToThePlugAndTheServer() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = start(host);

        assertEquals("resolve null", host.call("Device.setDeviceState \"" + plug.deviceId + "\" 0 " + ON, 5000));
        waitFor(host, () -> host.plug.relayState(0) == ON);
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated") && e.contains("\"powerLevel\":15")));

        // The advertisement: nonce bytes 1-7 (counter 24 BE, target LE, requester LE), then the
        // command byte (offset << 4 | state) sealed with the plug's command key under that nonce.
        byte[] ad = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(666);
        // Ada's phone is the account's first client: local id 1.
        byte[] nonce = {0, 0, 0, 1, (byte) plug.localId, (byte) (plug.localId >> 8), 1, 0};
        assertArrayEquals(Arrays.copyOfRange(nonce, 1, 8), Arrays.copyOf(ad, 7));
        assertArrayEquals(new byte[]{0x0F}, AEAD.decrypt(Arrays.copyOfRange(ad, 7, ad.length), plug.commandKey, nonce));
        // The same sealed command goes to the server, split into command and tag.
        waitFor(host, () -> host.server.controls().size() == 1);
        Control.ControlRequest sent = host.server.controls().get(0);
        assertEquals(plug.deviceId, sent.getTargetId());
        assertEquals(1, sent.getCounter());
        assertEquals(ON, sent.getState());
        assertEquals(ByteString.copyFrom(ad, 7, ad.length - 7), sent.getCommand().concat(sent.getTag()));

        assertEquals("reject 1001 unknown device ID", host.call("Device.setDeviceState \"999\" 0 " + ON, 5000));
    }

    @Test
    public void setDeviceStateAndStartWiFiConfigTaskRejectWhileTheAppIsStopped() throws Exception {
        host = new Host(System.out);
        // The activity stops: the modules are told the service is disconnected.
        host.activity.pause().stop();
        assertEquals("reject 1001 not connected", host.call("Device.setDeviceState \"7\" 0 " + ON, 5000));
        assertEquals("reject 1001 not connected", host.call("Device.startWiFiConfigTask \"7\"", 5000));
        host.activity.restart().resume();
    }

    @Test
    public void updateDeviceAndDeleteDeviceChangeTheServerAndItsErrorsReject() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = start(host);

        assertEquals("resolve null", host.call("Device.updateDevice {\"id\":\"" + plug.deviceId + "\",\"name\":\"Lamp\","
                + "\"sensors\":[{\"name\":\"Desk\",\"icon\":\"lamp\",\"locks\":[{\"type\":1,\"allowOverride\":true}]}]}", 5000));
        assertEquals("Lamp", plug.name);
        assertEquals("Desk", plug.sensors.get(0).name);
        assertEquals("lamp", plug.sensors.get(0).icon);
        assertEquals(Model.SensorLock.newBuilder().setTypeValue(1).setAllowOverride(true).build(), plug.sensors.get(0).locks.get(0));
        assertEquals("reject 4004 unknown device", host.call("Device.updateDevice {\"id\":\"999\",\"name\":\"X\",\"sensors\":[]}", 5000));

        assertEquals("resolve null", host.call("Device.deleteDevice \"" + plug.deviceId + "\"", 5000));
        assertTrue(plug.deleted || !plug.bound);
        assertEquals("reject 4004 unknown device", host.call("Device.deleteDevice \"" + plug.deviceId + "\"", 5000));
    }

    @Test
    public void aLocationUpdateGivingTheDeviceASecondOutletAddsItsSensor() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = host.server.plug(MAC);
        host.server.bindPlug(plug, EMAIL);
        login(host);

        long sensorId = plug.sensors.get(0).sensorId;
        broadcast(host, Model.Broadcast.newBuilder().addLocations(Model.LocationBroadcast.newBuilder()
                .setType(Model.BroadcastType.BroadcastTypeUpdate)
                .setLocation(Model.Location.newBuilder().setLocationId(plug.locationId).setName("Home")
                        .addDevices(Model.Device.newBuilder().setDeviceId(plug.deviceId).setLocalId(plug.localId)
                                .setName("Smart Plug")
                                .addSensors(Model.DeviceSensor.newBuilder().setSensorId(sensorId).setOffset(0))
                                .addSensors(Model.DeviceSensor.newBuilder().setSensorId(9999).setOffset(1))))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event configChanged")
                && e.contains("\"sensorIds\":[\"" + sensorId + "\",\"9999\"]")));
    }

    @Test
    public void plugAndServerBroadcastsGiveEventsAndReachabilityReachesTheServer() throws Exception {
        host = new Host(System.out);
        // A second plug of Ada's that the phone never hears: reported unreachable once the config loads.
        DeviceRecord away = host.server.registerPlug("AA:BB:CC:00:00:02", new byte[32]);
        host.server.bindPlug(away, EMAIL);
        DeviceRecord plug = start(host);
        waitFor(host, () -> away.reachability == Model.Reachability.ReachabilityUnreachable);

        // The plug's broadcasts after it switched: the events, and an observation for the server.
        host.call("Device.setDeviceState \"" + plug.deviceId + "\" 0 " + ON, 5000);
        long sensorId = plug.sensors.get(0).sensorId;
        String device = "event deviceUpdated {\"device\":{\"id\":\"" + plug.deviceId + "\",";
        waitFor(host, () -> host.events.contains("event sensorUpdated {\"sensor\":{\"id\":\"" + sensorId + "\",\"deviceId\":\""
                + plug.deviceId + "\",\"offset\":0,\"name\":\"Outlet\",\"icon\":\"\",\"counter\":1,\"wattage\":60.0,"
                + "\"voltage\":121.0,\"manualOverride\":0,\"outletState\":2,\"powerLevel\":15,\"ruleIds\":[],\"locks\":[]}}"));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"counter\":1,")));
        waitFor(host, () -> plug.sensors.get(0).relayState == ON);

        // The server's broadcasts: sensor, device, reachability and status.
        broadcast(host, Model.Broadcast.newBuilder().addSensors(Model.SensorBroadcast.newBuilder()
                .setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                .setSensor(Model.DeviceSensor.newBuilder().setSensorId(sensorId).setCounter(2).setInstant(0)
                        .setVoltage(119).setRelayState(Model.RelayState.OFF)
                        .setOutletState(Model.OutletState.OutletStatePluggedIn))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated")
                && e.contains("\"counter\":2,\"wattage\":0.0,\"voltage\":119.0,") && e.contains("\"powerLevel\":0,")));
        broadcast(host, Model.Broadcast.newBuilder().addDevices(Model.DeviceBroadcast.newBuilder()
                .setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                .setDevice(Model.Device.newBuilder().setDeviceId(plug.deviceId).setUpToDateCounter(1))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"upToDateCounter\":1,")));
        broadcast(host, Model.Broadcast.newBuilder().addReachability(Model.ReachabilityBroadcast.newBuilder()
                .setDeviceId(plug.deviceId).setReachability(Model.Reachability.ReachabilityUnreachable)));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"remoteReachability\":2,")));
        broadcast(host, Model.Broadcast.newBuilder().addDeviceStatus(Model.DeviceStatusBroadcast.newBuilder()
                .setLocationId(plug.locationId).setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                .addDevices(Model.DeviceStatus.newBuilder().setDeviceId(plug.deviceId)
                        .setReachability(Model.Reachability.ReachabilityReachable)
                        .putSensors(sensorId, Model.SensorStatus.newBuilder().setSensorId(sensorId).setCounter(3)
                                .setRelayState(ON).setInstant(60).setOutletState(2).setVoltage(121).build()))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"remoteReachability\":1,")));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated") && e.contains("\"counter\":3,")));

        // The plug goes (the scanner expires it after 10 s unheard), then comes back.
        host.plug.stop();
        waitFor(host, 15000, () -> plug.reachability == Model.Reachability.ReachabilityUnreachable);
        host.plug.start();
        waitFor(host, () -> plug.reachability == Model.Reachability.ReachabilityReachable);
    }

    /** A sensor status with an outlet state this app does not know: the event gives it as null. */
    @Test
    public void aSensorStatusWithAnUnknownOutletStateGivesItAsNull() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = start(host);
        long sensorId = plug.sensors.get(0).sensorId;
        broadcast(host, Model.Broadcast.newBuilder().addDeviceStatus(Model.DeviceStatusBroadcast.newBuilder()
                .setLocationId(plug.locationId).setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                .addDevices(Model.DeviceStatus.newBuilder().setDeviceId(plug.deviceId)
                        .putSensors(sensorId, Model.SensorStatus.newBuilder().setSensorId(sensorId).setCounter(3)
                                .setRelayState(ON).setInstant(60).setOutletState(99).setVoltage(121).build()))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated")
                && e.contains("\"counter\":3,") && e.contains("\"outletState\":null,")));
    }

    @Test
    public void serverReportsOnADeviceOfUnknownReachabilityAreKeptAndOutliveARestart() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = host.server.plug(MAC);
        host.server.bindPlug(plug, EMAIL);
        // The server knows no reachability of the plug yet; the phone, not hearing it, reports it unreachable.
        plug.reachability = Model.Reachability.ReachabilityUnknown;
        login(host);
        waitFor(host, () -> plug.reachability == Model.Reachability.ReachabilityUnreachable);
        // The app starts again: its socket's drop resets the remote reachabilities, then it logs in.
        host.events.clear();
        host.restart();
        waitFor(host, 20000, () -> host.events.contains("event clientStateChanged {\"state\":4}"));
        // The socket loads the config once it has logged in, and then reports the phone's own
        // reachabilities; the broadcasts wait for that load, so that the report comes before them.
        waitFor(host, () -> host.events.subList(host.events.indexOf("event clientStateChanged {\"state\":4}"),
                host.events.size()).stream().anyMatch(e -> e.startsWith("event configChanged")));

        String device = "event deviceUpdated {\"device\":{\"id\":\"" + plug.deviceId + "\",";
        broadcast(host, Model.Broadcast.newBuilder().addDevices(Model.DeviceBroadcast.newBuilder()
                .setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                .setDevice(Model.Device.newBuilder().setDeviceId(plug.deviceId).setLastSeen(1700000000))));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"lastSeen\":1.7E9,")));

        // Another phone hears the plug now; a remote change is not reported back as the phone's own.
        plug.reachability = Model.Reachability.ReachabilityReachable;
        broadcast(host, Model.Broadcast.newBuilder().addReachability(Model.ReachabilityBroadcast.newBuilder()
                .setDeviceId(plug.deviceId).setReachability(Model.Reachability.ReachabilityReachable)));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith(device) && e.contains("\"remoteReachability\":1,")));
        host.idle(500);
        assertEquals(Model.Reachability.ReachabilityReachable, plug.reachability);
    }

    @Test
    public void aControlFromAnotherPhoneIsRelayedToThePlugAndAcknowledged() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = start(host);

        // Another phone of the account (client local id 9) switched the plug on: command 0x0F.
        int phone = 9;
        byte[] nonce = {0, 0, 0, 1, (byte) plug.localId, (byte) (plug.localId >> 8), (byte) phone, 0};
        byte[] sealed = AEAD.encrypt(new byte[]{0x0F}, plug.commandKey, nonce);
        broadcast(host, Model.Broadcast.newBuilder().addControls(Model.ControlBroadcast.newBuilder()
                .setRequestId(4242).setCounter(1).setRequesterLocalId(phone).setTargetLocalId(plug.localId)
                .setState(ON).setOffset(0)
                .setCommand(ByteString.copyFrom(sealed, 0, sealed.length - 16))
                .setTag(ByteString.copyFrom(sealed, sealed.length - 16, 16))));
        waitFor(host, () -> host.plug.relayState(0) == ON);
        waitFor(host, () -> host.server.controlAcks().contains(4242L));
    }

    @Test
    public void aPowerBroadcastWithAWrongSignatureOrAnOldCounterChangesNothing() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = start(host);
        host.call("Device.setDeviceState \"" + plug.deviceId + "\" 0 " + ON, 5000);
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated") && e.contains("\"counter\":1,")));

        byte[] wrongKey = plug.advertisementKey.clone();
        wrongKey[0] ^= 1;
        hear(offBroadcast(plug.localId, 2, wrongKey));
        // The plug's broadcast from before it switched.
        hear(offBroadcast(plug.localId, 0, plug.advertisementKey));
        // A newer one, rightly signed, is taken; the two before it changed nothing.
        hear(offBroadcast(plug.localId, 3, plug.advertisementKey));
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event sensorUpdated") && e.contains("\"counter\":3,")));
        assertTrue(host.events.stream().noneMatch(e -> e.startsWith("event sensorUpdated")
                && (e.contains("\"counter\":0,") || e.contains("\"counter\":2,"))));
    }

    /** Service data of a power broadcast from outlet 0, off (0 W, 121 V), signed with this key. */
    private static byte[] offBroadcast(int localId, int counter, byte[] key) {
        byte[] b = {(byte) (counter >> 24 & 0x0F), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter,
                (byte) localId, (byte) (localId >> 8), 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] hash = new byte[8];
        Sodium.crypto_shorthash(hash, Arrays.copyOf(b, 12), 12, key);
        System.arraycopy(hash, 0, b, 12, 8);
        return b;
    }

    /** The app's scans hear one advertisement from the plug's radio with this service data. */
    private static void hear(byte[] serviceData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0x98, (byte) 0xFE, 23, 0x16, (byte) 0x98, (byte) 0xFE};
        byte[] record = Arrays.copyOf(head, head.length + serviceData.length);
        System.arraycopy(serviceData, 0, record, head.length, serviceData.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(record), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Logs Ada in; the logout first drops any socket that an earlier test in this JVM left open on
     * its own server (the app's singletons outlive Robolectric's reset).
     */
    private static void login(Host host) throws Exception {
        host.call("Account.login \"" + EMAIL + "\" \"ada-password\"", 20000);
        host.logout();
        host.events.clear();
        host.call("Account.login \"" + EMAIL + "\" \"ada-password\"", 20000);
        waitFor(host, 20000, () -> host.events.contains("event clientStateChanged {\"state\":4}"));
        // The config loads over HTTP, then again once the socket connects; the tests' broadcasts
        // wait for both, so that they land on the loaded config.
        waitFor(host, () -> host.events.stream().filter(e -> e.startsWith("event configChanged")
                && e.contains("\"deviceIds\":[\"")).count() >= 2);
    }

    private static void broadcast(Host host, Model.Broadcast.Builder broadcast) {
        host.server.broadcast(EMAIL, broadcast.build());
    }

    private static void waitFor(Host host, BooleanSupplier condition) {
        waitFor(host, 10000, condition);
    }

    private static void waitFor(Host host, long ms, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
