// The start: runs the app under Robolectric, its host here, with the stand-in server and plug,
// and plays the JavaScript side from standard input (see Host and README).
package com.veldanex.bunny.standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String EOF = "\u0000";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        Host host = new Host(System.out);
        System.out.println("ready");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.idle(0);
            } else if (line.equals(EOF) || line.trim().equals("quit")) {
                host.idle(1000);
                return;
            } else if (line.trim().startsWith("open ")) {
                host.open(line.trim().substring(5).trim());
            } else if (line.trim().equals("away")) {
                host.leaveAndReturn();
            } else if (line.trim().equals("restart")) {
                host.restart();
            } else if (line.trim().startsWith("network ")) {
                host.network(line.trim().substring(8).trim());
            } else if (line.trim().equals("bluetooth off")) {
                host.bluetoothOff();
            } else if (line.trim().startsWith("plug ")) {
                host.plug(line.trim().substring(5).trim());
            } else if (line.trim().startsWith("release ")) {
                String[] release = line.trim().substring(8).trim().split("\\s+");
                host.release(release[0], release[1]);
            } else if (line.trim().startsWith("phone ")) {
                String[] phone = line.trim().substring(6).trim().split("\\s+");
                host.phone(phone[0], phone[1]);
            } else if (line.trim().startsWith("position ")) {
                String[] at = line.trim().substring(9).trim().split("\\s+");
                host.position(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            } else if (!line.trim().isEmpty()) {
                host.call(line, 20000);
                // Follow-up work (events, loads) comes through before the next line is read.
                host.idle(500);
            }
        }
    }
}
