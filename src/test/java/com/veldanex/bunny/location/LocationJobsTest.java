/*
 * Checks the Location module through Host, which takes a module call as a text line and returns
 * its reply as text, and through the client records Host's server keeps per email. The first test
 * logs in, grants location permission, then waits for the status event, the granted permission on
 * the server and a fresh client update after a position change. The second stops the activity and
 * expects a rejection.
 */
package com.veldanex.bunny.location;

import com.veldanex.bunny.standin.Host;
import com.veldanex.protocol.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Location module, and the phone's location reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private static final String EMAIL = "ada@example.com";

    @Test
    public void locationStatusAndPositionReachJavaScriptAndTheServersClientRecord() throws Exception {
        Host host = new Host(System.out);
        host.call("Account.login \"" + EMAIL + "\" \"ada-password\"", 20000);
        assertEquals("resolve 2", host.call("Location.status", 5000));
        assertEquals(Model.Client.PermissionState.PermissionStateDenied, locationPermission(host));

        // The app asks for the location permission and the user allows it.
        host.call("Permissions.resumeEnable", 5000);
        // The first resumeEnable only asks JavaScript; the second pass on that step opens the
        // permission dialog, which Host grants.
        host.call("Permissions.resumeEnable", 5000);
        waitFor(host, () -> host.events.contains("event locationStatusChanged {\"status\":4}"));
        assertEquals("resolve 4", host.call("Location.status", 5000));
        waitFor(host, () -> locationPermission(host) == Model.Client.PermissionState.PermissionStateGranted);

        // Taken before the position is set, so the wait needs an update newer than those the
        // permission change caused.
        int updates = host.server.clientUpdates(EMAIL);
        host.position(51.5, -0.12);
        waitFor(host, () -> host.server.clientUpdates(EMAIL) > updates);
    }

    @Test
    public void statusRejectsWhileTheAppIsAway() throws Exception {
        Host host = new Host(System.out);
        // The activity stops, which disconnects the modules from the service.
        host.activity.pause().stop();
        assertEquals("reject 1001 missing location state manager", host.call("Location.status", 5000));
    }

    private static Model.Client.PermissionState locationPermission(Host host) {
        // Reads the first client record for the email; the getter throws if that record holds no
        // location entry.
        return host.server.clients(EMAIL).get(0).getPermissionsOrThrow(
                Model.Client.Permission.PermissionLocation.getNumber());
    }

    private static void waitFor(Host host, BooleanSupplier condition) {
        // At most 250 checks with idle(20) between them, 5000 in all.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            host.idle(20);
        }
        // Rechecked so a condition still false at the limit fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
