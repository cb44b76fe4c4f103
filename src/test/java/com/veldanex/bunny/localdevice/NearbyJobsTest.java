package com.veldanex.bunny.localdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.veldanex.bunny.bluetooth.Constants;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.bunny.standin.Plug;
import com.veldanex.bunny.tasks.TaskEngineTest.Reply;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PLUG)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic response = gatt.getService(Constants.SERVICE_UUID)
                .getCharacteristic(Constants.SERVICE_RESPONSE_UUID);
        byte[] payload = message.getPayload().toByteArray();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(message.getFormatValue());
        framed.write(message.getEncryptionValue() << 5 | message.getDestinationValue() << 2);
        framed.write(payload.length);
        framed.write(payload, 0, payload.length);
        byte[] bytes = framed.toByteArray();
        for (int at = 0; at < bytes.length; at += 20) {
            response.setValue(Arrays.copyOfRange(bytes, at, Math.min(at + 20, bytes.length)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response);
        }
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
