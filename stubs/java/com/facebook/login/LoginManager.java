// Stand-in for the Facebook SDK's LoginManager. There is no Facebook here: no login is cached,
// and a login succeeds at once as the stand-in user, whose user id and token the stand-in server
// accepts (USER_ID, TOKEN).
package com.facebook.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LoginStatusCallback;

import java.util.Collection;

public class LoginManager {
    public static final String USER_ID = "facebook-user";
    public static final String TOKEN = "facebook-token";

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void retrieveLoginStatus(Context context, LoginStatusCallback responseCallback) {
        responseCallback.onFailure();
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = mCallback;
        if (callback != null) {
            callback.onSuccess(new LoginResult(new AccessToken(TOKEN, USER_ID)));
        }
    }

    public void logOut() {
    }
}
