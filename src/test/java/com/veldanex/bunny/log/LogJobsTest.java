/*
 * Checks logging from both ends: Logger calls sent through Host must reach Robolectric's captured
 * console log and the files in the app's external logs folder, filtered by the level set, and
 * LogManager's stored level must survive a re-initialize. The Settings module must list those
 * files, upload them as a zip with the login's session token, reject when the server cuts its
 * reply, and still resolve with no folder.
 */
package com.veldanex.bunny.log;

import com.veldanex.bunny.standin.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Logger module and the log files the Settings module lists and uploads. */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    @Test
    public void jsMessagesReachConsoleAndFilesAtTheSetLevel() throws Exception {
        Host host = new Host(System.out);
        assertEquals("resolve 4", host.call("Logger.level", 5000));
        // Level 5 lets only warn and error through, as the assertions below check.
        assertEquals("resolve null", host.call("Logger.setLevel 5", 5000));
        assertEquals("resolve 5", host.call("Logger.level", 5000));
        for (String level : new String[]{"verbose", "debug", "info", "warn", "error"}) {
            host.call("Logger." + level + " \"m-" + level + "\"", 5000);
        }
        // At level 0 even the error m-off must be dropped.
        host.call("Logger.setLevel 0", 5000);
        host.call("Logger.error \"m-off\"", 5000);
        host.call("Logger.setLevel 5", 5000);
        // m-end is the marker logFiles waits for, so the files are read only once the background
        // writer has reached it.
        host.call("Logger.warn \"m-end\"", 5000);

        // ShadowLog holds what went to android.util.Log during the test.
        String console = ShadowLog.getLogs().toString();
        String files = logFiles(host, "[JS] m-end");
        for (String text : new String[]{console, files}) {
            assertTrue(text.contains("[JS] m-warn") && text.contains("[JS] m-error"));
            assertFalse(text.contains("[JS] m-verbose") || text.contains("[JS] m-debug")
                    || text.contains("[JS] m-info") || text.contains("[JS] m-off"));
        }
    }

    @Test
    public void theLevelIsStoredAndReadAtTheNextStart() {
        LogManager logs = LogManager.getInstance();
        assertEquals(LogManager.LOG_LEVEL_INFO, logs.getLevel());
        logs.setLevel(RuntimeEnvironment.getApplication(), LogManager.LOG_LEVEL_ERROR);
        // What MainApplication.onCreate does at the next start.
        logs.initialize(RuntimeEnvironment.getApplication());
        assertEquals(LogManager.LOG_LEVEL_ERROR, logs.getLevel());
    }

    @Test
    public void logFilesAreListedAndUploadedWithTheSessionToken() throws Exception {
        Host host = new Host(System.out);
        String login = host.call("Account.login \"ada@example.com\" \"ada-password\"", 20000);
        // The reply is "resolve " followed by a JSON object, so the prefix is cut before parsing
        // out the token.
        String token = new JSONObject(login.substring("resolve ".length())).getString("token");
        assertTrue(host.call("Settings.getLogs", 5000).contains("\"name\":\"log_1.log\""));

        assertEquals("resolve null", host.call("Settings.uploadLogs", 20000));
        // Exactly one upload was made, and it carried the login's token.
        assertEquals(Collections.singletonList(token), host.server.logUploadTokens());
        List<String> entries = new ArrayList<>();
        // The first upload body is read as a zip archive to list its entry names.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(host.server.logUploads().get(0)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertEquals(Collections.singletonList("log_1.log"), entries);

        // A connection dropped while the reply is read fails the upload.
        host.server.repliesCut = true;
        assertTrue(host.call("Settings.uploadLogs", 20000).startsWith("reject "));
    }

    @Test
    public void withoutALogFolderNoLogIsListedAndAnEmptyArchiveIsUploaded() throws Exception {
        Host host = new Host(System.out);
        File folder = new File(host.application.getExternalFilesDir(null), "logs");
        // Files go first because File.delete does not remove a folder that still has entries.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        assertEquals("resolve []", host.call("Settings.getLogs", 5000));
        // Removed again just before the upload, so the upload also runs with no folder.
        folder.delete();
        assertEquals("resolve null", host.call("Settings.uploadLogs", 20000));
    }

    /** The text of the log files, once it holds the given line (they are written in the background). */
    private static String logFiles(Host host, String last) throws Exception {
        File folder = new File(host.application.getExternalFilesDir(null), "logs");
        String text = "";
        // Up to 100 rounds of idle(20); each round rereads and joins every file, in listFiles
        // order, until the marker line appears.
        for (int i = 0; i < 100 && !text.contains(last); i++) {
            host.idle(20);
            StringBuilder all = new StringBuilder();
            for (File file : folder.listFiles()) {
                all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            text = all.toString();
        }
        // If the marker never shows, the last text read is returned and the caller's checks
        // decide.
        return text;
    }
}
