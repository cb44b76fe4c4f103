/*
 * Drives Facebook login for the React Native side in two stages. startLogin either reuses an
 * existing Facebook session or opens the Facebook login screen, and it resolves the caller's
 * promise with a "tokenAvailable" state once an access token is held. completeLogin then sends
 * that token to the server and turns the reply into a local login token. The pending promise and
 * the access token are state shared across threads in this singleton, guarded by the inherited
 * write lock. Each is taken and cleared by the step that consumes it. initialize must run first,
 * and the hosting activity must forward its results through onActivityResult so the SDK can reach
 * onSuccess, onCancel or onError.
 */
package com.veldanex.bunny.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.model.LockableEntity;
import com.veldanex.bunny.model.Model;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.Arrays;
import java.util.TimeZone;

public class FacebookManager extends LockableEntity implements FacebookCallback<LoginResult> {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FacebookManager mManager;
    private Promise mFacebookPromise;
    private AccessToken mFacebookAccessToken;
    private CallbackManager mCallbackManager;
    private AccountManager mAccountManager;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * class lock, stops two threads that both saw null from each building an instance.
     */
    public static FacebookManager getInstance() {
        if (FacebookManager.mManager == null) {
            synchronized (FacebookManager.class) {
                if (FacebookManager.mManager == null) {
                    FacebookManager.mManager = new FacebookManager();
                }
            }
        }
        return FacebookManager.mManager;
    }

    /**
     * Must run before startLogin or onActivityResult. It creates the CallbackManager that
     * onActivityResult forwards to, and it registers this object to receive LoginManager's
     * outcomes.
     */
    public void initialize(Context context, AccountManager accountManager) {
        mAccountManager = accountManager;
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
    }

    /**
     * When retrieveLoginStatus finds an earlier token, the promise resolves at once. On failure or
     * error it falls through to the interactive login, whose outcome arrives later through
     * onSuccess, onCancel or onError.
     */
    public void startLogin(final Activity activity, final Promise promise) {
        LoginManager.getInstance().retrieveLoginStatus(activity, new LoginStatusCallback() {
            @Override
            public void onCompleted(AccessToken accessToken) {
                // User was previously logged in, can log in directly here.
                _lock.writeLock().lock();
                // The token is stored under the write lock because completeLogin takes and clears
                // it under the same lock.
                FacebookManager.this.mFacebookAccessToken = accessToken;
                _lock.writeLock().unlock();

                final WritableMap map = new WritableNativeMap();
                // Only the state is sent over the bridge, never the token itself; the caller is
                // expected to call completeLogin next.
                map.putString("state", "tokenAvailable");
                promise.resolve(map);
            }

            @Override
            public void onFailure() {
                // No access token could be retrieved for the user
                openFacebookLogin(activity, promise);
            }

            @Override
            public void onError(Exception exception) {
                // An error occurred
                L.e(exception, "error checking Facebook login status");
                // An error is only logged, then handled like a missing session, so the user still
                // gets the login screen.
                openFacebookLogin(activity, promise);
            }
        });
    }

    /**
     * The promise swap happens under the lock, and any rejection happens outside it. If another
     * promise was pending, that one is rejected with "restarted" and no second login screen is
     * launched. The new promise then waits on the login screen that is already open. With none
     * pending, the screen asks for public_profile and email.
     */
    private void openFacebookLogin(final Activity activity, final Promise promise) {
        Promise oldPromise;
        _lock.writeLock().lock();
        oldPromise = FacebookManager.this.mFacebookPromise;
        FacebookManager.this.mFacebookPromise = promise;
        _lock.writeLock().unlock();
        if (oldPromise != null) {
            new BunnyException(1001, "restarted").reject(oldPromise);
            return;
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * The pending promise is taken and cleared in the same lock hold that stores the token, so a
     * later startLogin sees no login in progress. completeLogin later consumes this token.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        L.d("Successful callback from Facebook: %s", loginResult);
        Promise promise;
        _lock.writeLock().lock();
        promise = FacebookManager.this.mFacebookPromise;
        FacebookManager.this.mFacebookPromise = null;
        FacebookManager.this.mFacebookAccessToken = loginResult.getAccessToken();
        _lock.writeLock().unlock();

        final WritableMap map = new WritableNativeMap();
        map.putString("state", "tokenAvailable");
        // The result carries only the state, the same as the direct path in startLogin.
        promise.resolve(map);
    }

    /**
     * Clears the pending promise and rejects it with "canceled". Any token stored earlier is left
     * in place.
     */
    @Override
    public void onCancel() {
        L.d("Canceled callback from Facebook");
        Promise promise;
        _lock.writeLock().lock();
        promise = FacebookManager.this.mFacebookPromise;
        FacebookManager.this.mFacebookPromise = null;
        _lock.writeLock().unlock();

        new BunnyException(1001, "canceled").reject(promise);
    }

    /**
     * Same hand-off as onCancel, but the Facebook exception is kept as the cause of the rejection.
     */
    @Override
    public void onError(FacebookException exception) {
        L.d("Errored callback from Facebook, %s", exception);
        Promise promise;
        _lock.writeLock().lock();
        promise = FacebookManager.this.mFacebookPromise;
        FacebookManager.this.mFacebookPromise = null;
        _lock.writeLock().unlock();

        new BunnyException(exception, 1001, "error logging in to Facebook")
                .reject(promise);
    }

    /**
     * The hosting activity has to call this from its own onActivityResult; otherwise the SDK never
     * delivers login outcomes to this object.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The token is taken and cleared under the lock, so each token is sent at most once. A second
     * call without a new login fails with "missing Facebook access token".
     */
    public void completeLogin(final AccountManager.LoginListener listener) {
        AccessToken tokenInfo;
        _lock.writeLock().lock();
        tokenInfo = this.mFacebookAccessToken;
        this.mFacebookAccessToken = null;
        _lock.writeLock().unlock();
        if (tokenInfo == null) {
            listener.onFailure(new BunnyException(1001,
                    "missing Facebook access token"));
            return;
        }

        Account.FacebookLoginRequest.Builder request = Account.FacebookLoginRequest.newBuilder();
        request.setUserId(tokenInfo.getUserId());
        request.setAccessToken(tokenInfo.getToken());
        request.setClient(this.mAccountManager.getClient());
        request.setTimezone(TimeZone.getDefault().getID());

        // The logout token is attached only when it is non-empty. For example, a null or "" value
        // leaves the field unset.
        String logoutToken = this.mAccountManager.getLogoutToken();
        if (logoutToken != null && logoutToken.length() > 0) {
            request.setLogoutToken(logoutToken);
        }

        final Api.Request.Builder requestMessage =
                Api.Request.newBuilder()
                .setAccount(Account.AccountRequest.newBuilder()
                .setFacebook(request));

        // The reply is checked layer by layer: response, error, account section, Facebook section,
        // its error, token and account. The first missing or failed layer reports a failure and
        // stops.
        API.getInstance().request(mAccountManager.getAccount(), requestMessage, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response == null) {
                    listener.onFailure(new BunnyException(1001,
                            "missing response"));
                    return;
                }
                if (response.hasError()) {
                    listener.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasAccount()) {
                    listener.onFailure(new BunnyException(1001,
                            "missing account response"));
                    return;
                }
                Account.AccountResponse accountResponse = response.getAccount();
                if (!accountResponse.hasFacebook()) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Facebook login response"));
                    return;
                }
                Account.FacebookLoginResponse facebookLoginResponse = accountResponse.getFacebook();
                if (facebookLoginResponse.hasError()) {
                    listener.onFailure(new BunnyException(facebookLoginResponse.getError()));
                    return;
                }
                if (facebookLoginResponse.getToken() == null) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Facebook login response token"));
                    return;
                }
                if (!facebookLoginResponse.hasAccount()) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Facebook login response account"));
                    return;
                }

                // The token goes to AccountManager together with the server's logout token before
                // the listener hears of success. The builder is built twice, so each receives its
                // own copy.
                Model.LocalToken.Builder tokenBuilder = Model.LocalToken.newBuilder();
                com.veldanex.protocol.Model.Account accountMessage = facebookLoginResponse.getAccount();
                tokenBuilder.setAccount(mAccountManager.readAccount(accountMessage));
                tokenBuilder.setValue(facebookLoginResponse.getToken());
                mAccountManager.onReceivedLoginToken(tokenBuilder.build(),
                        facebookLoginResponse.getLogoutToken());

                listener.onSuccess(tokenBuilder.build());
            }

            @Override
            public void onFailure(BunnyException error) {
                L.e(error, "error logging in to Facebook");
                listener.onFailure(error);
            }

            @Override
            public void onCancellation() {
                // A cancellation is reported as a "canceled" failure because LoginListener has
                // only success and failure outcomes.
                listener.onFailure(new BunnyException(1001,
                        "canceled"));
            }
        });
    }

    /**
     * Ends only the Facebook SDK session. The stored access token and any pending promise are
     * untouched.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }
}
