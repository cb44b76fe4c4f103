/*
 * Pulls a device's stored events over its local connection and forwards them to the server API.
 * Each task has a minimum counter, taken from the device's up-to-date counter plus one or restored
 * from the saved properties JSON. On connect, fetchEvents finds the device's setup key and sends
 * one get-events command starting at that counter, capped 300 above it when the device is far
 * behind. It then parses the TLV reply with readEvents and readEvent into a save-device-events
 * request, and the server's answer finishes or fails the task. Validity checks drop the task once
 * needsFetch no longer holds, and tasks of this type for the same device merge.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.Key;
import com.veldanex.bunny.utility.ByteOrder;
import com.veldanex.bunny.utility.JSONSerializer;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.veldanex.protocol.Events;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FetchEvents extends DeviceTask {
    /**
     * TLV type tags used in the get-events request payload and in its reply. The counter tag marks
     * both the start counter and each event's own counter. The event tag wraps one event's nested
     * TLV list, and the maximum tag bounds a range.
     */
    public static final int EVENT_SERVICE_UNKNOWN = 0;
    public static final int EVENT_SERVICE_COUNTER = 1;
    public static final int EVENT_SERVICE_EVENT = 2;
    public static final int EVENT_SERVICE_TIMESTAMP = 3;
    public static final int EVENT_SERVICE_LOCAL_DEVICE_ID = 4;
    public static final int EVENT_SERVICE_RULE_ID = 5;
    public static final int EVENT_SERVICE_MAXIMUM_COUNTER = 11;
    /**
     * Largest number of counters asked for in one range fetch. It is also the gap at which
     * fetchEvents switches to a range fetch and at which toJSON reports a maxCounter.
     */
    private static final int EVENT_WINDOW_COUNT = 300;
    /**
     * First event counter this task asks for; fixed at construction and written out by toDBJSON.
     */
    private final int mMinCounter;

    /**
     * Gson target for the properties column; its field name matches the minCounter key that
     * toDBJSON writes.
     */
    class Properties {
        int minCounter;
    }

    public FetchEvents(TaskManager tm, Device device) {
        super(tm, TASK_TYPE_FETCH_EVENTS, device);

        // Starts just after the last counter the device already holds as up to date, e.g.
        // up-to-date 99 gives 100; the long is narrowed to int before adding.
        mMinCounter = (int)device.getUpToDateCounter() + 1;
    }

    public FetchEvents(TaskManager tm, Cursor cursor) throws BunnyException {
        super(tm, cursor);

        // A null properties column falls back to counter 1; fetchEvents still raises this to the
        // device's up-to-date counter plus one.
        int columnIndex = cursor.getColumnIndex("properties");
        if (!cursor.isNull(columnIndex)) {
            String jsonString = cursor.getString(columnIndex);
            Gson gson = new Gson();

            Properties properties = gson.fromJson(jsonString, Properties.class);

            mMinCounter = properties.minCounter;
        } else {
            mMinCounter = 1;
        }
    }

    public static boolean needsFetch(Device device) {
        // if the device's counter is noticeably ahead of the up-to-date counter, we should get events

        L.v("Checking needsFetch on %s: counter: %d up-to-date: %d", device, device.getCounter(), device.getUpToDateCounter());

        // Requires a lead of more than five: counter 10 with up-to-date 5 gives 10 > 10, which is
        // false, so no fetch; counter 11 gives true. getValidity uses this to drop tasks that are
        // no longer needed.
        return device.getCounter() > device.getUpToDateCounter() + 5;
    }

    protected static void fetchEvents(final DeviceTask dt, final int minCounter, final LocalDevice localDevice, final Device device,
                                      final Callback callback) {
        boolean rangeFetch;
        // The command is sent with the device's first setup-kind key; without one the fetch fails
        // before anything is sent.
        Key setupKey = null;
        for (Key key : device.getKeys()) {
            if (key.getKind() == Model.Key.Kind.KindSetup) {
                setupKey = key;
                break;
            }
        }

        if (setupKey == null) {
            callback.onFailure(new BunnyException(1001, "missing setup key"));
            return;
        }

        final TLVList commandList = new TLVList();
        TLVList serviceList = new TLVList();

        // The start is the later of the task's own minimum and one past the device's up-to-date
        // counter, e.g. up-to-date 99 and minCounter 50 give from 100 and to 400.
        final int from = Math.max((int) device.getUpToDateCounter() + 1, minCounter);
        final int to = from + EVENT_WINDOW_COUNT;

        // fetch events at or after from
        serviceList.add(new TLVElement(EVENT_SERVICE_COUNTER, ByteOrder.UInt32LE(from)));

        // When the device is fewer than 300 counters ahead, only the start is sent. Otherwise the
        // maximum-counter tag bounds the reply, e.g. counter 500 and up-to-date 99 differ by 401,
        // so the range 100 to 400 is requested.
        String progressString;
        // fetch up to n events
        if (device.getCounter() - device.getUpToDateCounter() < EVENT_WINDOW_COUNT) {
            rangeFetch = false;
            progressString = String.format("fetching events since %d", from);
        } else {
            rangeFetch = true;
            serviceList.add(new TLVElement(EVENT_SERVICE_MAXIMUM_COUNTER, ByteOrder.UInt32LE(to)));
            progressString = String.format("fetching events from %d to %d", from, to);
        }

        try {
            // The encoded service list becomes the value of a single get-events command element;
            // an encoding IOException fails the fetch through the callback.
            commandList.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_GET_EVENTS, serviceList.encode()));
        } catch (IOException e) {
            callback.onFailure(new BunnyException(e, 1001, "error creating getEvents"));
            return;
        }

        // Effectively final copy so the anonymous listener's progress text can tell which mode was
        // chosen.
        final boolean _rangeFetch = rangeFetch;

        // Progress stays at 30 for the whole local exchange; only the message text changes
        // afterwards.
        dt.updateProgress(30, progressString);

        // API responses and bubble messages fail the task as unexpected; only a TLV list reply
        // carries events.
        localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, commandList, setupKey, 5, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                dt.unexpectedAPIResponse();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                dt.unexpectedMessage();
            }

            @Override
            public void onSuccess(LocalDevice sender, TLVList response) {
                // Checked before parsing, so a reply arriving after cancellation or timeout is
                // dropped and reported with the timed out message.
                if (dt.checkCancelled(localDevice)) {
                    callback.onFailure(new BunnyException(1001, "timed out"));
                    return;
                }

                // errors here come from the top level, not the service level
                try {
                    dt.checkResponseCode(response);
                } catch (BunnyException e) {
                    callback.onFailure(e);
                    return;
                }

                // Looks for the element whose type is the get-events command with the response
                // flag set. If several match, the last one decoded wins; if none matches, the
                // fetch fails.
                TLVList events = null;
                for (TLVElement responseItem : response) {
                    if (responseItem.type == (TLV.COMMAND_SERVICE_RESPONSE_FLAG | TLV.COMMAND_SERVICE_TLV_GET_EVENTS)) {
                        try {
                            events = new TLVList(responseItem.value);
                        } catch (IOException e) {
                            callback.onFailure(new BunnyException(e, 1001, "invalid events response"));
                            return;
                        }
                    }
                }

                if (events == null) {
                    callback.onFailure(new BunnyException(1001, "missing events response"));
                    return;
                }

                Api.Request.Builder request = Api.Request.newBuilder();
                Events.EventRequest.Builder eventRequest = Events.EventRequest.newBuilder();
                // from and to are passed as the range that readEvents uses for its start check and
                // its empty-reply fallback.
                eventRequest.setSaveDeviceEvents(readEvents(events, device, from, to));
                request.setEvent(eventRequest);
                // Posts the events for the current account. The task succeeds only after the
                // server confirms the save, and each missing part of the nested response fails it
                // with its own message.
                API.getInstance().request(dt.mTaskManager.mAccountManager.getAccount(), request, new API.Callback() {
                    @Override
                    public void onSuccess(Api.Response response) {
                        if (!response.hasEvent()) {
                            callback.onFailure(new BunnyException(1001, "missing event response"));
                            return;
                        }
                        Events.EventResponse eventResponse = response.getEvent();

                        if (!eventResponse.hasSaveDeviceEvents()) {
                            callback.onFailure(new BunnyException(1001, "missing save device events response"));
                            return;
                        }
                        Events.SaveDeviceEventsResponse saveDeviceEventsResponse = eventResponse.getSaveDeviceEvents();

                        if (saveDeviceEventsResponse.hasError()) {
                            callback.onFailure(new BunnyException(saveDeviceEventsResponse.getError()));
                            return;
                        }

                        // Nothing is passed on success; callers only need the completion.
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(BunnyException e) {
                        L.e(e, "failed saving events");
                        callback.onFailure(e);
                    }

                    @Override
                    public void onCancellation() {
                        L.e("canceled saving events");
                        callback.onFailure(new BunnyException(1001, "canceled"));
                    }
                });
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int stage, long done, long total) {
                // Returns true once the task is cancelled or timed out, and false on every other
                // call.
                if (dt.checkCancelled(localDevice)) {
                    return true;
                }

                switch (stage) {
                    case 1: {
                        String progressString;
                        // Only stage 1 updates the text. The ratio is computed as doubles, e.g.
                        // done 50 of total 200 shows 25.00%, and a total of zero yields NaN or
                        // infinity in the text rather than an exception.
                        double progress = (double)done/(double)total;
                        if (_rangeFetch) {
                            progressString = String.format("fetching events from %d to %d (%.2f%%)", from, to, progress*100.0);
                        } else {
                            progressString = String.format("fetching events from %d (%.2f%%)", from, progress*100.0);
                        }
                        dt.updateProgress(30 , progressString);
                        break;
                    }
                }

                return false;
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Builds the save request. fromCounter is the requested start, and each event is copied with
     * its raw TLV bytes. toCounter comes from the reply's maximum-counter element and is raised to
     * any higher event counter.
     */
    protected static Events.SaveDeviceEventsRequest.Builder readEvents(TLVList events, Device device, int minCounter, int rangeEnd) {
        Events.SaveDeviceEventsRequest.Builder builder = Events.SaveDeviceEventsRequest.newBuilder();

        builder.setDeviceId(device.getID().toLong());
        builder.setFromCounter(minCounter);

        for (TLVElement e : events) {
            switch (e.type) {
                case EVENT_SERVICE_COUNTER: {
                    // The echoed start counter is only logged when it differs; it never changes
                    // the request.
                    if (e.value.length == 4) {
                        long counter = ByteOrder.UInt32LE(e.value);

                        L.d("Event from counter: %d", counter);
                        if (minCounter != counter) {
                            L.e("Mismatch between sent minCounter %d and received minCounter %d", minCounter, counter);
                        }
                    } else {
                        L.e("Event from counter wrong length: %d", e.value.length);
                    }
                    break;
                }
                case EVENT_SERVICE_MAXIMUM_COUNTER: {
                    if (e.value.length == 4) {
                        long counter = ByteOrder.UInt32LE(e.value);

                        L.d("Event to counter: %d", counter);
                        // Set unconditionally, so this value replaces any counter already raised
                        // by events listed before it.
                        builder.setToCounter((int) counter);
                    } else {
                        L.e("Event to counter wrong length: %d", e.value.length);
                    }
                    break;
                }
                case EVENT_SERVICE_EVENT: {
                    try {
                        // An event whose nested TLV list fails to decode is logged and left out,
                        // and the rest of the list is still read.
                        EventInfo eventInfo = readEvent(new TLVList(e.value));

                        L.d("setting counter: %d vs %d", (int)eventInfo.counter, builder.getToCounter());
                        // Tracks the highest event counter, e.g. events 101 to 250 with no maximum
                        // element leave toCounter at 250; the long counter is narrowed to int.
                        if (eventInfo.counter > builder.getToCounter()) {
                            builder.setToCounter((int) eventInfo.counter);
                        }

                        Model.DeviceEvent.Builder deviceEvent = Model.DeviceEvent.newBuilder();

                        deviceEvent.setDeviceId(device.getID().toLong());
                        deviceEvent.setCounter((int) eventInfo.counter);
                        deviceEvent.setTimestamp(eventInfo.timestamp);
                        // The full encoded event is kept as raw bytes alongside the decoded
                        // counter and timestamp.
                        deviceEvent.setRaw(ByteString.copyFrom(e.value));

                        builder.addEvents(deviceEvent);
                    } catch (IOException exception) {
                        L.e(exception, "error decoding event tlv");
                    }
                    break;
                }
            }
        }

        // if there were no events, the counter will be 0
        // use the rangeEnd instead
        if (builder.getEventsCount() == 0 && builder.getToCounter() == 0) {
            // This uses rangeEnd even for a fetch sent without a maximum, e.g. from 100 with no
            // events gives toCounter 400.
            builder.setToCounter(rangeEnd);
        }

        return builder;
    }

    /**
     * Decoded fields of one event; each stays 0 when its element is missing or not four bytes
     * long.
     */
    static protected class EventInfo {
        public long counter;
        public long timestamp;
    }

    /**
     * Reads the counter and timestamp tags from one event's TLV list and ignores other tags; a
     * repeated tag keeps the last four-byte value.
     */
    protected static EventInfo readEvent(TLVList tlvList) {
        EventInfo eventInfo = new EventInfo();

        for (TLVElement element : tlvList) {
            switch (element.type) {
                case EVENT_SERVICE_COUNTER: {
                    if (element.value.length == 4) {
                        eventInfo.counter = ByteOrder.UInt32LE(element.value);
                        L.d("Event counter: %d", eventInfo.counter);
                    } else {
                        L.e("Event counter wrong length: %d", element.value.length);
                    }
                    break;
                }
                case EVENT_SERVICE_TIMESTAMP: {
                    if (element.value.length == 4) {
                        eventInfo.timestamp = ByteOrder.UInt32LE(element.value);
                        L.d("Event timestamp: %d", eventInfo.timestamp);
                    } else {
                        L.e("Event timestamp wrong length: %d", element.value.length);
                    }
                }
            }
        }

        return eventInfo;
    }

    @Override
    public WritableMap toJSON() {
        WritableMap map = super.toJSON();

        map.putDouble("minCounter", mMinCounter);

        Device device = getDevice();
        // maxCounter appears only when the device is more than 300 past this task's own minimum,
        // e.g. minCounter 100 and counter 450 give maxCounter 400. It uses mMinCounter, not the
        // possibly higher start that fetchEvents computes.
        if (device != null && device.getCounter() - mMinCounter > EVENT_WINDOW_COUNT) {
            map.putDouble("maxCounter", mMinCounter + EVENT_WINDOW_COUNT);
        }

        return map;
    }

    @Override
    public WritableMap toDBJSON() {
        WritableMap map = super.toDBJSON();

        // Only minCounter is added, under the same key the Cursor constructor reads through
        // Properties.
        map.putDouble("minCounter", mMinCounter);

        return map;
    }

    @Override
    public boolean isRetryable() {
        // Only a failed task may be retried; any other status returns false.
        return getStatus() == TASK_STATUS_FAILED;
    }

    @Override
    public int getValidity() {
        // The base validity result takes precedence. The device checks run only when the base
        // reports valid, and the task becomes unnecessary once the device is within five counters
        // of up to date.
        int validity = super.getValidity();
        if (validity != TASK_VALIDITY_VALID) {
            return validity;
        }

        Device device = getDevice();
        if (device == null) {
            L.e("Task %s invalid due to missing device", toString());
            return TASK_VALIDITY_INVALID;
        }

        if (!needsFetch(device)) {
            L.i("Device %s on %s no longer needs to fetch events", device.toString(), toString());
            return TASK_VALIDITY_UNNECESSARY;
        }

        return TASK_VALIDITY_VALID;
    }

    @Override
    public boolean isValidLocalDevice(LocalDevice localDevice) {
        Device device = getDevice();

        if (device == null) {
            L.w("Task %s isValidLocalDevice failed due to missing device", toString());
            return false;
        }

        // Compares references, so only the exact LocalDevice object the device communicates
        // through is accepted.
        return localDevice == device.getCommDevice();
    }

    @Override
    protected boolean onConnect(LocalDevice localDevice) {
        // The base class must claim the local device first; on false nothing is sent.
        if (!super.onConnect(localDevice)) {
            return false;
        }

        final Device device = getDevice();
        if (device == null) {
            failTask(new BunnyException(1001, "missing device"));
            return false;
        }

        L.d("Fetching events from %s", device.toString());

        // The task finishes with no result, or fails with the callback's exception.
        fetchEvents(this, mMinCounter, localDevice, device, new Task.Callback() {
            @Override
            public void onSuccess(JSONSerializer result) {
                finishTask(null);
            }

            @Override
            public void onFailure(BunnyException e) {
                failTask(e);
            }
        });

        return true;
    }

    @Override
    protected void tryConnectSetupDevice(Device device) {
    }

    @Override
    public boolean canRerun() {
        return true;
    }

    @Override
    public int getType() {
        return TASK_TYPE_FETCH_EVENTS;
    }

    @Override
    public long getRerunPause() {
        return 0L;
    }

    @Override
    public long getRetryPause() {
        return 30L;
    }

    @Override
    public boolean mergeTask(Task task) {
        // Merges another fetch for the same device unless this one already succeeded; the cast
        // relies on equal task types meaning the same class.
        if (task.getType() == getType() && getStatus() != TASK_STATUS_SUCCEEDED) {
            FetchEvents fe = (FetchEvents)task;

            L.v("Checking to merge task %d to %d; %s %s", mID, task.mID, fe.mDeviceID, mDeviceID);
            if (fe.mDeviceID.equalsID(mDeviceID)) {
                L.v("Merging!");
                return true;
            }
        }

        return false;
    }

    @Override
    public long getTimeout() {
        return 120L;
    }

    @Override
    public boolean hasSameTargetAs(Task task) {
        // Unlike mergeTask, this ignores the task's status.
        if (task.getType() == getType()) {
            FetchEvents fe = (FetchEvents)task;
            return fe.mDeviceID.equalsID(mDeviceID);
        }

        return false;
    }

    @Override
    public String toString() {
        if (getDevice() == null) {
            return String.format("Task %d: FetchEvents on non-existent device %s", mID, mDeviceID);
        } else {
            return String.format("Task %d: FetchEvents from %d on device %s", mID, mMinCounter, mDeviceID);
        }
    }

    /**
     * Source-only annotation with no members; the compiler discards it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventServiceTLV {

    }
}
