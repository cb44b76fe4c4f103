package com.veldanex.bunny.upgrade;

import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.bunny.standin.Plug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The firmware jobs, as the start runs them: the manifests, the upgrade task on a plug older than
 * them, and Upgrade.upgradeDevice. The app's singletons outlive each test's app, so each test
 * publishes versions newer than those the app already holds.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    private static final String ADA = "ada@example.com";
    private static final String LOGIN = "Account.login \"" + ADA + "\" \"ada-password\"";

    @Test
    public void manifestsAreFetchedOnRequestAndTheirVersionsReturned() throws Exception {
        Host host = start();
        String[] v = publish(host);
        String versions = "{\"appVersion\":\"" + v[0] + "\",\"bootLoaderVersion\":\"" + v[0]
                + "\",\"softDeviceVersion\":\"" + v[0] + "\",\"devAppVersion\":\"" + v[1]
                + "\",\"devBootLoaderVersion\":\"" + v[1] + "\",\"devSoftDeviceVersion\":\"" + v[1] + "\"}";
        waitFor(host, h -> h.events.contains("event upgradeVersionsUpdated " + versions));
        assertEquals("resolve " + versions, host.call("Upgrade.firmwareVersions", 5000));
    }

    /** Versions arrive for a bound plug: a new minor release is installed at once. */
    @Test
    public void olderPlugIsUpgradedWhenNewVersionsArrive() throws Exception {
        Host host = start();
        String held = UpgradeManager.getInstance().getProduction().toString();
        Plug plug = boundPlug(host, "AA:BB:CC:00:01:01", held);
        waitFor(host, "event localDeviceUpdated {\"device\":{\"id\":\"AA:BB:CC:00:01:01\"", "\"purpose\":2");
        String target = publish(host)[0];

        waitFor(host, "event taskCompleted", "\"type\":8,\"status\":4,", device(host, "AA:BB:CC:00:01:01"));
        waitFor(host, "event deviceUpdated", "\"pendingAppVersion\":\"" + target + "\"");
        assertEquals(target, plug.firmwareVersion());
    }

    /** Upgrade.upgradeDevice gives the upgrade task of the device, which then succeeds. */
    @Test
    public void upgradeDeviceStartsTheUpgradeTaskAndResolvesIt() throws Exception {
        Host host = start();
        String held = UpgradeManager.getInstance().getProduction().toString();
        publish(host);
        boundPlug(host, "AA:BB:CC:00:02:01", held);
        String id = Long.toString(host.server.plug("AA:BB:CC:00:02:01").deviceId);
        waitFor(host, "event localDeviceUpdated {\"device\":{\"id\":\"AA:BB:CC:00:02:01\"", "\"purpose\":2");

        String task = host.call("Upgrade.upgradeDevice \"" + id + "\"", 5000);
        assertTrue(task, task.startsWith("resolve {\"id\":\"") && task.contains("\"type\":8,")
                && task.endsWith("\"deviceId\":\"" + id + "\"}"));
        String taskId = task.substring("resolve {\"id\":\"".length(), task.indexOf('"', "resolve {\"id\":\"".length()));
        assertTrue(waitFor(host, "event taskCompleted {\"task\":{\"id\":\"" + taskId + "\"").contains("\"status\":4,"));
        assertEquals("reject 1001 unknown device ID", host.call("Upgrade.upgradeDevice \"987654\"", 5000));
    }

    /**
     * A new major release needs the boot loader and soft device before the app; a new minor one
     * only the app. All come from the new version's channel, here production (master).
     */
    @Test
    public void onlyANewMajorVersionSendsBootLoaderAndSoftDevice() throws Exception {
        Host host = start();
        String held = UpgradeManager.getInstance().getProduction().toString();
        String target = publish(host)[0];
        Plug major = boundPlug(host, "AA:BB:CC:00:03:01", "8.1.1");
        Plug minor = boundPlug(host, "AA:BB:CC:00:03:02", held);

        waitFor(host, h -> h.events.stream().filter(e -> e.startsWith("event taskCompleted")
                && e.contains("\"type\":8,\"status\":4,")).count() == 2);
        String image = " stand-in firmware image master/";
        assertEquals(Arrays.asList("5" + image + "bootloader-" + target + ".bin.signed",
                "6" + image + "softdevice-" + target + ".bin.signed", "7" + image + "app-" + target + ".bin.signed"),
                major.imagesReceived());
        assertEquals(Collections.singletonList("7" + image + "app-" + target + ".bin.signed"), minor.imagesReceived());
        assertEquals(target, major.firmwareVersion());
        assertEquals(target, minor.firmwareVersion());
    }

    /** A patch release is only set to install at 03:00 local time the next day. */
    @Test
    public void patchReleaseInstallsAtThreeNextMorning() throws Exception {
        Host host = start();
        String target = publish(host)[0];
        String running = target.substring(0, target.lastIndexOf('.')) + ".1";
        Plug plug = boundPlug(host, "AA:BB:CC:00:04:01", running);

        waitFor(host, "event taskCompleted", "\"type\":8,\"status\":4,", device(host, "AA:BB:CC:00:04:01"));
        assertEquals(target, plug.pendingFirmware());
        assertEquals(LocalDate.now().plusDays(1).atTime(3, 0).atZone(ZoneId.systemDefault()).toEpochSecond(),
                plug.installAt());
        assertEquals(running, plug.firmwareVersion());
    }

    /** The plug goes away while an image is being sent: the task fails rather than waits. */
    @Test
    public void failedImageSendFailsTheTask() throws Exception {
        Host host = start();
        String held = UpgradeManager.getInstance().getProduction().toString();
        publish(host);
        Plug plug = boundPlug(host, "AA:BB:CC:00:05:01", held);

        waitFor(host, "event taskUpdated", "\"step\":\"Sending image");
        plug.stop();
        waitFor(host, "event taskCompleted", "\"type\":8,\"status\":3,", "\"canceled\":false", device(host, "AA:BB:CC:00:05:01"));
    }

    /** The app, Bluetooth on, Ada logged in, and the app holding the production version. */
    private static Host start() throws Exception {
        Host host = new Host(System.out);
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.resumeEnable", 5000);
        host.call("Permissions.enableBluetooth", 5000);
        // The logout drops any socket that an earlier test in this JVM left open.
        host.call(LOGIN, 20000);
        host.logout();
        int mark = host.events.size();
        host.call(LOGIN, 20000);
        // Both config loads (the login's and the socket's) come in before a plug is bound: the app
        // applies them in the order they arrive.
        waitFor(host, h -> h.events.subList(mark, h.events.size()).stream()
                .filter(e -> e.startsWith("event configChanged")).count() >= 2);
        waitFor(host, e -> UpgradeManager.getInstance().getProduction() != null);
        return host;
    }

    /**
     * Publishes on master and develop a release one minor version (patch 2) above what the app
     * holds, and has the app fetch it; returns {master, develop}.
     */
    private static String[] publish(Host host) throws Exception {
        FirmwareVersion p = UpgradeManager.getInstance().getProduction();
        FirmwareVersion d = UpgradeManager.getInstance().getDevelopment();
        String[] v = {p.getMajor() + "." + (p.getMinor() + 1) + ".2", d.getMajor() + "." + (d.getMinor() + 1) + ".2"};
        host.server.setFirmware("master", v[0]);
        host.server.setFirmware("develop", v[1]);
        assertEquals("resolve null", host.call("Upgrade.fetchNewVersions", 5000));
        waitFor(host, "event upgradeVersionsUpdated {\"appVersion\":\"" + v[0] + "\"");
        return v;
    }

    /** A new plug with this firmware (it gets master's), in range and bound to Ada's home. */
    private static Plug boundPlug(Host host, String mac, String firmware) {
        host.server.setFirmware("master", firmware);
        DeviceRecord record = host.server.registerPlug(mac, new byte[32]);
        Plug plug = new Plug(record);
        plug.start();
        host.server.bindPlug(record, ADA);
        return plug;
    }

    /**
     * The task's device field for the plug. Each test's server counts ids from 1 again, and the
     * logout in start cancels the tasks earlier tests left: those end (cancelled) with
     * taskCompleted too, perhaps for a device of the same id.
     */
    private static String device(Host host, String mac) {
        return "\"deviceId\":\"" + host.server.plug(mac).deviceId + "\"";
    }

    /** The first event that starts with the first part and holds the others, once printed. */
    private static String waitFor(Host host, String start, String... parts) {
        Predicate<String> match = e -> e.startsWith(start) && Arrays.stream(parts).allMatch(e::contains);
        waitFor(host, h -> h.events.stream().anyMatch(match));
        return host.events.stream().filter(match).findFirst().get();
    }

    private static void waitFor(Host host, Predicate<Host> done) {
        for (int i = 0; i < 1000 && !done.test(host); i++) {
            host.idle(20);
        }
        assertTrue("waited in vain; events " + host.events, done.test(host));
    }
}
