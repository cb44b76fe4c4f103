package com.veldanex.bunny.localdevice;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bluetooth.Constants;
import com.veldanex.bunny.bubbles.Stream;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.bunny.standin.Plug;
import com.veldanex.bunny.tasks.TaskEngineTest.Reply;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the plugs nearby (Bluetooth state, plugs in range, taps, provisioning, Wi-Fi setup),
 * run as JavaScript runs them, with the stand-in plug and server.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    private static final String PLUG = "AA:BB:CC:00:00:01";
    private static final String HOME = "2";
    private Host host;
    private final List<Plug> plugs = new ArrayList<>();

    /** Logged in, with Bluetooth turned on through the enable flow; the host's plug is in range. */
    @Before
    public void logInWithBluetooth() throws Exception {
        host = new Host(System.out);
        plugs.add(host.plug);
        int mark = host.events.size();
        assertTrue(host.call("Account.login \"ada@example.com\" \"ada-password\"", 20000).startsWith("resolve"));
        // Both config loads (HTTP, then the socket's) are in before a test binds the plug.
        await(await(mark, "event configChanged", "\"Home\"") + 1, "event configChanged", "\"Home\"");
        host.call("Permissions.resumeEnable", 5000);
        host.idle(100);
        host.call("Permissions.resumeEnable", 5000);
        host.idle(100);
        host.call("Permissions.enableBluetooth", 5000);
        await(0, "event localDeviceDiscovered", PLUG);
    }

    /**
     * The singletons outlive the test: log out, drop the plugs in range and turn Bluetooth off.
     * The logout comes first, while the plugs still answer the app's disconnects.
     */
    @After
    public void logOut() throws Exception {
        host.logout();
        for (Plug plug : plugs) {
            plug.stop();
        }
        host.bluetoothOff();
        host.server.shutdown();
    }

    @Test
    public void bluetoothStateFollowsTheAdapterOffAndOn() throws Exception {
        assertEquals("resolve 3", host.call("Bluetooth.state", 5000));
        int mark = host.events.size();
        host.bluetoothOff();
        assertEquals("resolve 4", host.call("Bluetooth.state", 5000));
        // The user turns it on again through the enable flow, answering the system's dialog.
        host.call("Permissions.resumeEnable", 5000);
        host.idle(100);
        assertEquals("resolve 3", host.call("Bluetooth.state", 5000));
        List<String> seen = new ArrayList<>();
        for (String line : host.events.subList(mark, host.events.size())) {
            if (line.startsWith("event stateChanged") || line.startsWith("dialog")) {
                seen.add(line);
            }
        }
        assertEquals(Arrays.asList("event stateChanged {\"state\":4}",
                "dialog " + BluetoothAdapter.ACTION_REQUEST_ENABLE,
                "event stateChanged {\"state\":3}"), seen);
    }

    /** Bluetooth turned on while location is not allowed leaves the state unauthorized. */
    @Test
    public void bluetoothOnWithoutLocationIsUnauthorized() throws Exception {
        host.bluetoothOff();
        shadowOf(host.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        host.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.idle(0);
        assertEquals("resolve 2", host.call("Bluetooth.state", 5000));
    }

    /** Location denied stops the scan; allowed again, one scan runs. */
    @Test
    public void scanStopsWithoutLocationAndRunsOnceWhenAllowed() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(host.application).denyPermissions(location);
        LocationStateManager.getInstance().onActivityResult(21204);
        assertEquals("resolve 2", host.call("Bluetooth.state", 5000));
        shadowOf(host.application).grantPermissions(location);
        LocationStateManager.getInstance().onActivityResult(21204);
        assertEquals("resolve 3", host.call("Bluetooth.state", 5000));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    /** A plug comes into range, changes its setup state and goes away: it leaves the list. */
    @Test
    public void plugsInRangeAreListedUpdatedAndExpire() throws Exception {
        JsonObject listed = resolve("LocalDevice.localDevices").getAsJsonObject(PLUG);
        assertEquals("Bluetooth-" + PLUG, listed.getAsJsonObject("mac").get("mac").getAsString());
        assertEquals(1, listed.get("setupState").getAsInt());
        int mark = host.events.size();
        host.plug.setSetupState(Plug.SETUP_AVAILABLE);
        await(mark, "event localDeviceUpdated", "\"setupState\":2");
        host.plug.stop();
        // Unseen for 10 s, it expires.
        await(mark, "event localDeviceExpired", PLUG, 15000);
        assertEquals(0, resolve("LocalDevice.localDevices").size());
    }

    /** A plug heard with its firmware version but no setup state byte keeps that version. */
    @Test
    public void firmwareHeardWithoutServiceDataIsKept() throws Exception {
        // Flags, service FE98, then company 8344's data with the version at bytes 8 to 10.
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) 0x98, (byte) 0xFE,
                14, (byte) 0xFF, (byte) 0x98, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 10, 3, 2};
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:0F"),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (int i = 0; i < 2; i++) {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter()
                    .getBluetoothLeScanner()).getActiveScans()) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        await(0, "event localDeviceDiscovered", "AA:BB:CC:00:00:0F");
        host.idle(100);
        assertEquals("10.3.2", String.valueOf(LocalDeviceManager.getInstance().getLocalDeviceByMAC(
                new HardwareMAC(Model.MACAddress.Type.Bluetooth, "AA:BB:CC:00:00:0F")).getFirmwareVersion()));
    }

    /** The service went away: listing the plugs in range and provisioning one reject. */
    @Test
    public void callsRejectWhileTheServiceIsNotConnected() throws Exception {
        ((LocalDeviceBridge) host.modules.get("LocalDevice")).onServiceDisconnected();
        assertEquals("reject 1001 missing local device manager", host.call("LocalDevice.localDevices", 5000));
        assertEquals("reject 1001 missing local device manager",
                host.call("LocalDevice.startProvisionTask \"" + PLUG + "\" \"" + HOME + "\"", 5000));
    }

    @Test
    public void tapIsHeardOnlyWhileListening() throws Exception {
        assertEquals("resolve null", host.call("LocalDevice.startListeningForTap", 5000));
        int mark = host.events.size();
        host.plug.setSetupState(Plug.SETUP_AVAILABLE);
        int tapped = await(mark, "event localDeviceTapped", "\"setupState\":2");
        assertEquals("resolve null", host.call("LocalDevice.stopListeningForTap", 5000));
        host.plug.setSetupState(Plug.SETUP_IDLE);
        mark = await(tapped, "event localDeviceUpdated", "\"setupState\":1");
        host.plug.setSetupState(Plug.SETUP_AVAILABLE);
        await(mark, "event localDeviceUpdated", "\"setupState\":2");
        host.idle(500);
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("event localDeviceTapped")).count());
    }

    @Test
    public void provisionBindsThePlugAndFollowsWithWiFiSetup() throws Exception {
        // A plug model set up with Wi-Fi afterwards comes into range.
        DeviceRecord record = host.server.registerPlug("AA:BB:CC:00:00:02", null, new byte[32],
                Model.HardwareModel.HardwareModelStringer);
        Plug stringer = new Plug(record);
        plugs.add(stringer);
        stringer.start();
        await(0, "event localDeviceDiscovered", "AA:BB:CC:00:00:02");
        assertEquals("reject 1001 unknown local device",
                host.call("LocalDevice.startProvisionTask \"AA:BB:CC:00:00:09\" \"" + HOME + "\"", 5000));

        JsonObject task = resolve("LocalDevice.startProvisionTask \"AA:BB:CC:00:00:02\" \"" + HOME + "\"");
        int done = await(0, "event taskCompleted", "{\"task\":{\"id\":\"" + task.get("id").getAsString() + "\"");
        JsonObject completed = json(host.events.get(done));
        assertEquals(4, completed.getAsJsonObject("task").get("status").getAsInt());
        String deviceId = Long.toString(record.deviceId);
        assertEquals(deviceId, completed.getAsJsonObject("result").get("id").getAsString());
        assertEquals(9, completed.getAsJsonObject("followup").get("type").getAsInt());
        assertEquals(deviceId, completed.getAsJsonObject("followup").get("deviceId").getAsString());
        assertTrue(resolve("Config.get").getAsJsonObject("devices").has(deviceId));
    }

    @Test
    public void wiFiSetupListsNetworksAndJoinsOne() throws Exception {
        // The host's plug has the network "Home" (WPA2, "home-password") in reach.
        String task = startWiFiSetup(PLUG);
        int listed = await(0, "event taskUpdated", "\"networks\":{\"486f6d65\":{\"name\":\"Home\"");
        int joined = joinHome(task, listed);
        JsonObject config = json(host.events.get(joined)).getAsJsonObject("task").getAsJsonObject("config");
        assertEquals("Home", config.get("name").getAsString());
        assertEquals(3, config.get("currantState").getAsInt());
        assertTrue(config.get("ip").getAsString().startsWith("192.168.1."));
    }

    /** The plug goes out of range as the user sends the password: the call is rejected. */
    @Test
    public void wiFiSetupRejectsAConfigThePlugDoesNotGet() throws Exception {
        String task = startWiFiSetup(PLUG);
        await(0, "event taskUpdated", "\"networks\":{\"486f6d65\":{\"name\":\"Home\"");
        host.plug("away");
        assertTrue(host.call("Tasks.sendMessage \"" + task
                + "\" {\"ssid\":\"486f6d65\",\"password\":\"home-password\"}", 10000).startsWith("reject "));
    }

    /** The Wi-Fi task sends through the radio it connected to, though the plug's setup radio was heard since. */
    @Test
    public void wiFiSetupJoinsWhileTheSetupRadioIsHeardLast() throws Exception {
        DeviceRecord record = host.server.registerPlug("AA:BB:CC:00:00:04", "AA:BB:CC:00:00:05", new byte[32],
                Model.HardwareModel.HardwareModelStringer);
        Plug stringer = new Plug(record);
        plugs.add(stringer);
        stringer.addWiFiNetwork("Home", 3, "home-password");
        // Its clock set, the plug is heard on its communication radio alone: the task connects to that.
        ReflectionHelpers.setField(stringer, "mClockOffset", 0L);
        stringer.start();
        String task = startWiFiSetup("AA:BB:CC:00:00:04");
        int listed = await(0, "event taskUpdated", "\"networks\":{\"486f6d65\":{\"name\":\"Home\"");
        // Its clock unset, it is heard on its setup radio too, after the communication radio.
        ReflectionHelpers.setField(stringer, "mClockOffset", -1L);
        await(listed, "event localDeviceDiscovered", "AA:BB:CC:00:00:05");
        HardwareMAC setup = new HardwareMAC(Model.MACAddress.Type.Bluetooth, "AA:BB:CC:00:00:05");
        assertEquals(LocalDeviceManager.getInstance().getLocalDeviceByMAC(setup),
                DeviceManager.getInstance().getDeviceByMAC(setup).getLocalDevice());
        joinHome(task, listed);
    }

    /** While a request waits for its reply, a reply carrying another message id is not taken for it. */
    @Test
    public void aReplyForAnotherMessageIdIsNotTaken() throws Exception {
        LocalDevice plug = scanningForWiFi();
        Key key = DeviceManager.getInstance().getDeviceByMAC(plug.getMAC()).getSetupKey();
        Map<Integer, TLVList> taken = new ConcurrentHashMap<>();
        TLVList request = new TLVList();
        request.add(new TLVElement(48, new byte[0]));
        plug.sendLocalMessage(Bubbles.Message.Destination.DestinationWiFi, request, key, 5, new Reply(48, taken));
        // The request is queued and its first packet written; the plug has not answered yet.
        shadowOf(Looper.getMainLooper()).idle();
        TLVList other = new TLVList();
        other.add(new TLVElement(253, new byte[]{(byte) 0xFF, (byte) 0xFF}));
        other.add(new TLVElement(254, "another's".getBytes(StandardCharsets.UTF_8)));
        notifyApp(sealed(other, key));
        long end = System.currentTimeMillis() + 5000;
        while (!taken.containsKey(48) && System.currentTimeMillis() < end) {
            host.idle(20);
        }
        assertNotNull("no reply taken", taken.get(48));
        List<Integer> types = new ArrayList<>();
        for (TLVElement e : taken.get(48)) {
            types.add(e.type);
        }
        assertTrue(types.toString(), types.contains(0x80 | 48));
        assertFalse(types.toString(), types.contains(254));
    }

    /** A request queued while the last packet of a ping is in flight goes out once that ping is done. */
    @Test
    public void aRequestQueuedBehindAPingGoesOut() throws Exception {
        LocalDevice plug = scanningForWiFi();
        Key key = DeviceManager.getInstance().getDeviceByMAC(plug.getMAC()).getSetupKey();
        // The connection's own thread hears each write's report; held, the reports wait for it.
        ShadowLooper reports = shadowOf(
                ((HandlerThread) ReflectionHelpers.getField(plug, "mConnection")).getLooper());
        reports.pause();
        plug.ping(key);
        shadowOf(Looper.getMainLooper()).idle();
        // The ping's first packet is written; its report sends the second and last one.
        reports.idle();
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, TLVList> taken = new ConcurrentHashMap<>();
        TLVList request = new TLVList();
        request.add(new TLVElement(48, new byte[0]));
        plug.sendLocalMessage(Bubbles.Message.Destination.DestinationWiFi, request, key, 5, new Reply(48, taken));
        // Queued while that last packet's report still waits.
        shadowOf(Looper.getMainLooper()).idle();
        reports.unPause();
        // Well within the Wi-Fi task's next ping, which would send it too.
        for (int i = 0; i < 50 && !taken.containsKey(48); i++) {
            host.idle(20);
        }
        assertNotNull("the request was not sent", taken.get(48));
    }

    /** Two messages for the plug's server side: the second goes out once the first is answered. */
    @Test
    public void aSecondMessageGoesOutOnceTheFirstIsAnswered() throws Exception {
        LocalDevice plug = connected();
        Outcomes outcomes = new Outcomes();
        // The plug leaves a plain ping unanswered; a challenge it answers.
        TLVList ping = new TLVList();
        ping.add(new TLVElement(19, new byte[0]));
        TLVList challenge = new TLVList();
        challenge.add(new TLVElement(LocalDevice.Tunnel.TUNNEL_KEY_CHALLENGE, new byte[32]));
        plug.sendMessage(backend(ping), 5, outcomes);
        plug.sendMessage(backend(challenge), 5, outcomes);
        host.idle(200);
        notifyApp(backend(new TLVList()));
        for (int i = 0; i < 50 && outcomes.answers.size() < 2; i++) {
            host.idle(20);
        }
        assertEquals(2, outcomes.answers.size());
    }

    /** A message to a remote plug carries both its ids whole, high byte first. */
    @Test
    public void aRemoteMessageCarriesItsIdsWhole() throws Exception {
        LocalDevice plug = connected();
        plug.sendMessage(Bubbles.Message.newBuilder()
                .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                .setDestination(Bubbles.Message.Destination.DestinationRemote)
                .setSourceLocalId(0x1234).setDestinationLocalId(0x0201)
                .setPayload(ByteString.copyFrom(new byte[]{1})).build(), 0, new Outcomes());
        shadowOf(Looper.getMainLooper()).idle();
        Bubbles.Message sent = new Stream().read(shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals(0x1234, sent.getSourceLocalId());
        assertEquals(0x0201, sent.getDestinationLocalId());
    }

    /** A request cut off by a disconnect fails once, with an error, and not again at its timeout. */
    @Test
    public void aRequestCutOffByADisconnectFailsOnce() throws Exception {
        LocalDevice plug = connected();
        Outcomes outcomes = new Outcomes();
        // Sealed with a key the plug does not hold, it gets no answer.
        plug.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, new TLVList(), strangeKey(), 1, outcomes);
        host.idle(200);
        plug.disconnect();
        host.idle(2000);
        assertEquals(1, outcomes.failures.size());
        assertNotNull(outcomes.failures.get(0));
    }

    /** An answer the app cannot read fails the request waiting for it at once. */
    @Test
    public void anUnreadableAnswerFailsTheWaitingRequest() throws Exception {
        LocalDevice plug = connected();
        Outcomes outcomes = new Outcomes();
        plug.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, new TLVList(), strangeKey(), 5, outcomes);
        shadowOf(Looper.getMainLooper()).idle();
        // Version 7 in the header's top bits: no version the app reads.
        notifyPacket(gatt(), new byte[]{(byte) 0xE1, 0, 1, 0});
        for (int i = 0; i < 50 && outcomes.failures.isEmpty(); i++) {
            host.idle(20);
        }
        assertEquals(1, outcomes.failures.size());
    }

    /**
     * Sends the Wi-Fi task the password of "Home": the call resolves. Returns the index of the
     * update, from listed on, where the plug joined.
     */
    private int joinHome(String task, int listed) throws Exception {
        assertEquals("resolve null", host.call("Tasks.sendMessage \"" + task
                + "\" {\"ssid\":\"486f6d65\",\"password\":\"home-password\",\"storePassword\":true}", 10000));
        return await(listed, "event taskUpdated", "\"wifiState\":7");
    }

    /** Starts Wi-Fi setup and waits for its scan: the host's plug, connected. */
    private LocalDevice scanningForWiFi() throws Exception {
        startWiFiSetup(PLUG);
        await(0, "event taskUpdated", "\"wifiConfigStep\":3");
        host.idle(500);
        return LocalDeviceManager.getInstance().getLocalDeviceByMAC(
                new HardwareMAC(Model.MACAddress.Type.Bluetooth, PLUG));
    }

    /** The host's plug, connected over Bluetooth, held as a task would hold it (no task runs). */
    private LocalDevice connected() {
        LocalDevice plug = LocalDeviceManager.getInstance().getLocalDeviceByMAC(
                new HardwareMAC(Model.MACAddress.Type.Bluetooth, PLUG));
        plug.setTaskId(Long.MAX_VALUE);
        plug.connect();
        for (int i = 0; i < 250 && plug.getState() != 3; i++) {
            host.idle(20);
        }
        assertEquals(3, plug.getState());
        return plug;
    }

    /** A plain message for the server side. */
    private static Bubbles.Message backend(TLVList tlvs) throws Exception {
        return Bubbles.Message.newBuilder()
                .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                .setDestination(Bubbles.Message.Destination.DestinationBackend)
                .setPayload(ByteString.copyFrom(tlvs.encode())).build();
    }

    /** A key that no plug holds. */
    private static Key strangeKey() {
        byte[] value = new byte[32];
        Arrays.fill(value, (byte) 7);
        return new Key(Model.Key.newBuilder().setValue(ByteString.copyFrom(value)).build());
    }

    /** What a request came to: its answers and failures. */
    private static final class Outcomes implements LocalDevice.ResponseListener {
        final List<Object> answers = new CopyOnWriteArrayList<>();
        final List<BunnyException> failures = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
            answers.add(tlvs);
        }

        @Override
        public void onSuccess(LocalDevice localDevice, Api.Response response) {
            answers.add(response);
        }

        @Override
        public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
            answers.add(message);
        }

        @Override
        public void onFailure(LocalDevice localDevice, BunnyException e) {
            failures.add(e);
        }

        @Override
        public boolean onProgress(LocalDevice localDevice, int bytesDone, long bytesTotal, long timeLeft) {
            return false;
        }
    }

    /** Binds the plug through the server, waits for the config, starts Wi-Fi setup: its task id. */
    private String startWiFiSetup(String mac) throws Exception {
        DeviceRecord record = host.server.plug(mac);
        int mark = host.events.size();
        host.server.bindPlug(record, "ada@example.com");
        String deviceId = Long.toString(record.deviceId);
        await(mark, "event configChanged", "\"deviceIds\":[\"" + deviceId + "\"]");
        return resolve("Device.startWiFiConfigTask \"" + deviceId + "\"").get("id").getAsString();
    }

    /** A Local message sealed with the key (nonce, then the AEAD text), as the plug sends one. */
    private static Bubbles.Message sealed(TLVList tlvs, Key key) throws Exception {
        byte[] nonce = new byte[8];
        byte[] cipher = AEAD.encrypt(tlvs.encode(), key.getValue(), nonce);
        byte[] payload = Arrays.copyOf(nonce, nonce.length + cipher.length);
        System.arraycopy(cipher, 0, payload, nonce.length, cipher.length);
        return Bubbles.Message.newBuilder()
                .setFormat(Bubbles.Message.Format.FormatSetupTLV)
                .setEncryption(Bubbles.Message.Encryption.EncryptionSetupKey)
                .setDestination(Bubbles.Message.Destination.DestinationLocal)
                .setPayload(ByteString.copyFrom(payload)).build();
    }

    /** Notifies the message to the app over the plug's response characteristic, in 20-byte packets. */
    private void notifyApp(Bubbles.Message message) {
        BluetoothGatt gatt = gatt();
        byte[] payload = message.getPayload().toByteArray();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(message.getFormatValue());
        framed.write(message.getEncryptionValue() << 5 | message.getDestinationValue() << 2);
        framed.write(payload.length);
        framed.write(payload, 0, payload.length);
        byte[] bytes = framed.toByteArray();
        for (int at = 0; at < bytes.length; at += 20) {
            notifyPacket(gatt, Arrays.copyOfRange(bytes, at, Math.min(at + 20, bytes.length)));
        }
    }

    /** The app's latest GATT connection to the host's plug. */
    private static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PLUG)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Notifies one packet over the plug's response characteristic. */
    private static void notifyPacket(BluetoothGatt gatt, byte[] packet) {
        BluetoothGattCharacteristic response = gatt.getService(Constants.SERVICE_UUID)
                .getCharacteristic(Constants.SERVICE_RESPONSE_UUID);
        response.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response);
    }

    private JsonObject resolve(String call) throws Exception {
        String line = host.call(call, 10000);
        assertTrue(line, line.startsWith("resolve {"));
        return json(line);
    }

    private static JsonObject json(String line) {
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    private int await(int mark, String prefix, String part) {
        return await(mark, prefix, part, 10000);
    }

    /** Idles until a line from mark on starts with prefix and holds part; returns its index. */
    private int await(int mark, String prefix, String part, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (int i = mark; i < host.events.size(); i++) {
                if (host.events.get(i).startsWith(prefix) && host.events.get(i).contains(part)) {
                    return i;
                }
            }
            assertTrue("no " + prefix + " with " + part, System.currentTimeMillis() < end);
            host.idle(20);
        }
    }
}
