/*
 * Exposes a React Native native module named "App" that answers JavaScript calls by resolving
 * promises with app info, connectivity, the API URL and notification data, and by opening mail or
 * Intercom screens. Constants for reachability states and log levels are published through
 * getConstants. The module also registers itself with MainActivity as a service listener, but its
 * two listener methods only log.
 */
package com.veldanex.bunny.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.connectivity.ConnectivityManager;
import com.veldanex.bunny.log.LogManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.michaelflisar.lumberjack.L;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBridge extends ReactContextBaseJavaModule implements BunnyService.Listener {

    public AppBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registers this module for the BunnyService connect and disconnect events that
        // MainActivity relays.
        MainActivity.subscribe(this);
    }

    @Override
    public void onServiceConnected(BunnyService bunnyService) {
        L.d("AppBridge.onServiceConnected");
    }

    @Override
    public void onServiceDisconnected() {
        L.d("AppBridge.onServiceDisconnected");
    }

    /**
     * Exposed to JavaScript as constants on the module, so scripts can compare them with the
     * numbers that reachability and info return.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("reachabilityUnknown", Reachability.UNKNOWN);
        constants.put("reachabilityReachable", Reachability.REACHABLE);
        constants.put("reachabilityUnreachable", Reachability.UNREACHABLE);
        constants.put("logLevelOff", LogManager.LOG_LEVEL_NONE);
        constants.put("logLevelError", LogManager.LOG_LEVEL_ERROR);
        constants.put("logLevelWarning", LogManager.LOG_LEVEL_WARN);
        constants.put("logLevelInfo", LogManager.LOG_LEVEL_INFO);
        constants.put("logLevelDebug", LogManager.LOG_LEVEL_DEBUG);
        constants.put("logLevelVerbose", LogManager.LOG_LEVEL_VERBOSE);
        constants.put("logLevelAll", 1);
        return constants;
    }

    @Override
    public String getName() {
        return "App";
    }

    @ReactMethod
    public void start(Promise promise) {
        L.d("Starting App Module...");
        promise.resolve(null);
    }

    @ReactMethod
    public void info(Promise promise) {
        L.d("Starting App Module...");

        // Apart from logLevel, which is read from LogManager on each call, every value here is
        // fixed.
        WritableMap info = Arguments.createMap();
        info.putString("scheme", "production");
        info.putString("version", "1.6.8");
        info.putString("hubMode", "off");
        info.putInt("notificationStatus", 1);
        info.putInt("logLevel", LogManager.getInstance().getLevel());

        promise.resolve(info);
    }

    @ReactMethod
    public void reachability(Promise promise) {
        // The connectivity state (0 unknown, 1 Wi-Fi, 2 mobile, 3 disconnected) as a Reachability.
        int state = ConnectivityManager.getInstance().getState();
        // Only unknown and disconnected map to their own states; Wi-Fi, mobile and any other value
        // fall through to REACHABLE.
        promise.resolve(state == ConnectivityManager.CONNECTIVITY_STATE_UNKNOWN ? Reachability.UNKNOWN
                : state == ConnectivityManager.CONNECTIVITY_STATE_DISCONNECTED ? Reachability.UNREACHABLE
                : Reachability.REACHABLE);
    }

    @ReactMethod
    public void apiHost(Promise promise) {
        // Must match the URL built in API.request, which reads the same property and default.
        promise.resolve(System.getProperty("bunny.server", "https://api.example") + "/api/");
    }

    @ReactMethod
    public void version(Promise promise) {
        promise.resolve("1.6.8");
    }

    @ReactMethod
    public void requestNotifications(Promise promise) {
        promise.resolve(null);
    }

    @ReactMethod
    public void getInitialNotification(Promise promise) {
        // Reads the intent that started the current activity; with no activity, or with neither
        // notification extra present, the promise resolves null.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            Bundle bundle = null;
            // A nested "notification" bundle takes precedence; otherwise an intent carrying a
            // Firebase message id has all its extras used as the payload.
            if (intent.hasExtra("notification")) {
                bundle = intent.getBundleExtra("notification");
            } else if (intent.hasExtra("google.message_id")) {
                bundle = intent.getExtras();
            }
            if (bundle != null) {
                WritableMap params = Arguments.createMap();
                // Marks the payload as not received in the foreground before it is converted.
                bundle.putBoolean("foreground", false);
                JSONObject json = toJSON(bundle);
                if (json != null) {
                    params.putString("dataJSON", json.toString());
                } else {
                    params.putNull("dataJSON");
                }
                promise.resolve(params);
                return;
            }
        }
        promise.resolve(null);
    }

    /**
     * Converts a Bundle to JSON recursively, nesting inner Bundles as objects. A value
     * JSONObject.wrap cannot convert comes back null, and put then drops that key. If any put
     * throws, this level returns null, so a failing nested bundle loses only its own key while a
     * failing top level gives null.
     */
    JSONObject toJSON(Bundle bundle) {
        JSONObject data;
        try {
            JSONObject obj = new JSONObject();
            for (String key : bundle.keySet()) {
                Object val = bundle.get(key);
                if (val instanceof Bundle) {
                    obj.put(key, toJSON((Bundle) val));
                } else {
                    obj.put(key, JSONObject.wrap(val));
                }
            }
            data = obj;
        } catch (JSONException e) {
            data = null;
        }
        return data;
    }

    @ReactMethod
    public void openMail(Promise promise) {
        Intent mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        // NEW_TASK lets the mail app start as its own task.
        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no current activity (the app in the background) no mail app is launched.
        Activity activity = getCurrentActivity();
        try {
            if (activity != null) {
                activity.startActivity(mailIntent);
            }
        } catch (ActivityNotFoundException e) {
            L.e(e, "error launching mail");
        }
        // Resolves null whether or not a mail app was launched, so JavaScript cannot tell the two
        // cases apart.
        promise.resolve(null);
    }

    @ReactMethod
    public void setHubMode(boolean on, Promise promise) {
        // Always rejects with code "1001", whatever the argument.
        promise.reject("1001", "Set hub mode not implemented yet");
    }

    @ReactMethod
    public void openHelpCenter(Promise promise) {
        // Opens the Intercom help center and resolves at once, without waiting for it to close.
        Intercom.client().displayHelpCenter();
        promise.resolve(null);
    }

    @ReactMethod
    public void openMessenger(Promise promise) {
        // Same pattern for the Intercom messenger: opened, then resolved immediately.
        Intercom.client().displayMessenger();
        promise.resolve(null);
    }

}
