/*
 * Drives the Permissions module's enable flow step by step with resumeEnable, clearEnable and
 * skipLocation, letting Host answer dialogs after each call, and compares the ordered list of
 * on-events and answered dialogs with the expected flow. Setup picks the starting step: Bluetooth
 * is off in every test, and some tests grant coarse location and switch location mode off so the
 * flow starts at the location service step. The last test stops the activity and expects the calls
 * to reject.
 */
package com.veldanex.bunny.permissions;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import com.veldanex.bunny.standin.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Permissions module's enable flow, with the system dialogs answered as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobsTest {
    /**
     * The event that ends a successful flow, with location permitted and on.
     */
    private static final String ENABLED =
            "event onEnabled {\"locationPermitted\":true,\"locationEnabled\":true,\"notificationAuthorization\":2}";

    /** The phone's Bluetooth adapter is off. */
    @Before
    public void bluetoothOff() {
        // Keeps Bluetooth off so every flow reaches the Bluetooth step.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @Test
    public void enableFlowGetsLocationPermissionAndBluetoothThenOnEnabled() throws Exception {
        Host host = new Host(System.out);
        assertEquals("resolve {\"requiresAuth\":true,\"permitted\":false,\"locationEnabled\":true,"
                + "\"notificationPermitted\":true}", host.call("Permissions.permissions", 5000));
        // Cleared so steps holds only what the enable calls cause.
        host.events.clear();
        next(host, "Permissions.resumeEnable");
        next(host, "Permissions.skipLocation");
        next(host, "Permissions.resumeEnable");
        // The three calls together must give this exact order: JavaScript asked for location
        // permission, the permission dialog granted, JavaScript asked for Bluetooth, the Bluetooth
        // dialog answered, then the final event.
        assertEquals(Arrays.asList(
                "event onRequestEnableLocationPermission {}",
                "dialog permissions granted",
                "event onRequestEnableBluetooth {}",
                "dialog " + BluetoothAdapter.ACTION_REQUEST_ENABLE,
                ENABLED), steps(host));
        // After the flow, permitted reads true.
        assertEquals("resolve {\"requiresAuth\":true,\"permitted\":true,\"locationEnabled\":true,"
                + "\"notificationPermitted\":true}", host.call("Permissions.permissions", 5000));
    }

    /**
     * Location (here its service) comes before Bluetooth; each step first asks JavaScript, and only
     * a second pass on the same step opens the system's dialog; clearEnable starts over.
     */
    @Test
    public void stepsGoLocationThenBluetoothAndAskJavaScriptFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission granted and location mode off, the flow starts at the location
        // service step.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Host host = new Host(System.out);
        next(host, "Permissions.resumeEnable");
        // clearEnable adds no entry; it resets the step, so the next resumeEnable asks JavaScript
        // again instead of opening settings.
        next(host, "Permissions.clearEnable");
        next(host, "Permissions.resumeEnable");
        // The user turns location on.
        Settings.Secure.putInt(host.application.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // With location on, this pass moves on to Bluetooth and asks JavaScript once.
        next(host, "Permissions.resumeEnable");
        next(host, "Permissions.clearEnable");
        next(host, "Permissions.resumeEnable");
        // The second pass on the Bluetooth step opens its dialog, and the flow ends with ENABLED.
        next(host, "Permissions.resumeEnable");
        assertEquals(Arrays.asList(
                "event onRequestEnableLocationServices {}",
                "event onRequestEnableLocationServices {}",
                "event onRequestEnableBluetooth {}",
                "event onRequestEnableBluetooth {}",
                "dialog " + BluetoothAdapter.ACTION_REQUEST_ENABLE,
                ENABLED), steps(host));
    }

    /** With the permission granted and location off, the second pass opens the location settings. */
    @Test
    public void aSecondPassOnTheLocationServiceStepOpensTheLocationSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Host host = new Host(System.out);
        next(host, "Permissions.resumeEnable");
        next(host, "Permissions.resumeEnable");
        // Nothing here turns location on, so after the settings screen the flow reports
        // onEnableLocationPermissionDenied.
        assertEquals(Arrays.asList(
                "event onRequestEnableLocationServices {}",
                "dialog " + Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                "event onEnableLocationPermissionDenied {}"), steps(host));
    }

    @Test
    public void callsRejectWhileTheAppIsAway() throws Exception {
        Host host = new Host(System.out);
        // The activity stops, which disconnects the modules from the service.
        host.activity.pause().stop();
        assertEquals("reject 1001 missing location state manager", host.call("Permissions.permissions", 5000));
        // The enable call is rejected the same way, so the flow cannot start while disconnected.
        assertEquals("reject 1001 missing location state manager", host.call("Permissions.resumeEnable", 5000));
    }

    /** Calls the method and lets the dialogs it opens be answered. */
    private static void next(Host host, String call) throws Exception {
        // Every step must resolve with null; idle(100) then lets Host answer any dialog the call
        // opened.
        assertEquals("resolve null", host.call(call, 5000));
        host.idle(100);
    }

    /** The flow's events and the dialogs answered, in order. */
    private static List<String> steps(Host host) {
        // Keeps dialog entries and events whose names start with "on", dropping others such as
        // status changes.
        return host.events.stream().filter(e -> e.startsWith("dialog ") || e.startsWith("event on"))
                .collect(Collectors.toList());
    }
}
