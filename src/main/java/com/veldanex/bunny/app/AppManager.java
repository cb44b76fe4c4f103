/*
 * Keeps the Firebase instance ID token as the device token and caches it in shared preferences, so
 * a stored value is available before Firebase answers. initialize loads the cached token and asks
 * Firebase for the current one; onSuccess stores a changed token under the inherited write lock
 * and then tells the registered listeners. initialize must run first, since onSuccess writes
 * through the context it saves.
 */
package com.veldanex.bunny.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldanex.bunny.utility.Broadcaster;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.michaelflisar.lumberjack.L;

public class AppManager extends Broadcaster<AppManager.Listener> implements OnSuccessListener<InstanceIdResult> {

    public interface Listener {

        void onUpdatedDeviceToken(AppManager appManager, String deviceToken);

    }

    private static volatile AppManager mManager;

    private Context mContext;

    private String mDeviceToken;
    private boolean mScanningEnabled;

    public static AppManager getInstance() {
        if (mManager == null) {
            synchronized (AppManager.class) {
                if (mManager == null) {
                    mManager = new AppManager();
                }
            }
        }
        return mManager;
    }

    public void initialize(Context context) {
        // Saved here for onSuccess, which writes the new token to the same preferences file.
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("com.veldanex.bunny.device", Context.MODE_PRIVATE);
        String token = prefs.getString("deviceToken", null);
        if (token != null) {
            mDeviceToken = token;
        }

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getInstanceId().addOnSuccessListener(this);
    }

    public String getDeviceToken() {
        String deviceToken = null;
        // Returns null until a token has been cached or received.
        _lock.readLock().lock();

        deviceToken = mDeviceToken;

        _lock.readLock().unlock();
        return deviceToken;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        boolean updated = false;

        final String token = instanceIdResult.getToken();
        _lock.writeLock().lock();
        // An unchanged token causes no write and no listener call.
        if (mDeviceToken == null || !mDeviceToken.equals(token)) {
            updated = true;
            mDeviceToken = token;
            L.i("Updated device token");

            SharedPreferences prefs = mContext.getSharedPreferences("com.veldanex.bunny.device", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceToken", token);
            // commit writes synchronously, so the stored token is updated before the lock is
            // released.
            editor.commit();
        }
        _lock.writeLock().unlock();

        // Listeners are called after the write lock is released, so they do not run while holding
        // it.
        if (updated) {
            for (Listener listener : getListeners()) {
                listener.onUpdatedDeviceToken(this, token);
            }
        }

    }

}
