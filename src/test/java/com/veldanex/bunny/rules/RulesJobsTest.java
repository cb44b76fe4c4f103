/*
 * Runs the rules calls through the host as text commands and checks each resolved JSON reply
 * against what Config.get then reports. Every test starts from a new Host that is logged in and
 * has received two configChanged events, and it is logged out afterwards. The resolve and rule
 * helpers accept only a "resolve {" reply and parse the rest. The await helper polls the host's
 * event list from a given index while idling the looper, and returns the matching index so that a
 * second wait can begin after the first match.
 */
package com.veldanex.bunny.rules;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldanex.bunny.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules jobs, run as JavaScript runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobsTest {
    /**
     * Location id passed to every createRoom and createRule call; the reject test uses "999"
     * instead to get the unknown-location error.
     */
    private static final String HOME = "2";
    /**
     * Schedule fragment spliced into the params JSON by both the create and update tests; its one
     * entry is why the update test expects a schedule size of 1.
     */
    private static final String DAILY = "\"schedule\":[{\"startTime\":1200,\"startTimeType\":0,\"startTimeOffset\":0,"
            + "\"endTime\":1300,\"endTimeType\":0,\"endTimeOffset\":0,\"days\":127}]";
    private Host host;

    @Before
    public void logIn() throws Exception {
        host = new Host(System.out);
        // Taken before the login, so configChanged events from earlier do not satisfy the waits.
        int mark = host.events.size();
        assertTrue(host.call("Account.login \"ada@example.com\" \"ada-password\"", 20000).startsWith("resolve"));
        // The config loads over HTTP after the login, and again once the socket connects.
        await(await(mark, "event configChanged") + 1, "event configChanged");
    }

    @After
    public void logOut() throws Exception {
        host.logout();
        host.server.shutdown();
    }

    @Test
    public void eachRuleTypeIsCreatedWithItsOwnFields() throws Exception {
        String room = resolve("Config.createRoom {\"locationId\":\"" + HOME + "\",\"name\":\"Den\"}").get("id").getAsString();
        // Uses the first client key from the config; if the clients map is empty, next() throws
        // NoSuchElementException.
        String client = resolve("Config.get").getAsJsonObject("clients").keySet().iterator().next();
        // Each rule: the params JavaScript sends, then its own fields as they must come back.
        String[][] rules = {
                {"{\"name\":\"Night\",\"type\":1,\"targetState\":15,\"roomIds\":[\"" + room + "\"],"
                        + "\"props\":{\"color\":\"blue\"}," + DAILY + "}",
                        "targetState", "15", "props", "{\"color\":\"blue\"}", "schedule",
                        "[{\"days\":127,\"type\":2,\"startTime\":1200,\"startTimeType\":0,\"startTimeOffset\":0,"
                                + "\"endTime\":1300,\"endTimeType\":0,\"endTimeOffset\":0}]"},
                {"{\"name\":\"Limit\",\"type\":2,\"maxTime\":3600,\"floor\":1.5,\"offCeiling\":2.5,\"onFloor\":3.5,\"schedule\":[]}",
                        "maximumUsage", "3600", "usageFloor", "1.5", "offCeiling", "2.5", "onFloor", "3.5"},
                {"{\"name\":\"Near\",\"type\":3,\"direction\":1,\"targetState\":15,\"clientIds\":[\"" + client + "\"],\"schedule\":[]}",
                        "direction", "1", "targetState", "15", "clientIds", "[\"" + client + "\"]"},
                {"{\"name\":\"Auto\",\"type\":4,\"maxTime\":60,\"targetState\":15,\"floor\":0.5,\"schedule\":[]}",
                        "maximumUsage", "60", "targetState", "15", "usageFloor", "0.5"},
                {"{\"name\":\"Flip\",\"type\":5,\"targetState\":15,\"schedule\":[]}", "targetState", "15"},
                {"{\"name\":\"Safe\",\"type\":6,\"maxTime\":120,\"onFloor\":4,\"schedule\":[]}",
                        "maximumUsage", "120", "onFloor", "4.0"},
                {"{\"name\":\"Dark\",\"type\":7,\"warning\":30,\"schedule\":[]}", "warning", "30"},
                {"{\"name\":\"Tell\",\"type\":8,\"events\":[{\"event\":3,\"floor\":10}],\"accountIds\":[\"1\"],\"schedule\":[]}",
                        "events", "[{\"event\":3,\"usageFloor\":10.0,\"offCeiling\":0.0,\"onFloor\":0.0}]",
                        "accountIds", "[\"1\"]"},
        };
        // Ends up holding the id of the first row's rule, the only one that sends roomIds.
        String night = null;
        for (String[] rule : rules) {
            // Params JSON followed by the quoted location id, as one command line.
            JsonObject created = resolve("Rules.createRule " + rule[0] + " \"" + HOME + "\"");
            // Walks field/value pairs from index 1 in steps of 2; an odd-length row would index
            // past its end.
            for (int i = 1; i < rule.length; i += 2) {
                // Compares Gson's toString of each field, so number form and key order matter:
                // onFloor sent as 4 comes back "4.0", and an event's floor of 10 comes back as
                // usageFloor 10.0.
                assertEquals(rule[0] + " " + rule[i], rule[i + 1], created.get(rule[i]).toString());
            }
            night = night == null ? created.get("id").getAsString() : night;
        }
        JsonObject config = resolve("Config.get");
        // Holds only if the account has no rules before this test creates them.
        assertEquals(rules.length, config.getAsJsonObject("rules").size());
        // roomIds is checked through the config rather than the create reply.
        assertEquals("[\"" + room + "\"]", config.getAsJsonObject("rules").getAsJsonObject(night).get("roomIds").toString());
    }

    @Test
    public void aRuleIsUpdatedDisabledAndDeleted() throws Exception {
        String room = resolve("Config.createRoom {\"locationId\":\"" + HOME + "\",\"name\":\"Den\"}").get("id").getAsString();
        String id = resolve("Rules.createRule {\"name\":\"Flip\",\"type\":5,\"targetState\":15,\"schedule\":[]} \"" + HOME + "\"")
                .get("id").getAsString();

        // The update sends the whole rule again, including its id, and adds a room and the
        // schedule.
        JsonObject updated = resolve("Rules.updateRule {\"id\":\"" + id + "\",\"name\":\"Flop\",\"type\":5,\"targetState\":0,"
                + "\"roomIds\":[\"" + room + "\"]," + DAILY + "}");
        assertEquals("Flop", updated.get("name").getAsString());
        assertEquals(0, updated.get("targetState").getAsInt());
        assertEquals(1, updated.getAsJsonArray("schedule").size());
        assertEquals("[\"" + room + "\"]", rule(id).get("roomIds").toString());

        // Resolves null rather than an object, so the raw reply is compared; resolve would reject
        // it because it requires "resolve {".
        assertEquals("resolve null", host.call("Rules.updateRuleStatus \"" + id + "\" 2", 20000));
        assertEquals(2, rule(id).get("status").getAsInt());

        assertEquals("resolve null", host.call("Rules.deleteRule \"" + id + "\"", 20000));
        // After deletion the id must be gone from the config's rules map.
        assertFalse(resolve("Config.get").getAsJsonObject("rules").has(id));
    }

    @Test
    public void aRuleForAnUnknownLocationRejects() throws Exception {
        assertEquals("reject 4004 unknown location",
                host.call("Rules.createRule {\"name\":\"Flip\",\"type\":5,\"targetState\":15,\"schedule\":[]} \"999\"", 20000));
    }

    @Test
    public void aRuleCallRejectsWhileTheAppIsAway() throws Exception {
        // The activity stops, which disconnects the modules from the service, and comes back.
        host.activity.pause().stop();
        // The expected error names the missing account manager, not the rule id, so "999" need not
        // exist.
        assertEquals("reject 1001 missing account manager", host.call("Rules.deleteRule \"999\"", 5000));
        // Brings the activity back before the @After logout runs.
        host.activity.restart().resume();
    }

    /**
     * Fetches a fresh config on each call, so it reflects the calls made just before.
     */
    private JsonObject rule(String id) throws Exception {
        return resolve("Config.get").getAsJsonObject("rules").getAsJsonObject(id);
    }

    private JsonObject resolve(String line) throws Exception {
        String result = host.call(line, 20000);
        // On failure, the raw reply becomes the assertion message.
        assertTrue(result, result.startsWith("resolve {"));
        // Removes the 8-character "resolve " prefix and parses the remainder as a JSON object.
        return JsonParser.parseString(result.substring("resolve ".length())).getAsJsonObject();
    }

    /** Runs the main looper until a printed line from index mark on starts with prefix; returns its index. */
    private int await(int mark, String prefix) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Reads the event list while holding the host's monitor.
            synchronized (host) {
                // Starts at mark, so lines before it never match.
                for (int i = mark; i < host.events.size(); i++) {
                    if (host.events.get(i).startsWith(prefix)) {
                        return i;
                    }
                }
            }
            // Checked only after a full scan, so a match that arrives just before the deadline
            // still counts; past the deadline it fails with "no" plus the prefix.
            assertTrue("no " + prefix, System.currentTimeMillis() < end);
            // Runs the looper for 20 ms so that pending messages can add events before the next
            // scan.
            host.idle(20);
        }
    }
}
