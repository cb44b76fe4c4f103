/*
 * Starts the app under Robolectric through the test Host and checks three things: a BunnyService
 * listener given to MainActivity receives the bound service, exactly the sixteen named modules are
 * registered, and App.version resolves with the version string.
 */
package com.veldanex.bunny;

import com.veldanex.bunny.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsBindsTheServiceAndAModuleAnswers() throws Exception {
        Host host = new Host(System.out);

        final BunnyService[] bound = new BunnyService[1];
        MainActivity.subscribe(new BunnyService.Listener() {
            @Override
            public void onServiceConnected(BunnyService service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The Host has already started the app, so the listener must have run by the time
        // subscribe returns.
        assertNotNull(bound[0]);
        assertEquals(new HashSet<>(Arrays.asList("Account", "App", "Bluetooth", "Client", "Config",
                "Device", "Facebook", "Google", "LocalDevice", "Location", "Logger", "Permissions",
                "Rules", "Settings", "Tasks", "Upgrade")), host.modules.keySet());
        assertEquals("resolve \"1.6.8\"", host.call("App.version", 5000));
    }
}
