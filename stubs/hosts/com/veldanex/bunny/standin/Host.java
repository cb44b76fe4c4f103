// Stand-in for the Android system and the React Native host that run the app, under Robolectric:
// it launches MainActivity (which starts and binds BunnyService), creates the modules through
// BunnyPackage as React Native does, and plays the JavaScript side: it calls @ReactMethods, prints
// what their promises resolve or reject and every event sent to JavaScript, and answers the
// system dialogs the app opens as a user would.
package com.veldanex.bunny.standin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.protobuf.ByteString;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.client.SocketManager;
import com.veldanex.bunny.security.AEAD;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Model;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import timber.log.Timber;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final Gson GSON = new Gson();
    /** The client local id of another phone of the account. */
    private static final int PHONE = 9;

    public final CloudServer server;
    public final Plug plug;
    public final Application application;
    public final ActivityController<MainActivity> activity;
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /** Printed from the app's threads too, so safe to read while it grows. */
    public final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final PrintStream mOut;
    private long mLastIdle = System.nanoTime();
    private ShadowActivity.PermissionsRequest mAnswered;
    private final ServiceController<BunnyService> mService;
    /** The second plug, once brought into range. */
    private Plug mSecond;
    /** The last command counter of another phone of the account. */
    private int mPhoneCounter;

    /**
     * Launches the app: MainApplication is already built by Robolectric; the activity goes through
     * its lifecycle, the service it starts is created and bound, and the modules are created.
     */
    public Host(PrintStream out) throws IOException {
        mOut = out;
        // The app's singletons outlive Robolectric's reset between tests, so the log trees that
        // earlier tests' MainApplication planted are uprooted; this one's two (console and file)
        // were planted last.
        List<Timber.Tree> forest = Timber.forest();
        for (Timber.Tree tree : forest.subList(0, Math.max(0, forest.size() - 2))) {
            Timber.uproot(tree);
        }
        server = new CloudServer(new File("stubs/hosts/accounts.json"));
        server.start();
        System.setProperty("bunny.server", server.url());
        application = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Robolectric looks the binder up when bindService is called, so the service the activity
        // starts in onStart is created, started and bound here first, as Android would.
        Intent intent = new Intent(application, BunnyService.class);
        ServiceController<BunnyService> service = mService = Robolectric.buildService(BunnyService.class,
                intent).create();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.get().onBind(intent));
        // As on Android, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        activity = Robolectric.buildActivity(MainActivity.class).create().start();
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 1);
        activity.resume();
        idle(0);

        context = new ReactApplicationContext(application);
        context.setEventReceiver((name, data) -> print("event " + name + " " + json(data)));
        context.onHostResume(activity.get());
        // As React Native does, every package in MainApplication's list makes its modules;
        // BunnyPackage makes the app's.
        ReactNativeHost reactHost = ((ReactApplication) application).getReactNativeHost();
        for (NativeModule module : reactHost.createNativeModules(context)) {
            modules.put(module.getName(), module);
            module.initialize();
        }
        idle(0);

        // One unprovisioned plug in range.
        plug = newPlug("AA:BB:CC:00:00:01", null, Model.HardwareModel.HardwareModelWallace);
        plug.start();
    }

    /**
     * An unprovisioned plug, with the setup key it has from the factory and one Wi-Fi network in
     * its reach, "Home", WPA2 (the app's auth mode 3).
     */
    private Plug newPlug(String mac, String setupMac, Model.HardwareModel model) {
        byte[] setupKey = new byte[32];
        new SecureRandom().nextBytes(setupKey);
        Plug plug = new Plug(server.registerPlug(mac, setupMac, setupKey, model));
        plug.addWiFiNetwork("Home", 3, "home-password");
        return plug;
    }

    private synchronized void print(String line) {
        events.add(line);
        mOut.println(line);
        mOut.flush();
    }

    private static String json(Object value) {
        if (value == null || value instanceof ReadableMap || value instanceof ReadableArray) {
            return String.valueOf(value);
        }
        return GSON.toJson(value);
    }

    /**
     * Runs the main looper for the real time passed since the last call (at least ms), answering
     * the dialogs the app opened.
     */
    public void idle(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        do {
            long now = System.nanoTime();
            // At most 50 ms a step: a starved JVM does not make the app's timeouts fire early.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, Math.min(now - mLastIdle, 50000000L))));
            mLastIdle = now;
            answerDialogs();
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (System.nanoTime() < end);
    }

    /** Runs the app, 20 ms a step, while busy holds, for at most ms. */
    private void idleWhile(long ms, BooleanSupplier busy) {
        for (long end = System.currentTimeMillis() + ms; busy.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
    }

    private void answerDialogs() {
        ShadowActivity shadow = shadowOf(activity.get());
        ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
        if (permissions != null && permissions != mAnswered) {
            mAnswered = permissions;
            shadowOf(application).grantPermissions(permissions.requestedPermissions);
            int[] results = new int[permissions.requestedPermissions.length];
            print("dialog permissions granted");
            activity.get().onRequestPermissionsResult(permissions.requestCode,
                    permissions.requestedPermissions, results);
        }
        // Robolectric records every started activity in both lists, the permission dialog (answered
        // above) too; plain starts (no request code) are printed as "activity", not answered.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent other = shadow.getNextStartedActivity();
        if (other != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(other.getAction())) {
            return;
        }
        if (request != null && request.requestCode >= 0) {
            Intent intent = request.intent;
            print("dialog " + intent.getAction());
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                BluetoothAdapter.getDefaultAdapter().enable();
                application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                // The system's dialog returns once the adapter is on: the broadcast comes first.
                shadowOf(Looper.getMainLooper()).idle();
            }
            activity.get().onActivityResult(request.requestCode, Activity.RESULT_OK, intent);
        } else if (other != null) {
            print("activity " + other.getAction());
        }
    }

    /**
     * Opens a link in the app, as a user tapping it would: MainActivity gets it as its intent and
     * comes to the front again.
     */
    public void open(String link) {
        activity.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        activity.pause().resume();
        idle(0);
    }

    /**
     * The user leaves the app and comes back: the activity stops, which unbinds the service, and
     * starts again, which binds it; as Android does, onRebind follows only if onUnbind asked.
     */
    public void leaveAndReturn() {
        Intent intent = new Intent(application, BunnyService.class);
        activity.pause().stop();
        boolean rebind = mService.get().onUnbind(intent);
        idle(0);
        activity.restart().resume();
        if (rebind) {
            mService.get().onRebind(intent);
        }
        idle(0);
    }

    /**
     * The app's process ends and the app starts again: the session it holds in memory is gone and
     * its socket closes, its saved preferences stay, and a new BunnyService restores what they
     * hold. The activity and the modules are kept.
     */
    public void restart() throws Exception {
        Field token = AccountManager.class.getDeclaredField("mToken");
        token.setAccessible(true);
        // A login reply the socket is still reading may store the session again, so both are
        // undone until neither comes back.
        long end = System.currentTimeMillis() + 10000;
        while (AccountManager.getInstance().getAccount() != null
                || SocketManager.getInstance().getSocketState() != SocketManager.SOCKET_STATE_DISCONNECTED) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app's session or socket did not end");
            }
            token.set(AccountManager.getInstance(), null);
            SocketManager.getInstance().disconnect();
            idle(100);
        }
        Robolectric.buildService(BunnyService.class).create();
        idle(0);
    }

    /**
     * Account.logout, as a user who waits for the screen between taps: not while the socket is
     * logging in with the session (its login would get 4001), and back only once the socket has
     * closed (a login right away would keep the old socket). Logged out already, it does nothing.
     */
    public void logout() throws Exception {
        if (AccountManager.getInstance().getAccount() == null) {
            return;
        }
        SocketManager socket = SocketManager.getInstance();
        idle(200);
        idleWhile(20000, () -> socket.getSocketState() == SocketManager.SOCKET_STATE_CONNECTING
                || socket.getSocketState() == SocketManager.SOCKET_STATE_AUTHENTICATING);
        call("Account.logout", 20000);
        idleWhile(20000, () -> socket.getSocketState() == SocketManager.SOCKET_STATE_CONNECTED);
    }

    /** The user turns Bluetooth off in the system's settings (the app's enable dialog turns it on). */
    public void bluetoothOff() {
        // The system ends the scans the adapter ran.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                scanner.stopScan(scan.scanCallback());
            }
        }
        BluetoothAdapter.getDefaultAdapter().disable();
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    /**
     * The plug: "tap" (its setup state goes to tapped), "idle", "away" (out of range) or "back";
     * "second" brings a second plug into range, a Stringer with its own setup radio.
     */
    public void plug(String what) {
        switch (what) {
            case "second":
                if (mSecond == null) {
                    mSecond = newPlug("AA:BB:CC:00:00:02", "AA:BB:CC:00:00:03", Model.HardwareModel.HardwareModelStringer);
                }
                mSecond.start();
                break;
            case "tap":
                plug.setSetupState(Plug.SETUP_AVAILABLE);
                break;
            case "idle":
                plug.setSetupState(Plug.SETUP_IDLE);
                break;
            case "away":
                plug.stop();
                break;
            case "back":
                plug.start();
                break;
            default:
                report("error no such plug action: " + what);
                return;
        }
        idle(0);
    }

    /** Publishes a firmware version on the stand-in firmware site: branch "master" or "develop". */
    public void release(String branch, String version) {
        if (!branch.equals("master") && !branch.equals("develop")) {
            report("error no such branch: " + branch);
            return;
        }
        server.setFirmware(branch, version);
    }

    /**
     * Another phone of the device's account switches its first outlet "on" or "off" through the
     * server, as the app does: the command byte sealed with the device's command key under a nonce
     * of its counter, the target's and its own local id.
     */
    public void phone(String deviceId, String state) throws Exception {
        DeviceRecord device = server.device(Long.parseLong(deviceId));
        if (device == null || !(state.equals("on") || state.equals("off"))) {
            report("error no such device or state: " + deviceId + " " + state);
            return;
        }
        int relay = (state.equals("on") ? Model.RelayState.ON : Model.RelayState.OFF).getNumber();
        int counter = ++mPhoneCounter;
        int target = device.localId;
        byte[] nonce = {0, (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter,
                (byte) target, (byte) (target >> 8), PHONE, 0};
        byte[] sealed = AEAD.encrypt(new byte[]{(byte) relay}, device.commandKey, nonce);
        int acks = server.controlAcks().size();
        server.controlFromAnotherPhone(Control.ControlRequest.newBuilder()
                .setRequesterLocalId(PHONE).setTargetLocalId(target).setTargetId(device.deviceId)
                .setCounter(counter).setLocationId(device.locationId).setOffset(0).setState(relay)
                .setCommand(ByteString.copyFrom(sealed, 0, sealed.length - 16))
                .setTag(ByteString.copyFrom(sealed, sealed.length - 16, 16)).build());
        // The app acknowledges a control it relayed to the plug.
        idleWhile(5000, () -> server.controlAcks().size() == acks);
        report(server.controlAcks().size() > acks ? "control acknowledged" : "control not acknowledged");
    }

    /** Switches the phone's network, as the system would: "wifi", "mobile" or "none". */
    public void network(String type) {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type.equals("none") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type.equals("wifi")
                ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    /** Moves the phone: the network location provider reports this position. */
    public void position(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    /**
     * Calls `Module.method arg…` (JSON arguments) or prints `Module.constants`; waits up to
     * timeoutMs for the promise and returns what it printed.
     */
    public String call(String line, long timeoutMs) throws Exception {
        String[] head = line.trim().split("\\s+", 2);
        String[] name = head[0].split("\\.", 2);
        NativeModule module = modules.get(name[0]);
        if (module == null || name.length < 2) {
            return report("error no such module: " + head[0]);
        }
        if (name[1].equals("constants")) {
            return report("constants " + GSON.toJson(((com.facebook.react.bridge.ReactContextBaseJavaModule) module).getConstants()));
        }
        List<Object> args = new ArrayList<>();
        if (head.length > 1) {
            JsonReader reader = new JsonReader(new StringReader(head[1]));
            reader.setLenient(true);
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                args.add(GSON.fromJson(reader, Object.class));
            }
        }
        // Methods that take no promise (Logger's) are called and answered "done".
        Method method = find(module, name[1], args.size() + 1, true);
        boolean promised = method != null;
        if (method == null) {
            method = find(module, name[1], args.size(), false);
        }
        if (method == null) {
            return report("error no such method: " + head[0] + " with " + args.size() + " arguments");
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < args.size(); i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        final String[] result = new String[1];
        if (!promised) {
            method.setAccessible(true);
            method.invoke(module, values);
            idle(0);
            return report("done");
        }
        values[types.length - 1] = new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = "resolve " + json(value);
            }

            @Override
            public void reject(String code, String message) {
                result[0] = "reject " + code + " " + message;
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                reject(code, message);
            }

            @Override
            public void reject(Throwable throwable) {
                reject(null, String.valueOf(throwable));
            }
        };
        method.setAccessible(true);
        method.invoke(module, values);
        idleWhile(timeoutMs, () -> result[0] == null);
        return report(result[0] != null ? result[0] : "pending");
    }

    private String report(String line) {
        print(line);
        return line;
    }

    private static Method find(NativeModule module, String name, int count, boolean promised) {
        for (Class<?> c = module.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(name)
                        && method.getParameterCount() == count && (count > 0
                        && method.getParameterTypes()[count - 1] == Promise.class) == promised) {
                    return method;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof Double && (type == Integer.class || type == int.class)) {
            return ((Double) arg).intValue();
        }
        if (arg instanceof Double && type == String.class) {
            double d = (Double) arg;
            return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
        }
        if (arg instanceof Map) {
            return Arguments.makeNativeMap((Map<String, Object>) arg);
        }
        if (arg instanceof List) {
            return Arguments.makeNativeArray((List<Object>) arg);
        }
        return arg;
    }
}
