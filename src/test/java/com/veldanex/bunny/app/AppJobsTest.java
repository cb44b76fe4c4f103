/*
 * Checks the App module's answers, the push token and network handling, each test on a fresh Host.
 * The first walks App methods in turn, then sets a notification intent on the activity and reads
 * its data back. The second checks that the Firebase token is saved at start and reaches the
 * server's client record at login. The third turns the network off and on and waits for the
 * socket, a firmware check and reachability to follow.
 */
package com.veldanex.bunny.app;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veldanex.bunny.standin.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The App module, the push token and the network, as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private static final String LOGIN = "Account.login \"ada@example.com\" \"ada-password\"";

    @Test
    public void appModuleAnswersOpensMailAndReadsTheLaunchNotification() throws Exception {
        Host host = new Host(System.out);
        assertEquals("resolve null", host.call("App.start", 5000));
        assertEquals("resolve {\"scheme\":\"production\",\"version\":\"1.6.8\",\"hubMode\":\"off\","
                + "\"notificationStatus\":1,\"logLevel\":4}", host.call("App.info", 5000));
        assertEquals("resolve \"1.6.8\"", host.call("App.version", 5000));
        // The API host is the test server's URL with /api/ added.
        assertEquals("resolve \"" + host.server.url() + "/api/\"", host.call("App.apiHost", 5000));
        assertEquals("resolve null", host.call("App.requestNotifications", 5000));
        // Null while the activity's intent carries no notification.
        assertEquals("resolve null", host.call("App.getInitialNotification", 5000));

        // Launched from a notification: its data comes back as JSON.
        host.activity.get().setIntent(new Intent().putExtra("google.message_id", "m1").putExtra("title", "Hi"));
        String launched = host.call("App.getInitialNotification", 5000);
        // The result object holds dataJSON, itself a JSON string, so the text is parsed twice.
        JSONObject data = new JSONObject(new JSONObject(launched.substring("resolve ".length())).getString("dataJSON"));
        assertEquals("m1", data.getString("google.message_id"));
        assertEquals("Hi", data.getString("title"));
        assertFalse(data.getBoolean("foreground"));

        assertEquals("resolve null", host.call("App.openMail", 5000));
        // peek leaves the mail intent queued; its selector carries the email-app category.
        Intent mail = shadowOf(host.activity.get()).peekNextStartedActivity();
        assertTrue(mail.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals("resolve null", host.call("App.openHelpCenter", 5000));
        assertEquals("resolve null", host.call("App.openMessenger", 5000));
        assertEquals("reject 1001 Set hub mode not implemented yet", host.call("App.setHubMode true", 5000));
    }

    @Test
    public void pushTokenIsSavedAndReachesTheServersClientRecord() throws Exception {
        Host host = new Host(System.out);
        // Saved at start, before any login, under deviceToken in the device preferences.
        assertEquals(FirebaseInstanceId.TOKEN, host.application.getSharedPreferences(
                "com.veldanex.bunny.device", Context.MODE_PRIVATE).getString("deviceToken", null));
        host.call(LOGIN, 20000);
        // The first client record of the account holds the same token.
        assertEquals(FirebaseInstanceId.TOKEN, host.server.clients("ada@example.com").get(0).getPushToken());
    }

    @Test
    public void networkChangesReachTheSocketTheFirmwareFetchAndReachability() throws Exception {
        Host host = new Host(System.out);
        host.network("none");
        // 2 with no network; wifi and mobile both give 1 below.
        assertEquals("resolve 2", host.call("App.reachability", 5000));
        // Logged in with no network, so with no socket (the logout drops any socket that an earlier
        // test in this JVM left open: the app's singletons outlive Robolectric's reset).
        host.call(LOGIN, 20000);
        host.logout();
        host.call(LOGIN, 20000);
        // Set before the network returns, so the version check after reconnecting reports 10.3.1.
        host.server.setFirmware("master", "10.3.1");

        // After the user has left the app and come back, the service still hears the network.
        host.leaveAndReturn();
        // Cleared so waitFor sees only lines caused by the network change.
        host.events.clear();
        host.network("wifi");
        waitFor(host, "event clientStateChanged {\"state\":4}");
        waitFor(host, "event upgradeVersionsUpdated {\"appVersion\":\"10.3.1\"");
        assertEquals("resolve 1", host.call("App.reachability", 5000));
        host.network("mobile");
        assertEquals("resolve 1", host.call("App.reachability", 5000));
    }

    private static void waitFor(Host host, String start) {
        // At most 250 idles of 20 ms, about 5 seconds of idle time; stops as soon as a line starts
        // with start.
        for (int i = 0; i < 250 && host.events.stream().noneMatch(e -> e.startsWith(start)); i++) {
            host.idle(20);
        }
        assertTrue(start + " in " + host.events, host.events.stream().anyMatch(e -> e.startsWith(start)));
    }
}
