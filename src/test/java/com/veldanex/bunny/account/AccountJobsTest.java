/*
 * Drives the account module through the test Host as JavaScript would: each call is a text line
 * naming a module method with quoted arguments, answered by a "resolve ..." or "reject code
 * message" line, while the app's events pile up in host.events as "event name json" lines. The
 * mark field holds where host.events stood before the latest action, so lines() and await see only
 * what followed it. call moves the mark itself; tests that act through open or restart move it by
 * hand. Each test gets a fresh Host and its own test server.
 */
package com.veldanex.bunny.account;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.standin.CloudServer;
import com.veldanex.bunny.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, run as JavaScript runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String LOGIN_ADA = "Account.login \"ada@example.com\" \"ada-password\"";
    /**
     * State 4 is the one the socket reaches last, after 2 and 3; state 1 shows up after a logout
     * and after a socket login times out.
     */
    private static final String CONNECTED = "event clientStateChanged {\"state\":4}";

    private Host host;
    /** Lines printed before this index came before the last call. */
    private int mark;

    @Before
    public void start() throws Exception {
        host = new Host(System.out);
    }

    @After
    public void logOut() throws Exception {
        // The app's singletons outlive a test: the next one starts logged out.
        host.logout();
        host.server.shutdown();
    }

    // Logging in, by password and by emailed link, and the faults on those paths

    @Test
    public void loginResolvesTheAccountThenTheSocketConnectsAndTheConfigLoads() throws Exception {
        // json reads from the first brace, so the "resolve " prefix is skipped.
        JsonObject account = json(call(LOGIN_ADA));
        assertEquals("ada@example.com", account.get("email").getAsString());
        await("event accountDidLogin", account.get("token").getAsString());
        await(CONNECTED);
        // Each await scans every line since the login call, so these three only need to appear
        // within their waits, not in this order.
        await("event configChanged", "\"name\":\"Home\"");
    }

    @Test
    public void loginWithAWrongPasswordRejectsWithTheServersFault() throws Exception {
        assertEquals("reject 4100 wrong email or password", call("Account.login \"ada@example.com\" \"nope\""));
        // A rejected login leaves no account behind.
        assertEquals("resolve null", call("Account.get"));
    }

    @Test
    public void aLoginReplyCutShortRejects() throws Exception {
        // The test server cuts its replies short; the app turns the resulting read error into a
        // 1001 rejection carrying the I/O message.
        host.server.repliesCut = true;
        assertEquals("reject 1001 unexpected end of stream", call(LOGIN_ADA));
    }

    @Test
    public void theEmailedLinkLogsInByItsOneTimeCode() throws Exception {
        assertEquals("resolve null", call("Account.sendLoginEmail \"ada@example.com\""));
        // The link the server put in the email, delivered to the app as if tapped.
        host.open(host.server.lastLoginLink());
        await("event accountDidLogin", "\"email\":\"ada@example.com\"");
    }

    @Test
    public void aLinkWithAnUnknownCodeFailsToLogIn() throws Exception {
        // open does not go through call, so the mark is set by hand to skip the lines printed
        // since the Host started.
        mark = host.events.size();
        host.open(CloudServer.LOGIN_LINK + "0123456789abcdef");
        assertEquals("event accountDidFailToLogin {\"loginType\":4,\"error\":{\"code\":4001,"
                + "\"description\":\"invalid or used login code\"}}", await("event accountDidFailToLogin"));
    }

    // The session: kept over a restart, changed, ended, and ended by the server

    @Test
    public void aModuleBuiltWhileLoggedInSendsTheLoginOnceInitialized() throws Exception {
        String token = json(call(LOGIN_ADA)).get("token").getAsString();
        await(CONNECTED);
        mark = host.events.size();
        AccountBridge bridge = new AccountBridge(host.context);
        bridge.initialize();
        MainActivity.unsubscribe(bridge);
        bridge.onDestroy();
        // Exactly one matching line since the mark: the new bridge sends the login with the
        // current token once, and nothing else repeats it.
        assertEquals(1, lines().stream().filter(line -> line.startsWith("event accountDidLogin")
                && line.contains(token)).count());
    }

    @Test
    public void getIsNullLoggedOutAndARestartRestoresTheSavedSession() throws Exception {
        assertEquals("resolve null", call("Account.get"));
        String token = json(call(LOGIN_ADA)).get("token").getAsString();
        mark = host.events.size();
        // The Host restarts the app; the saved token alone must bring back the session, seen as
        // accountDidLogin with the same token.
        host.restart();
        await("event accountDidLogin", token);
        await(CONNECTED);
        assertEquals(token, json(call("Account.get")).get("token").getAsString());
    }

    @Test
    public void updateAndSetPasswordChangeTheServersAccount() throws Exception {
        call(LOGIN_ADA);
        await(CONNECTED);
        assertEquals("resolve null", call("Account.update "
                + "{\"firstName\":\"Augusta\",\"lastName\":\"King\",\"email\":\"augusta@example.com\"}"));
        await("event accountDidLogin", "\"email\":\"augusta@example.com\"", "\"firstName\":\"Augusta\"",
                "\"lastName\":\"King\"");
        assertEquals("reject 4100 wrong password", call("Account.setPassword \"nope\" \"new-password\""));
        assertEquals("resolve null", call("Account.setPassword \"ada-password\" \"new-password\""));
        // Logging in with the new email and the new password shows both changes reached the
        // server.
        assertEquals("King", json(call("Account.login \"augusta@example.com\" \"new-password\""))
                .get("lastName").getAsString());
    }

    @Test
    public void logoutEndsTheSessionForgetsTheSavedTokenAndClosesTheSocket() throws Exception {
        call(LOGIN_ADA);
        await(CONNECTED);
        assertEquals("resolve null", call("Account.logout"));
        await("event accountDidLogout");
        await("event clientStateChanged {\"state\":1}");
        assertEquals("resolve null", call("Account.get"));
        // The token kept in the login preferences is removed, not only the session in memory.
        assertNull(saved().getString("token", null));
    }

    @Test
    public void aTokenFaultOnTheSocketLogsOut() throws Exception {
        call(LOGIN_ADA);
        await(CONNECTED);
        String token = saved().getString("token", null);
        // The server ends the session; the app starts again with it still saved, and the socket's
        // login with it gets 4001.
        call("Account.logout");
        // commit writes synchronously, so the restarted app reads the ended token back.
        saved().edit().putString("token", token).commit();
        mark = host.events.size();
        host.restart();
        // The socket's login with that token is refused and the app logs out by itself.
        await("event accountDidLogout");
        assertEquals("resolve null", call("Account.get"));
    }

    // Sign-in services, and the socket's state

    @Test
    public void facebookAndGoogleLogInTheAccountOfThatType() throws Exception {
        assertEquals("resolve {\"state\":\"tokenAvailable\"}", call("Facebook.login"));
        // completeLogin resolves with the account, whose accountType is 2 after Facebook and 3
        // after Google.
        assertEquals(2, json(call("Facebook.completeLogin")).get("accountType").getAsInt());
        assertEquals("resolve {\"state\":\"tokenAvailable\"}", call("Google.login"));
        assertEquals(3, json(call("Google.completeLogin")).get("accountType").getAsInt());
    }

    @Test
    public void aSecondGoogleLoginAfterASignInThatNeverAnsweredSignsIn() throws Exception {
        host.call("Google.login", 0);
        // The sign-in screen is lost: its result never comes.
        shadowOf(host.activity.get()).getNextStartedActivityForResult();
        // Both shadow calls take the started sign-in intents off the queue, so no result ever
        // comes back to the app.
        shadowOf(host.activity.get()).getNextStartedActivity();
        // The second login must still resolve while the first one is left unanswered.
        assertEquals("resolve {\"state\":\"tokenAvailable\"}", call("Google.login"));
    }

    @Test
    public void clientStateFollowsTheSocketAsItConnectsAuthenticatesAndConnects() throws Exception {
        call(LOGIN_ADA);
        await(CONNECTED);
        List<String> states = new ArrayList<>();
        // Only the state lines since the login call, in the order they were printed.
        for (String line : lines()) {
            if (line.startsWith("event clientStateChanged")) {
                states.add(line);
            }
        }
        assertEquals(Arrays.asList("event clientStateChanged {\"state\":2}",
                "event clientStateChanged {\"state\":3}", CONNECTED), states);
        assertEquals("resolve 4", call("Client.state"));
    }

    @Test
    public void aSocketLoginTheServerNeverAnswersTimesOutAndTheSocketReconnects() throws Exception {
        // The server stops answering socket logins; the app must give up (state 3, then 1) within
        // the await's wait and connect once answers resume.
        host.server.socketSilent = true;
        call(LOGIN_ADA);
        await("event clientStateChanged {\"state\":3}");
        await("event clientStateChanged {\"state\":1}");
        host.server.socketSilent = false;
        await(CONNECTED);
    }

    // Helpers

    private String call(String line) throws Exception {
        // The mark is taken before the call so lines() holds only what the call caused.
        mark = host.events.size();
        return host.call(line, 20000);
    }

    private List<String> lines() {
        // A copy of the events, so lines printed later do not change the list the caller walks.
        List<String> all = new ArrayList<>(host.events);
        return all.subList(mark, all.size());
    }

    /** Waits up to 10 s for a line since the mark that starts with start and has each part. */
    private String await(String start, String... parts) {
        long end = System.currentTimeMillis() + 10000;
        do {
            for (String line : lines()) {
                if (line.startsWith(start) && Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            // Scan, idle the Host 20 ms, and scan again until the deadline; at least one scan is
            // always made.
            host.idle(20);
        } while (System.currentTimeMillis() < end);
        fail("no " + start + " " + Arrays.toString(parts) + " in " + lines());
        return null;
    }

    private SharedPreferences saved() {
        // Mode 0 is Context.MODE_PRIVATE; this is the file that holds the saved token.
        return host.application.getSharedPreferences("com.veldanex.bunny.login", 0);
    }

    private static JsonObject json(String line) {
        // Needs a line with an object in it; a line without '{' makes substring throw.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }
}
