package com.veldanex.bunny;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.account.FacebookManager;
import com.veldanex.bunny.account.GoogleManager;
import com.veldanex.bunny.bluetooth.BluetoothStateManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.utility.ListenerList;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactFragmentActivity;
import com.facebook.react.ReactRootView;
import com.michaelflisar.lumberjack.L;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hosts the React UI, starts and binds the Bunny service, and hands the bound service to static
 * listeners. The service and listener list are static, so every activity instance shares them
 * under one lock.
 */
public class MainActivity extends ReactFragmentActivity implements ServiceConnection {
    /**
     * Singleton ListenerList of the Bunny Service Listeners.
     */
    private static ListenerList<BunnyService.Listener> mServiceListeners = new ListenerList<>();

    /**
     * Singleton ReentrantReadWriteLock used to lock the bunny service object.
     */
    private static ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Subscribe to the Bunny Service Listener to listen for events.
     * @param listener Listener to subscribe to.
     */
    public static void subscribe(BunnyService.Listener listener) {
        // The listener is added before the service is read. A listener subscribing during a
        // connect is therefore either reached by the connect loop or sees the service here, and it
        // may get both calls.
        mServiceListeners.addListener(listener);

        mLock.readLock().lock();
        // The service is read under the lock, and the callback runs outside it.
        BunnyService service = mService;
        mLock.readLock().unlock();

        if (service != null) {
            listener.onServiceConnected(service);
        }
    }

    /**
     * Unsubscribe from the Bunny Service Listener.
     * @param listener Listener to stop listening to.
     */
    public static void unsubscribe(BunnyService.Listener listener) {
        mServiceListeners.removeListener(listener);
    }

    /**
     * The Bunny Service.
     */
    private static BunnyService mService;

    /**
     * Convenience object to track binding.
     */
    private boolean mBound;

    /**
     * Login URI.
     */
    private Uri mLoginUri;

    /**
     * The Facebook Manager.
     */
    private FacebookManager mFacebook;

    /**
     * The Google Manager.
     */
    private GoogleManager mGoogle;

 /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Bunny";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
       return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Null is passed instead of savedInstanceState, so no saved state is restored.
    super.onCreate(null);
    handleLoginUri();
  }

    @Override
    protected void onResume() {
        super.onResume();

        // The same intent is checked again on every resume; handleLoginUri skips a code it has
        // already handled.
        handleLoginUri();
    }

    /**
     * Called when the Bunny Service is connected.
     * @param componentName The Name of the component connecting.
     * @param binder The Binder.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        L.d("Bunny Service Connected");
        // The cast assumes the binder comes from BunnyService in this process.
        BunnyService.BunnyBinder mappedBinder = (BunnyService.BunnyBinder) binder;

        mLock.writeLock().lock();
        mService = mappedBinder.getService();
        mBound = true;
        mLock.writeLock().unlock();

        mGoogle = GoogleManager.getInstance();
        mGoogle.initialize(this, mService.getAccount());

        mFacebook = FacebookManager.getInstance();
        mFacebook.initialize(this, mService.getAccount());

        // Listeners are told only after the Google and Facebook managers have been given the
        // account.
        for (BunnyService.Listener listener : mServiceListeners.getListeners()) {
            listener.onServiceConnected(mService);
        }

        //
        // If we already have a login URI handle it now that we have the service.
        //
        handleLoginUri();
    }

    /**
     * Called when the Bunny Service has disconnected.
     * @param componentName The Name of the component disconnecting.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        L.d("Bunny Service Disconnected");

        mLock.writeLock().lock();
        mBound = false;
        mService = null;
        mLock.writeLock().unlock();

        for (BunnyService.Listener listener : mServiceListeners.getListeners()) {
            listener.onServiceDisconnected();
        }
    }

    /**
     * Passes an intent's login link to the account manager at most once per code. A link with the
     * same "code" as the last one handled is dropped. A different code replaces it; for example,
     * after code=abc, a resume with abc is skipped and def is handled. The link is only recorded
     * while bound, so an unbound call is retried on connect.
     */
    private void handleLoginUri() {
        //
        // Read the data of the current intent.
        //
        Intent currentIntent = getIntent();
        Uri currentData = null;

        if (currentIntent != null) {
            currentData = currentIntent.getData();

            if (currentData != null) {
                L.d("App Link: %s", currentData);
            }
        }

        //
        // If the current intent has data with a new code, pass it to the
        // account manager as a magic link login.
        //
        AccountManager account = null;
        if (currentData != null) {
            mLock.writeLock().lock();

            if (mLoginUri != null) {
                String lastCode = mLoginUri.getQueryParameter("code");
                String currentCode = currentData.getQueryParameter("code");
                if (!TextUtils.equals(currentCode, lastCode)) {
                    L.d("Clearing old login URI");
                    mLoginUri = null;
                } else {
                    currentData = null;
                }
            }

            if ((currentData != null) && mBound) {
                account = mService.getAccount();
                mLoginUri = currentData;
            }

            mLock.writeLock().unlock();

            // The login call runs after the lock is released.
            if ((account != null) && (currentData != null)) {
                account.loginMagicLink(currentData);
            }
        }
    }

    /**
     * Start the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //
        // Start and bind to the bunny service.
        //
        Intent intent = new Intent(this, BunnyService.class);
        // The service is started before binding with flags 0, without BIND_AUTO_CREATE. The bind
        // attaches to the started service, and the service outlives the unbind.
        startService(intent);
        bindService(intent, this, 0);
    }

    /**
     * Stop the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //
        // Unbind from the bunny service.
        //
        unbindService(this);

        //
        // Clear all of the management variables.
        //
        mLock.writeLock().lock();
        mBound = false;
        mService = null;
        mLock.writeLock().unlock();

        //
        // Notify listeners that we're disconnected.
        //
        for (BunnyService.Listener listener : mServiceListeners.getListeners()) {
            listener.onServiceDisconnected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d("onActivityResult request: %d result: %d, intent: %s", requestCode, resultCode, data);

        //
        // Forward the on activity result to the google, facebook, bluetooth
        // and location managers.
        //
        GoogleManager.getInstance().onActivityResult(requestCode, resultCode, data);
        FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
        // The bluetooth and location managers receive only the request code and must tell their
        // own requests apart by it.
        BluetoothStateManager.getInstance().onActivityResult(requestCode);
        LocationStateManager.getInstance().onActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go through the same path as activity results, keyed by request code.
        BluetoothStateManager.getInstance().onActivityResult(requestCode);
        LocationStateManager.getInstance().onActivityResult(requestCode);
    }
}
