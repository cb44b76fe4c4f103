/*
 * Exposes the socket connection state to React Native JavaScript as the "Client" module. Once the
 * bound service connects, it takes the service's SocketManager, listens to it, and caches its
 * state in mState under the inherited mLock. JavaScript reads that cache through state() and gets
 * a "clientStateChanged" event on each real change. Service disconnect and destroy both remove the
 * listener and drop the manager reference.
 */
package com.veldanex.bunny.client;

import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class ClientBridge extends EventBridge implements BunnyService.Listener, SocketManager.Listener
{
    private int mState;
    private SocketManager mSocketManager;

    public ClientBridge(ReactApplicationContext reactContext)
    {
        super(reactContext);
        // onServiceConnected only fires after this registration.
        MainActivity.subscribe(this);
    }

    @Override
    public void onServiceConnected(BunnyService service)
    {
        L.d("ClientBridge.onServiceConnected");
        mLock.writeLock().lock();
        // The state is read after subscribing, so any change after this read still arrives through
        // onSocketChangeState.
        mSocketManager = service.getSocket();
        mSocketManager.subscribe(this);
        mState = mSocketManager.getSocketState();
        mLock.writeLock().unlock();
    }

    @Override
    public void onServiceDisconnected()
    {
        L.d("ClientBridge.onServiceDisconnected");
        mLock.writeLock().lock();
        if (mSocketManager != null)
        {
            mSocketManager.unsubscribe(this);
            mSocketManager = null;
        }
        mLock.writeLock().unlock();
    }

    @Override
    public void onDestroy()
    {
        L.d("ClientBridge.onDestroy");
        super.onDestroy();
        mLock.writeLock().lock();
        if (mSocketManager != null)
        {
            mSocketManager.unsubscribe(this);
            mSocketManager = null;
        }
        mLock.writeLock().unlock();
    }

    @Override
    public Map<String, Object> getConstants()
    {
        Map<String, Object> result = new HashMap<>();
        // Gives JavaScript the numeric states, so it can compare values from state() and the
        // event; for example, clientStateConnected is 4.
        result.put("clientStateUnknown", SocketManager.SOCKET_STATE_UNKNOWN);
        result.put("clientStateDisconnected", SocketManager.SOCKET_STATE_DISCONNECTED);
        result.put("clientStateConnecting", SocketManager.SOCKET_STATE_CONNECTING);
        result.put("clientStateAuthenticating", SocketManager.SOCKET_STATE_AUTHENTICATING);
        result.put("clientStateConnected", SocketManager.SOCKET_STATE_CONNECTED);
        result.put("clientStateDisconnecting", SocketManager.SOCKET_STATE_DISCONNECTING);
        return result;
    }

    @Override
    public String getName()
    {
        return "Client";
    }

    @ReactMethod
    public void state(Promise promise)
    {
        // Resolves from the cache, so it works before the service connects, when it resolves the
        // field's default 0 (clientStateUnknown).
        mLock.readLock().lock();
        int state = mState;
        mLock.readLock().unlock();
        promise.resolve(state);
    }

    @Override
    public void onSocketChangeState(SocketManager manager, int state)
    {
        boolean changed = false;
        mLock.writeLock().lock();
        if (mState != state)
        {
            mState = state;
            changed = true;
        }
        mLock.writeLock().unlock();
        if (changed)
        {
            WritableMap map = new WritableNativeMap();
            map.putInt("state", state);
            sendEvent("clientStateChanged", map);
        }
    }
}
