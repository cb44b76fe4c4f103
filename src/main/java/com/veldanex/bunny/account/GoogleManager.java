/*
 * Runs Google sign-in for the React Native side in two stages. startLogin records the caller's
 * promise and launches the Google sign-in activity. The activity result, forwarded through
 * onActivityResult, stores the signed-in account and resolves that promise with a "tokenAvailable"
 * state. completeLogin then sends the account's server auth code to the server and turns the reply
 * into a local login token. The pending promise and signed-in account are singleton state guarded
 * by the inherited write lock, each taken and cleared by the step that uses it. initialize must
 * run first because it builds the sign-in client.
 */
package com.veldanex.bunny.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.MainApplication;
import com.veldanex.bunny.R;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.model.LockableEntity;
import com.veldanex.bunny.model.Model;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.michaelflisar.lumberjack.L;

import java.util.TimeZone;

public class GoogleManager extends LockableEntity {

    private static volatile GoogleManager mManager;
    private Context mContext;
    private Promise mGooglePromise;
    private GoogleSignInAccount mGoogleResult;
    private GoogleSignInClient mGoogleClient;
    private AccountManager mAccountManager;

    public static GoogleManager getInstance() {
        if (GoogleManager.mManager == null) {
            synchronized (GoogleManager.class) {
                if (GoogleManager.mManager == null) {
                    GoogleManager.mManager = new GoogleManager();
                }
            }
        }
        return GoogleManager.mManager;
    }

    /**
     * The server auth code request is what makes getServerAuthCode return a value in
     * completeLogin. The true flag asks for a code that can be exchanged for a refresh token. The
     * client id comes from string resources.
     */
    public void initialize(MainActivity activity, AccountManager accountManager) {
        mContext = activity;
        mAccountManager = accountManager;

        final String serverClientId = mContext.getString(R.string.google_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverClientId, true)
                .requestEmail()
                .requestProfile()
                .build();
        mGoogleClient = GoogleSignIn.getClient(activity, options);
    }

    /**
     * The new promise replaces the stored one, and the previous account is cleared in the same
     * lock hold. This keeps completeLogin from picking up an account left over from an earlier
     * sign-in.
     */
    public void startLogin(final Activity activity, Promise promise) {
        Promise oldPromise;
        Intent signInIntent;
        _lock.writeLock().lock();
        oldPromise = GoogleManager.this.mGooglePromise;
        GoogleManager.this.mGooglePromise = promise;
        GoogleManager.this.mGoogleResult = null;
        _lock.writeLock().unlock();

        // An earlier sign-in that never answered is given up: its promise is rejected and a new
        // sign-in is launched for this one.
        if (oldPromise != null) {
            new BunnyException(1001, "Google login already in" +
                    " progress").reject(oldPromise);
        }

        // The intent is built on the calling thread. Only startActivityForResult is posted to the
        // UI thread.
        signInIntent = mGoogleClient.getSignInIntent();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // BUNNY_INTENT_TYPE_GOOGLE_LOGIN must match the request code checked in
                // onActivityResult, or the result is never handled.
                activity.startActivityForResult(signInIntent, MainApplication.BUNNY_INTENT_TYPE_GOOGLE_LOGIN);
            }
        });
    }

    /**
     * The account is taken and cleared under the lock, so each sign-in is exchanged at most once.
     * The request carries the server auth code, the client, the device time zone id, and the
     * logout token only when it is non-empty.
     */
    public void completeLogin(final AccountManager.LoginListener listener) {
        GoogleSignInAccount googleAccountTokenInfo;
        _lock.writeLock().lock();
        googleAccountTokenInfo = this.mGoogleResult;
        this.mGoogleResult = null;
        _lock.writeLock().unlock();

        if (googleAccountTokenInfo == null) {
            listener.onFailure(new BunnyException(1001,
                    "missing Google token"));
            return;
        }

        String authCode = googleAccountTokenInfo.getServerAuthCode();
        Account.GoogleLoginRequest.Builder request = Account.GoogleLoginRequest.newBuilder();
        request.setCode(authCode);
        request.setClient(this.mAccountManager.getClient());
        request.setTimezone(TimeZone.getDefault().getID());

        String logoutToken = this.mAccountManager.getLogoutToken();
        if (logoutToken != null && logoutToken.length() > 0) {
            request.setLogoutToken(logoutToken);
        }

        Api.Request.Builder requestMessage =
                Api.Request.newBuilder()
                        .setAccount(Account.AccountRequest.newBuilder()
                        .setGoogle(request));

        // The reply is checked layer by layer, as in the Facebook flow. The first missing or
        // failed part reports a failure and stops.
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
                if (!accountResponse.hasGoogle()) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Google login response"));
                    return;
                }
                Account.GoogleLoginResponse googleLoginResponse = accountResponse.getGoogle();
                if (googleLoginResponse.hasError()) {
                    listener.onFailure(new BunnyException(googleLoginResponse.getError()));
                    return;
                }
                if (googleLoginResponse.getToken() == null) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Google login response token"));
                    return;
                }
                if (!googleLoginResponse.hasAccount()) {
                    listener.onFailure(new BunnyException(1001,
                            "missing Google login response account"));
                    return;
                }

                // The token is built twice with the same fields: one copy is stored through
                // AccountManager with the logout token, and the other goes to the listener.
                Model.LocalToken.Builder tokenBuilder = Model.LocalToken.newBuilder();
                com.veldanex.protocol.Model.Account accountMessage = googleLoginResponse.getAccount();
                tokenBuilder.setAccount(mAccountManager.readAccount(accountMessage));
                tokenBuilder.setValue(googleLoginResponse.getToken());
                mAccountManager.onReceivedLoginToken(tokenBuilder.build(), googleLoginResponse.getLogoutToken());

                listener.onSuccess(tokenBuilder.build());
            }

            @Override
            public void onFailure(BunnyException error) {
                L.e(error, "error logging in to Google");
                listener.onFailure(error);
            }

            @Override
            public void onCancellation() {
                listener.onFailure(new BunnyException(1001,
                        "canceled"));
            }
        });
    }

    /**
     * Results with other request codes are ignored, so the activity can forward every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainApplication.BUNNY_INTENT_TYPE_GOOGLE_LOGIN) {
            handleGoogleLoginResult(data);
        }
    }

    /**
     * The write lock is held from taking the promise until the finally block, so the unlock also
     * runs on every early return and on exceptions. The promise is resolved only after the lock is
     * released.
     */
    private void handleGoogleLoginResult(Intent data) {
        Promise promise;
        _lock.writeLock().lock();
        promise = GoogleManager.this.mGooglePromise;
        GoogleManager.this.mGooglePromise = null;

        try {
            // A second result, from a sign-in given up for a later one, finds the promise settled.
            if (promise == null) {
                return;
            }
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws when the task failed, so a failed sign-in normally reaches the
            // catch block with its cause attached, not the isSuccessful check.
            GoogleSignInAccount account = task.getResult();
            if (task.isSuccessful()) {
                GoogleManager.this.mGoogleResult = account;
            } else {
                GoogleManager.this.mGoogleResult = null;
            }
            if (!task.isSuccessful()) {
                new BunnyException(1001, "Google sign in failed").reject(promise);
                return;
            }
        } catch (Throwable exception) {
            new BunnyException(exception, 1001,
                    "Google sign in failed").reject(promise);
            return;
        } finally {
            _lock.writeLock().unlock();
        }

        // The result carries only the state, matching the Facebook flow, so the caller goes on to
        // completeLogin.
        final WritableMap map = new WritableNativeMap();
        map.putString("state", "tokenAvailable");
        promise.resolve(map);
    }

    /**
     * Only signs out the Google client. A stored account or pending promise is left as it is.
     */
    public void logout() {
        mGoogleClient.signOut();
    }
}
