/*
 * Drives the config module through the test Host against the test server, as JavaScript would,
 * with every test starting logged in as the same account and logged out afterwards. Calls are text
 * lines answered with "resolve json" or "reject code message", and events land in host.events as
 * "event name json" lines. The await helper returns the index of the line it found, and callers
 * pass that index, or that index plus one, to the next await, which is how several tests demand
 * events in a set order. The tests cover loading and restoring the config, locations, rooms and
 * their devices, room state, phone position, server broadcasts and rejections.
 */
package com.veldanex.bunny.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The config jobs, run as JavaScript runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    /**
     * The id of the location named Home, as the key it has in config.locations.
     */
    private static final String HOME = "2";
    private Host host;

    @Before
    public void logIn() throws Exception {
        host = new Host(System.out);
        int mark = host.events.size();
        // Any resolve will do here; only a rejected login stops the tests.
        assertTrue(host.call("Account.login \"ada@example.com\" \"ada-password\"", 20000).startsWith("resolve"));
        // The config loads over HTTP after the login, and again once the socket connects.
        await(await(mark, "event configChanged", "\"Home\"") + 1, "event configChanged", "\"Home\"");
    }

    @After
    public void logOut() throws Exception {
        // Logging out after each test keeps the app's session from carrying into the next one.
        host.logout();
        host.server.shutdown();
    }

    @Test
    public void configLoadsOnLoginAndResolves() throws Exception {
        // logIn has seen both loads (HTTP, then the socket's) send configChanged.
        JsonObject config = resolve("Config.get");
        assertEquals("Home", config.getAsJsonObject("locations").getAsJsonObject(HOME).get("name").getAsString());
        // Exactly these eight keys, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList("locations", "devices", "sensors", "groups", "rooms", "zones",
                "rules", "clients")), config.keySet());
    }

    @Test
    public void startAppliesTheSavedCopyAndAConfigWithoutALocationRemovesIt() throws Exception {
        // The socket's load saves its copy after telling the listeners; it has done so by now.
        host.idle(200);
        // Three locations that the saved copy will hold but the server will not.
        List<String> gone = new ArrayList<>();
        for (String name : new String[]{"Cabin", "Barn", "Shed"}) {
            gone.add(id(resolve("Config.createLocation {\"name\":\"" + name + "\"}")));
        }
        SharedPreferences login = host.application.getSharedPreferences("com.veldanex.bunny.login", 0);
        SharedPreferences config = host.application.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Snapshots of the saved token and saved config while the three locations still exist.
        String savedToken = login.getString("token", null);
        String savedConfig = config.getString("config", null);
        for (String id : gone) {
            // Deleting them on the server leaves the snapshot as the only copy holding them.
            assertEquals("resolve null", host.call("Config.deleteLocation \"" + id + "\"", 20000));
        }

        // The process ends: memory goes, the disk stays. (A second login's session is the one
        // logged out here, so the saved token stays good on the server.)
        resolve("Account.login \"ada@example.com\" \"ada-password\"");
        host.logout();
        // Both snapshots are put back with commit, which writes synchronously, before the new
        // service starts.
        login.edit().putString("token", savedToken).commit();
        config.edit().putString("config", savedConfig).commit();
        int mark = host.events.size();
        // A new service stands for a fresh process start; it reads the token and config from disk.
        Robolectric.buildService(BunnyService.class).create();

        // The saved copy first, then the server's config over HTTP and over the socket, which
        // have none of the three.
        mark = await(mark, "event configChanged", "\"Cabin\"");
        // The one event from the saved copy carries all three locations.
        assertTrue(host.events.get(mark).contains("\"Barn\"") && host.events.get(mark).contains("\"Shed\""));
        // Two more configChanged lines must follow it in order; the empty part matches any such
        // line.
        await(await(mark + 1, "event configChanged", "") + 1, "event configChanged", "");
        // Once the server's config is applied, only Home is left.
        assertEquals(Collections.singleton(HOME), resolve("Config.get").getAsJsonObject("locations").keySet());
    }

    @Test
    public void locationsAreCreatedUpdatedAndDeleted() throws Exception {
        int mark = host.events.size();
        // The created location comes back with the icon and timezone sent.
        JsonObject created = resolve("Config.createLocation {\"name\":\"Cabin\",\"icon\":\"tree\",\"timezone\":\"Europe/Paris\"}");
        assertEquals("tree", created.get("icon").getAsString());
        assertEquals("Europe/Paris", created.get("timezone").getAsString());
        await(mark, "event configChanged", "\"Cabin\"");

        JsonObject updated = resolve("Config.updateLocation {\"id\":\"" + id(created) + "\",\"name\":\"Lodge\","
                + "\"icon\":\"hut\",\"timezone\":\"Asia/Tokyo\",\"utilityRate\":{\"rate\":0.25}}");
        assertEquals("Lodge", updated.get("name").getAsString());
        assertEquals("hut", updated.get("icon").getAsString());
        assertEquals("Asia/Tokyo", updated.get("timezone").getAsString());
        // The rate is a double, compared within 1e-6.
        assertEquals(0.25, updated.getAsJsonObject("utilityRate").get("rate").getAsDouble(), 1e-6);

        assertEquals("resolve null", host.call("Config.deleteLocation \"" + id(created) + "\"", 20000));
        // After the delete, Config.get no longer lists the id.
        assertFalse(resolve("Config.get").getAsJsonObject("locations").has(id(created)));
    }

    @Test
    public void aNullIconIsLeftOut() throws Exception {
        // A JSON null icon comes back as an empty string, for a location and a room alike.
        assertEquals("", resolve("Config.createLocation {\"name\":\"Cabin\",\"icon\":null}").get("icon").getAsString());
        assertEquals("", resolve("Config.createRoom {\"locationId\":\"" + HOME + "\",\"name\":\"Den\",\"icon\":null}")
                .get("icon").getAsString());
    }

    @Test
    public void phonePositionGoesToALocationWithAReachableDevice() throws Exception {
        // The user allows the app the phone's location and turns Bluetooth on, step by step as the
        // app asks; the app then sees the plug nearby.
        int bound = host.events.size();
        // Up to six resumeEnable calls, one step each, stopping once onEnabled reports location
        // permitted and enabled.
        for (int i = 0; i < 6 && !host.events.subList(bound, host.events.size()).contains(
                "event onEnabled {\"locationPermitted\":true,\"locationEnabled\":true,\"notificationAuthorization\":2}"); i++) {
            host.call("Permissions.resumeEnable", 5000);
        }
        bound = host.events.size();
        bindPlug();
        // The plug is seen nearby: its deviceUpdated line has localReachability 1.
        await(bound, "event deviceUpdated", "\"localReachability\":1");
        // Home has no known position yet: it is skipped. (Straight to the app's listener: the
        // system passes the app at most one position a minute, and the one below must get there.)
        LocationStateManager.getInstance().onLocationChanged(position(10, 20));

        int mark = host.events.size();
        // Gives Home a position; the callback is left empty and the test waits for the
        // configChanged line instead.
        LocationManager.getInstance().updateLocationPosition(new ID(HOME), position(51.5, -0.12),
                new LocationManager.Callback() {
                    @Override
                    public void onSuccess(com.veldanex.bunny.model.Location location) {
                    }

                    @Override
                    public void onFailure(BunnyException error) {
                    }
                });
        await(mark, "event configChanged", "\"latitude\":51.5");
        // Moving the phone now moves Home too, as Home has a position and a reachable plug;
        // latitude and longitude must appear side by side in that order.
        host.position(48.75, 2.25);
        await(mark, "event configChanged", "\"latitude\":48.75,\"longitude\":2.25");
    }

    @Test
    public void roomsAreCreatedUpdatedSavedFilledAndDeleted() throws Exception {
        // The plug's device id in decimal, the form the config lists in deviceIds.
        String device = Long.toString(bindPlug().deviceId);
        JsonObject room = resolve("Config.createRoom {\"locationId\":\"" + HOME + "\",\"name\":\"Den\",\"icon\":\"sofa\"}");
        assertEquals("sofa", room.get("icon").getAsString());
        String id = id(room);

        room = resolve("Config.updateRoom {\"id\":\"" + id + "\",\"name\":\"Study\",\"icon\":\"book\"}");
        assertEquals("Study", room.get("name").getAsString());
        assertEquals("book", room.get("icon").getAsString());

        // saveRoom sets the name and the device list in one call.
        room = resolve("Config.saveRoom {\"id\":\"" + id + "\",\"name\":\"Office\",\"deviceIds\":[\"" + device + "\"]}");
        assertEquals("Office", room.get("name").getAsString());
        // roomDevices gives the array as JSON text, such as ["123"] for a single device with id
        // 123.
        assertEquals("[\"" + device + "\"]", roomDevices(id));

        // Removing and then adding the device checks both directions of the room's list.
        assertEquals("resolve null", host.call("Config.removeDeviceFromRoom \"" + id + "\" \"" + device + "\"", 20000));
        assertEquals("[]", roomDevices(id));
        assertEquals("resolve null", host.call("Config.addDeviceToRoom \"" + id + "\" \"" + device + "\"", 20000));
        assertEquals("[\"" + device + "\"]", roomDevices(id));

        assertEquals("resolve null", host.call("Config.deleteRoom \"" + id + "\"", 20000));
        assertFalse(resolve("Config.get").getAsJsonObject("rooms").has(id));
    }

    @Test
    public void roomStateIsAdvertisedAndSentToTheServer() throws Exception {
        String device = Long.toString(bindPlug().deviceId);
        String room = id(resolve("Config.createRoom {\"locationId\":\"" + HOME + "\",\"name\":\"Den\"}"));
        assertEquals("resolve null", host.call("Config.addDeviceToRoom \"" + room + "\" \"" + device + "\"", 20000));

        assertEquals("resolve null", host.call("Config.setRoomState \"" + room + "\" 15", 20000));
        // The plug in the room hears the advertisement and switches on; the server gets the request.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for both: the plug's first relay at 15 and a control request on
        // the server.
        while ((host.plug.relayState(0) != 15 || host.server.controls().isEmpty()) && System.currentTimeMillis() < end) {
            host.idle(20);
        }
        assertEquals(15, host.plug.relayState(0));
        List<Control.ControlRequest> controls = host.server.controls();
        // Exactly one request, aimed at the room's id with state 15.
        assertEquals(1, controls.size());
        assertEquals(Long.parseLong(room), controls.get(0).getTargetId());
        assertEquals(15, controls.get(0).getState());
    }

    @Test
    public void serverBroadcastsAreApplied() throws Exception {
        DeviceRecord plug = bindPlug();
        long sensor = plug.sensors.get(0).sensorId;
        int mark = host.events.size();
        // One broadcast with four parts: a partial device update with counter 7, a partial sensor
        // update with instant 12.5 and relay on, the device marked unreachable, and a status that
        // marks it reachable with the sensor's instant at 20.
        host.server.broadcast("ada@example.com", Model.Broadcast.newBuilder()
                .addDevices(Model.DeviceBroadcast.newBuilder()
                        .setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                        .setDevice(Model.Device.newBuilder().setDeviceId(plug.deviceId).setUpToDateCounter(7)))
                .addSensors(Model.SensorBroadcast.newBuilder()
                        .setType(Model.BroadcastType.BroadcastTypePartialUpdate)
                        .setSensor(Model.DeviceSensor.newBuilder().setSensorId(sensor).setCounter(5)
                                .setInstant(12.5f).setRelayState(Model.RelayState.ON)))
                .addReachability(Model.ReachabilityBroadcast.newBuilder().setDeviceId(plug.deviceId)
                        .setReachability(Model.Reachability.ReachabilityUnreachable))
                .addDeviceStatus(Model.DeviceStatusBroadcast.newBuilder()
                        .addDevices(Model.DeviceStatus.newBuilder().setDeviceId(plug.deviceId)
                                .setReachability(Model.Reachability.ReachabilityReachable)
                                .putSensors(sensor, Model.SensorStatus.newBuilder().setSensorId(sensor)
                                        .setCounter(6).setInstant(20).setOutletState(2).build())))
                .build());

        // Each await starts at the previous match, so the five events must come in this order; the
        // sensor's instant shows up as wattage.
        mark = await(mark, "event deviceUpdated", "\"upToDateCounter\":7");
        mark = await(mark, "event sensorUpdated", "\"wattage\":12.5");
        // Unreachable shows up as remoteReachability 2, and reachable as 1.
        mark = await(mark, "event deviceUpdated", "\"remoteReachability\":2");
        mark = await(mark, "event deviceUpdated", "\"remoteReachability\":1");
        await(mark, "event sensorUpdated", "\"wattage\":20.0");
        JsonObject config = resolve("Config.get");
        // After the broadcast, the sensor's powerLevel in Config.get reads 0.
        assertEquals(0, config.getAsJsonObject("sensors").getAsJsonObject(Long.toString(sensor))
                .get("powerLevel").getAsInt());
    }

    @Test
    public void unknownRoomOrLocationIdRejects() throws Exception {
        // Unknown ids are rejected with 1001, while deleting an unknown location below passes the
        // server's 4004 through.
        assertEquals("reject 1001 unknown location",
                host.call("Config.createRoom {\"locationId\":\"999\",\"name\":\"Den\"}", 20000));
        assertEquals("reject 1001 unknown room", host.call("Config.updateRoom {\"id\":\"999\",\"name\":\"Den\"}", 20000));
        assertEquals("reject 1001 unknown room", host.call("Config.setRoomState \"999\" 15", 20000));
    }

    @Test
    public void aServerFaultRejects() throws Exception {
        assertEquals("reject 4004 unknown location", host.call("Config.deleteLocation \"999\"", 20000));
    }

    /** The plug in range, bound to Home as a finished setup leaves it; the app hears over the socket. */
    private DeviceRecord bindPlug() throws Exception {
        // The server's plug record for this MAC address.
        DeviceRecord plug = host.server.plug("AA:BB:CC:00:00:01");
        int mark = host.events.size();
        host.server.bindPlug(plug, "ada@example.com");
        // Binding counts as done when a configChanged line shows a deviceIds array holding exactly
        // this plug.
        await(mark, "event configChanged", "\"deviceIds\":[\"" + plug.deviceId + "\"]");
        return plug;
    }

    private String roomDevices(String room) throws Exception {
        // The room's deviceIds as JSON text, for exact string comparison.
        return resolve("Config.get").getAsJsonObject("rooms").getAsJsonObject(room).get("deviceIds").toString();
    }

    private static android.location.Location position(double latitude, double longitude) {
        // A position from the "network" provider with only latitude and longitude set.
        android.location.Location position = new android.location.Location("network");
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        return position;
    }

    private JsonObject resolve(String line) throws Exception {
        String result = host.call(line, 20000);
        // The result line is the failure message, so a reject shows why.
        assertTrue(result, result.startsWith("resolve {"));
        return JsonParser.parseString(result.substring("resolve ".length())).getAsJsonObject();
    }

    private static String id(JsonObject entity) {
        return entity.get("id").getAsString();
    }

    /**
     * Runs the main looper until a printed line from index mark on starts with prefix and holds
     * part; returns its index.
     */
    private int await(int mark, String prefix, String part) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (host) {
                // Scanning by index from mark lets a caller hand the returned index, or the index
                // plus one, to the next await.
                for (int i = mark; i < host.events.size(); i++) {
                    if (host.events.get(i).startsWith(prefix) && host.events.get(i).contains(part)) {
                        return i;
                    }
                }
            }
            // Checked after a full scan, so even when the deadline has passed one scan is made
            // before failing.
            assertTrue("no " + prefix + " with " + part, System.currentTimeMillis() < end);
            host.idle(20);
        }
    }
}
