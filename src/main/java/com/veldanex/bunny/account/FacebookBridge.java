/*
 * Exposes Facebook sign-in to React Native as the module "Facebook" with two promise-based
 * methods. login hands the current activity and the promise to FacebookManager.startLogin.
 * completeLogin then asks FacebookManager to finish through an AccountManager.LoginListener. It
 * resolves the promise with the account as converted by AccountBridge.accountToJSON, or rejects it
 * through the BunnyException.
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

public class FacebookBridge extends EventBridge
{
    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public FacebookBridge(ReactApplicationContext context)
    {
        super(context);
    }

    // -----------------------------------------------------------------------
    // Public method
    // -----------------------------------------------------------------------

    @ReactMethod public void login(Promise promise)
    {
        Activity activity = this.getCurrentActivity();
        FacebookManager.getInstance().startLogin(activity, promise);
    }

    @ReactMethod public void completeLogin(final Promise promise)
    {
        // The promise stays pending until FacebookManager calls one of the listener methods.
        FacebookManager.getInstance().completeLogin(new AccountManager.LoginListener()
        {
            @Override public void onSuccess(Model.LocalToken account)
            {
                L.d("Logged in to Facebook");
                // By this point AccountManager has already saved the token and told its
                // subscribers.
                promise.resolve(AccountBridge.accountToJSON(account));
            }

            @Override public void onFailure(BunnyException error)
            {
                L.e(error, "error logging in to Facebook");
                error.reject(promise);
            }
        });
    }

    // -----------------------------------------------------------------------
    // EventBridge
    // -----------------------------------------------------------------------

    @Override public String getName()
    {
        // JavaScript reaches these methods by this module name.
        return "Facebook";
    }

}
