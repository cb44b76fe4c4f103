package com.veldanex.bunny.tasks;

import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.bunny.standin.Plug;
import com.veldanex.protocol.Model;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The task jobs as the start runs them: the Tasks module and each job against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {
    static final String EMAIL = "ada@example.com";
    static final Model.HardwareModel WALLACE = Model.HardwareModel.HardwareModelWallace;

    Host host;

    /** The app's singletons outlive a test: the logout drops its tasks and its socket. */
    @After
    public void logOut() throws Exception {
        host.logout();
    }

    @Test
    public void tasksModuleGetsCancelsRetriesAndTellsJavaScript() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = boundPlug(host, "AA:BB:CC:00:01:01", null, WALLACE);
        // Out of range, the plug's deleted device waits for its deprovision.
        String id = logInWithDeletedDevice(host, plug);
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event tasksUpdated ")));
        assertEquals(0, result(host.call("Tasks.get", 5000)).getJSONObject(id).getInt("status"));

        JSONObject cancelled = result(host.call("Tasks.cancel \"" + id + "\"", 5000)).getJSONObject("task");
        assertEquals(3, cancelled.getInt("status"));
        assertTrue(cancelled.getBoolean("canceled"));
        JSONObject failed = waitForEvent(host, "taskCompleted", e -> e.getJSONObject("task").getString("id").equals(id));
        assertEquals("cancelled", failed.getJSONObject("error").getString("description"));
        assertEquals("resolve null", host.call("Tasks.sendMessage \"" + id + "\" {}", 5000));

        inRange(host, plug);
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event localDeviceUpdated ")
                && e.contains(plug.commMac) && e.contains("\"purpose\":2")));
        // No longer failed: pending, or already taken up by the task runner.
        assertNotEquals(3, result(host.call("Tasks.retry \"" + id + "\"", 5000)).getJSONObject("task").getInt("status"));
        waitForTask(host, "taskStarted", t -> t.getString("id").equals(id));
        waitForTask(host, "taskUpdated", t -> t.getString("id").equals(id) && t.getInt("progress") == 30);
        waitForTask(host, "taskCompleted", t -> t.getString("id").equals(id) && t.getInt("status") == 4);
    }

    /** The user has left the app: the module has no service, and a message to a task is rejected. */
    @Test
    public void tasksModuleRejectsAMessageWithoutTheService() throws Exception {
        host = new Host(System.out);
        host.activity.pause().stop();
        host.idle(0);
        assertTrue(host.call("Tasks.sendMessage \"1\" {}", 5000).startsWith("reject 1001 "));
    }

    @Test
    public void checkMailDepositsTheTimeAndReadsTheFirmwareOverTheSetupRadio() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = boundPlug(host, "AA:BB:CC:00:02:01", "AA:BB:CC:00:02:02",
                Model.HardwareModel.HardwareModelStringer);
        logIn(host, plug);
        inRange(host, plug);
        waitForTask(host, "taskUpdated", t -> t.getInt("type") == 4 && "depositing mail".equals(t.optString("step")));
        waitForTask(host, "taskCompleted", t -> t.getInt("type") == 4 && t.getInt("status") == 4);
    }

    @Test
    public void fetchEventsSavesThePlugsEventsAndMovesTheServersCounter() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:03:01");
        // Each switch is an event on the plug; more than five unsaved ones need fetching.
        for (int i = 0; i < 6; i++) {
            host.call("Device.setDeviceState \"" + plug.deviceId + "\" 0 " + (i % 2 == 0 ? 15 : 0), 5000);
            // As the start does: the command's advertisement goes out before the next replaces it.
            host.idle(500);
        }
        waitForTask(host, "taskCompleted", t -> t.getInt("type") == 6 && t.getInt("status") == 4);
        assertEquals(6, plug.upToDateCounter);
        List<Integer> counters = new ArrayList<>();
        for (Model.DeviceEvent e : plug.events) {
            counters.add(e.getCounter());
        }
        assertEquals(List.of(1, 2, 3, 4, 5, 6), counters);
    }

    @Test
    public void noteSoftwareVersionReportsThePlugsFirmwareOnce() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = boundPlug(host, "AA:BB:CC:00:04:01", null, WALLACE);
        // The server still has an older version on record than the plug runs.
        plug.software.put(Model.Software.Package.PackageApplication, Model.Software.newBuilder()
                .setPackage(Model.Software.Package.PackageApplication).setInstalledVersion("10.1.1").build());
        logIn(host, plug);
        inRange(host, plug);
        waitForTask(host, "taskCompleted", t -> t.getInt("type") == 7 && t.getInt("status") == 4);
        assertEquals("10.2.1", plug.installedVersion(Model.Software.Package.PackageApplication));
        host.idle(3000);
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("event taskCreated ")
                && e.contains("\"type\":7")).count());
    }

    @Test
    public void updateConfigRelaysTheServersConfigThroughATunnel() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:05:01");
        // A new room is a new command target for the plug: its config changes.
        String room = result(host.call("Config.createRoom {\"locationId\":\"" + plug.locationId
                + "\",\"name\":\"Den\"}", 5000)).getString("id");
        host.call("Config.addDeviceToRoom \"" + room + "\" \"" + plug.deviceId + "\"", 5000);
        waitForTask(host, "taskCompleted", t -> t.getInt("type") == 5 && t.getInt("configVersion") == 2
                && t.getInt("status") == 4);
        assertEquals(2, plug.deployedVersion);
        assertEquals(Model.DeviceConfigurationStatus.DeviceConfigurationStatusConfigured, plug.status);
    }

    @Test
    public void updateConfigFailsWhenThePlugFailsToSaveIt() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:05:02");
        plug.failsSetup = true;
        String room = result(host.call("Config.createRoom {\"locationId\":\"" + plug.locationId
                + "\",\"name\":\"Den\"}", 5000)).getString("id");
        host.call("Config.addDeviceToRoom \"" + room + "\" \"" + plug.deviceId + "\"", 5000);
        JSONObject done = waitForTask(host, "taskCompleted", t -> t.getInt("type") == 5
                && t.getString("deviceId").equals(Long.toString(plug.deviceId)) && t.getInt("configVersion") == 2);
        assertEquals(3, done.getInt("status"));
    }

    @Test
    public void deprovisionUnbindsADeletedDeviceThroughTheTunnel() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:06:01");
        String id = deleteDevice(host, plug);
        JSONObject done = waitForTask(host, "taskCompleted", t -> t.getString("id").equals(id));
        assertEquals(4, done.getInt("status"));
        assertEquals("deprovisioning", done.getString("step"));
        assertFalse(plug.bound);
        assertEquals(0, plug.deviceId);
    }

    @Test
    public void deprovisionFailsWhenThePlugFailsTheUnbind() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:06:02");
        plug.failsSetup = true;
        String id = deleteDevice(host, plug);
        JSONObject done = waitForTask(host, "taskCompleted", t -> t.getString("id").equals(id));
        assertEquals(3, done.getInt("status"));
        assertTrue(plug.bound);
    }

    /**
     * A plug of the test's own, bound to the account as provisioning would leave it, not yet in
     * range: the app's singletons outlive a test and still know the plugs of the tests before.
     */
    static DeviceRecord boundPlug(Host host, String mac, String setupMac, Model.HardwareModel model) {
        byte[] setupKey = new byte[32];
        new SecureRandom().nextBytes(setupKey);
        DeviceRecord plug = host.server.registerPlug(mac, setupMac, setupKey, model);
        host.server.bindPlug(plug, EMAIL);
        return plug;
    }

    /** A plug of the test's own, bound, with Ada logged in; in range, its radio found for its device. */
    static DeviceRecord plugInReach(Host host, String mac) throws Exception {
        DeviceRecord plug = boundPlug(host, mac, null, WALLACE);
        logIn(host, plug);
        inRange(host, plug);
        waitForRadio(host, plug);
        return plug;
    }

    /** The plug comes into range, and Bluetooth is on. */
    static void inRange(Host host, DeviceRecord plug) throws Exception {
        new Plug(plug).start();
        enableBluetooth(host);
    }

    static void logIn(Host host) throws Exception {
        host.call("Account.login \"" + EMAIL + "\" \"ada-password\"", 20000);
    }

    /** Logs in and waits for the socket and for the config with the plug's device. */
    static void logIn(Host host, DeviceRecord plug) throws Exception {
        logIn(host);
        waitFor(host, () -> host.events.contains("event clientStateChanged {\"state\":4}")
                && host.events.stream().anyMatch(e -> e.startsWith("event configChanged ")
                && e.contains("\"deviceIds\":[\"" + plug.deviceId + "\"]")));
    }

    /**
     * The user has deleted the plug's device meanwhile (on another phone): the server lists it in
     * deleted_devices. Logs in; returns the id of the deprovision task the config queues.
     */
    static String logInWithDeletedDevice(Host host, DeviceRecord plug) throws Exception {
        plug.deleted = true;
        logIn(host);
        return waitForTask(host, "taskCreated", t -> t.getInt("type") == 1).getString("id");
    }

    /** The user allows the location and turns Bluetooth on, as the app asks. */
    static void enableBluetooth(Host host) throws Exception {
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.enableBluetooth", 5000);
    }

    /** Waits until the app has found the plug's radio for its device. */
    static void waitForRadio(Host host, DeviceRecord plug) {
        waitFor(host, () -> host.events.stream().anyMatch(e -> e.startsWith("event deviceUpdated ")
                && e.contains("\"id\":\"" + plug.deviceId + "\"") && !e.contains("\"activeLocalDeviceId\":null")));
    }

    /** Deletes the device; returns the id of the deprovision task this queues. */
    static String deleteDevice(Host host, DeviceRecord plug) throws Exception {
        assertEquals("resolve null", host.call("Device.deleteDevice \"" + plug.deviceId + "\"", 5000));
        return waitForTask(host, "taskCreated", t -> t.getInt("type") == 1).getString("id");
    }

    static JSONObject result(String line) throws Exception {
        assertTrue(line, line.startsWith("resolve "));
        return new JSONObject(line.substring("resolve ".length()));
    }

    interface JSONPredicate {
        boolean test(JSONObject o) throws Exception;
    }

    /** The task of the first such event whose task matches. */
    static JSONObject waitForTask(Host host, String event, JSONPredicate match) throws Exception {
        return waitForEvent(host, event, e -> match.test(e.getJSONObject("task"))).getJSONObject("task");
    }

    static JSONObject waitForEvent(Host host, String event, JSONPredicate match) {
        JSONObject[] found = new JSONObject[1];
        waitFor(host, () -> {
            for (String line : host.events) {
                if (line.startsWith("event " + event + " ")) {
                    try {
                        JSONObject data = new JSONObject(line.substring(event.length() + 7));
                        if (match.test(data)) {
                            found[0] = data;
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits up to 45 s, more than the longest retry pause. */
    static void waitFor(Host host, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
