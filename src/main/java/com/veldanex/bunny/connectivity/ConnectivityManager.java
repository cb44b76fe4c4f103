/*
 * Tracks whether the phone is on Wi-Fi, mobile data or disconnected, and pushes each reading to
 * subscribed listeners. The one shared instance from getInstance is started with initialize. That
 * call reads the current network once, then registers a receiver for the system connectivity
 * broadcast. Each broadcast re-reads the active network through readState and stores the result
 * with setState. The stored value is guarded by the read-write lock inherited from Broadcaster, so
 * getState can be called from any thread.
 */
package com.veldanex.bunny.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import com.veldanex.bunny.utility.Broadcaster;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ConnectivityManager extends Broadcaster<ConnectivityManager.Listener> {
    /**
     * Source-only marker for the CONNECTIVITY_STATE_* ints; it lists no values, so it documents
     * parameters and returns without checking them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectivityState {
    }

    /**
     * mState holds 0, this value, until initialize runs; readState never returns it, so afterwards
     * it is never set again.
     */
    public static final int CONNECTIVITY_STATE_UNKNOWN      = 0;
    public static final int CONNECTIVITY_STATE_WIFI         = 1;
    public static final int CONNECTIVITY_STATE_MOBILE       = 2;
    public static final int CONNECTIVITY_STATE_DISCONNECTED = 3;

    public interface Listener {
        void connectivityChanged(@ConnectivityState int state);
    }

    private static volatile ConnectivityManager mManager;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the class lock stops two racing threads from
     * each creating one.
     */
    public static ConnectivityManager getInstance() {
        if (mManager == null) {
            synchronized (ConnectivityManager.class) {
                if (mManager == null) {
                    mManager = new ConnectivityManager();
                }
            }
        }

        return mManager;
    }

    /**
     * Non-static so it can call the enclosing instance's setState; it ignores the intent's extras
     * and asks the system for the active network again.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            @ConnectivityState int state = readState(context);
            setState(state);
        }
    }

    private NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();
    private IntentFilter mFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

    private Context mContext;
    private @ConnectivityState int mState;

    /**
     * Keeps the context for the later registration; listeners subscribed before this call receive
     * the first reading synchronously through setState.
     */
    public void initialize(Context context) {
        mContext = context;

        // make sure we have an accurate initial state
        setState(readState(mContext));

        // listen for changes from that point forward
        mContext.registerReceiver(mReceiver, mFilter);
    }

    public void deinitialize(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    public @ConnectivityState int getState() {
        _lock.readLock().lock();
        @ConnectivityState int state = mState;
        _lock.readLock().unlock();

        return state;
    }

    /**
     * The lock covers only the write; listeners run after it is released, on the thread that
     * called setState, and are notified on every call even when the value did not change.
     */
    private void setState(@ConnectivityState int state) {
        L.d("setting connectivity state to %d", state);
        _lock.writeLock().lock();
        mState = state;
        _lock.writeLock().unlock();

        for (Listener listener : getListeners()) {
            listener.connectivityChanged(state);
        }
    }

    /**
     * Ethernet and VPN count as WIFI. No active network, one not connected yet, or any type not
     * listed, counts as DISCONNECTED.
     */
    private @ConnectivityState int readState(Context context) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when no network is active, which falls straight to
        // DISCONNECTED.
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
            case android.net.ConnectivityManager.TYPE_MOBILE:
            case android.net.ConnectivityManager.TYPE_MOBILE_DUN:
                return CONNECTIVITY_STATE_MOBILE;

            case android.net.ConnectivityManager.TYPE_ETHERNET:
            case android.net.ConnectivityManager.TYPE_VPN:
            case android.net.ConnectivityManager.TYPE_WIFI:
                return CONNECTIVITY_STATE_WIFI;

            default:
            }
        }

        return CONNECTIVITY_STATE_DISCONNECTED;
    }
}
