/*
 * Exposes Google login to JavaScript as a native module named "Google". Its two promise-based
 * methods are meant to be called in order: login opens sign-in and resolves once a Google account
 * is held, then completeLogin exchanges it with the server and resolves with the account converted
 * by AccountBridge.accountToJSON.
 */
package com.veldanex.bunny.account;

import android.app.Activity;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.michaelflisar.lumberjack.L;

public class GoogleBridge extends EventBridge {

    public GoogleBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Google";
    }

    /**
     * A foreground activity is needed to launch the sign-in screen; without one the promise is
     * rejected at once.
     */
    @ReactMethod
    public void login(final Promise promise) {
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            final BunnyException error = new BunnyException(1001,
                    "no current activity");
            error.reject(promise);
            return;
        }
        GoogleManager.getInstance().startLogin(activity, promise);
    }

    /**
     * Meant to follow a login that resolved. Otherwise GoogleManager reports "missing Google
     * token" and the promise is rejected.
     */
    @ReactMethod
    public void completeLogin(final Promise promise) {
        GoogleManager.getInstance().completeLogin(new AccountManager.LoginListener() {
            @Override
            public void onSuccess(Model.LocalToken token) {
                L.d("Logged in to Google");
                promise.resolve(AccountBridge.accountToJSON(token));
            }

            @Override
            public void onFailure(BunnyException error) {
                L.e(error, "error logging in to Google");
                error.reject(promise);
            }
        });
    }
}
