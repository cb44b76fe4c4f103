package com.veldanex.bunny.tasks;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.bluetooth.BluetoothDeviceManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.localdevice.LocalDeviceManager;
import com.veldanex.bunny.model.HardwareMAC;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.standin.DeviceRecord;
import com.veldanex.bunny.standin.Host;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Model;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.veldanex.bunny.tasks.TasksJobsTest.WALLACE;
import static com.veldanex.bunny.tasks.TasksJobsTest.boundPlug;
import static com.veldanex.bunny.tasks.TasksJobsTest.inRange;
import static com.veldanex.bunny.tasks.TasksJobsTest.logInWithDeletedDevice;
import static com.veldanex.bunny.tasks.TasksJobsTest.plugInReach;
import static com.veldanex.bunny.tasks.TasksJobsTest.result;
import static com.veldanex.bunny.tasks.TasksJobsTest.waitFor;
import static com.veldanex.bunny.tasks.TasksJobsTest.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the task engine that the jobs rest on. The restart runs last: the second task
 * manager it starts stays subscribed to the app's managers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskEngineTest {
    Host host;

    @After
    public void logOut() throws Exception {
        host.logout();
    }

    @Test
    public void failedTaskIsRetriedAfterItsPause() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = boundPlug(host, "AA:BB:CC:00:11:01", null, WALLACE);
        // Out of range, the plug waits for its deprovision; cancelled, the task has failed.
        String id = logInWithDeletedDevice(host, plug);
        JSONObject failed = result(host.call("Tasks.cancel \"" + id + "\"", 5000)).getJSONObject("task");
        inRange(host, plug);
        JSONObject retried = waitForTask(host, "taskStarted", t -> t.getString("id").equals(id));
        // A deprovision's retry pause is 30 s.
        assertTrue(retried.getLong("lastRun") >= failed.getLong("finishDate") + 30000);
        waitForTask(host, "taskCompleted", t -> t.getString("id").equals(id) && t.getInt("status") == 4);
    }

    @Test
    public void localReplyIsMatchedToItsRequest() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = plugInReach(host, "AA:BB:CC:00:12:01");
        HardwareMAC mac = new HardwareMAC(Model.MACAddress.Type.Bluetooth, plug.commMac);
        LocalDevice radio = LocalDeviceManager.getInstance().getLocalDeviceByMAC(mac);
        Key key = DeviceManager.getInstance().getDeviceByMAC(mac).getSetupKey();
        // Held as a task would hold it, so the task runner leaves the connection up.
        radio.setTaskId(Long.MAX_VALUE);
        radio.connect();
        waitFor(host, () -> radio.getState() == 3);

        // Requests in turn: each reply reaches the request it answers, by its message id.
        Map<Integer, TLVList> replies = new ConcurrentHashMap<>();
        for (int request : new int[]{7, 12}) {
            TLVList tlvs = new TLVList();
            tlvs.add(new TLVElement(request, new byte[0]));
            radio.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, tlvs, key, 5, new Reply(request, replies));
            waitFor(host, () -> replies.containsKey(request));
            assertTrue(replies.get(request).stream().anyMatch(e -> e.type == (0x80 | request)));
        }
        radio.setTaskId(0);
    }

    @Test
    public void storedTaskIsReloadedAfterARestart() throws Exception {
        host = new Host(System.out);
        DeviceRecord plug = boundPlug(host, "AA:BB:CC:00:13:01", null, WALLACE);
        // Out of range, the plug waits for its deprovision, which is stored.
        String id = logInWithDeletedDevice(host, plug);
        JSONObject stored = waitForTask(host, "taskCreated", t -> t.getString("id").equals(id));

        // A restart: a new task manager on the same database, while the saved login stands.
        TaskManager restarted = new TaskManager();
        restarted.initialize(host.application, AccountManager.getInstance(), LocalDeviceManager.getInstance(),
                DeviceManager.getInstance(), BluetoothDeviceManager.getInstance(),
                BluetoothStateManager.getInstance(), ConfigManager.getInstance());
        restarted.onConfigUpdate(ConfigManager.getInstance());
        Task reloaded = restarted.getTask(Long.parseLong(id));
        assertEquals(stored.getLong("createDate"), reloaded.getCreatedDate().getTime());
        assertEquals(stored.getInt("type"), reloaded.getType());
        assertEquals(stored.getInt("status"), reloaded.getStatus());
    }

    /** Keeps the TLV reply to a local request under the request's type; other answers are dropped. */
    public static final class Reply implements LocalDevice.ResponseListener {
        private final int mRequest;
        private final Map<Integer, TLVList> mReplies;

        public Reply(int request, Map<Integer, TLVList> replies) {
            mRequest = request;
            mReplies = replies;
        }

        @Override
        public void onSuccess(LocalDevice localDevice, TLVList tlvs) {
            mReplies.put(mRequest, tlvs);
        }

        @Override
        public void onSuccess(LocalDevice localDevice, Api.Response response) {
        }

        @Override
        public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
        }

        @Override
        public void onFailure(LocalDevice localDevice, BunnyException e) {
        }

        @Override
        public boolean onProgress(LocalDevice localDevice, int bytesDone, long bytesTotal, long timeLeft) {
            return false;
        }
    }
}
