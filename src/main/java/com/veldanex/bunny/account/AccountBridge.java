/*
 * Exposes account operations to React Native JavaScript and relays account manager callbacks to it
 * as events. The AccountManager arrives only through onServiceConnected and is cleared by
 * onServiceDisconnected; the shared mLock guards the field. Each React method takes a snapshot of
 * the manager under the read lock, then calls the manager or the API outside the lock and settles
 * its promise from the callback. accountToJSON is the single serializer for account state, shared
 * by get, login and the accountDidLogin event.
 */
package com.veldanex.bunny.account;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

public class AccountBridge extends EventBridge implements BunnyService.Listener, AccountManager.Listener {

    /**
     * Holds null until onServiceConnected runs and again after onServiceDisconnected. It is
     * written under the write lock and read under the read lock, so a React call that starts while
     * the service is absent sees null and fails fast.
     */
    private AccountManager mAccountManager;

    /**
     * Constructor
     * @param reactContext context
     */
    public AccountBridge(ReactApplicationContext reactContext) {
        super(reactContext);

        // subscribe to main
        MainActivity.subscribe(this);
    }

    @Override
    public String getName() {
        // React Native exposes this module to JavaScript under this name.
        return "Account";
    }

    /**
     * converts an account to json
     * @param token token
     * @return json object
     */
    protected static WritableMap accountToJSON(Model.LocalToken token){
        // Expects a non-null token with an account. Optional protobuf fields that are not set are
        // written as explicit nulls rather than left out, so JavaScript always sees every key.
        WritableMap map = new WritableNativeMap();
        Model.TokenAccount account = token.getAccount();
        map.putString("id", account.getAccountId());
        if(account.hasEmail()){
            map.putString("email", account.getEmail());
        } else {
            map.putNull("email");
        }
        if(account.hasFirstName()){
            map.putString("firstName", account.getFirstName());
        } else {
            map.putNull("firstName");
        }
        if(account.hasLastName()){
            map.putString("lastName", account.getLastName());
        } else {
            map.putNull("lastName");
        }
        String value = token.getValue();
        if(value != null){
            map.putString("token", value);
        } else {
            map.putNull("token");
        }
        map.putBoolean("admin", account.getAdmin());
        map.putBoolean("betaTester", account.getBetaTester());
        // Enums are sent as their protocol numbers, so they must be read against the integer
        // constants from getConstants.
        map.putInt("accountType", account.getAccountType().getNumber());
        map.putInt("credentialStatus", account.getCredentialStatus().getNumber());
        return map;
    }

    /**
     * Called whenever the service is connected
     */
    @Override
    public void onServiceConnected(BunnyService service) {
        // get account and subscribe
        AccountManager account = service.getAccount();
        mLock.writeLock().lock();
        // The field is published before subscribe is called, so a React call made as soon as
        // events start flowing already finds the manager.
        mAccountManager = account;
        mLock.writeLock().unlock();
        account.subscribe(this);
    }

    /**
     * Called whenever the service is disconnected
     */
    @Override
    public void onServiceDisconnected() {
        // unsubscribe from account
        mLock.writeLock().lock();
        // Expects a previous onServiceConnected, because the field is dereferenced without a null
        // check.
        mAccountManager.unsubscribe(this);
        mAccountManager = null;
        mLock.writeLock().unlock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unsubscribe from account
        mLock.readLock().lock();
        // The service may never have connected, or may already have disconnected, so null is
        // checked here. The field itself is left as it is.
        if(mAccountManager != null) {
            mAccountManager.unsubscribe(this);
        }
        mLock.readLock().unlock();
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("loginTypeUnknown", AccountManager.LOGIN_TYPE_UNKNOWN);
        constants.put("loginTypeEmailPassword", AccountManager.LOGIN_TYPE_EMAILPASSWORD);
        constants.put("loginTypeFacebook", AccountManager.LOGIN_TYPE_FACEBOOK);
        constants.put("loginTypeGoogle", AccountManager.LOGIN_TYPE_GOOGLE);
        constants.put("loginTypeMagicLink", AccountManager.LOGIN_TYPE_MAGICLINK);
        // These are plain literals, not read from the protocol enums. They match accountToJSON
        // output only while the enum numbers stay as written: email is 1, Facebook 2 and Google 3.
        constants.put("accountTypeUnknown", 0);
        constants.put("accountTypeEmail", 1);
        constants.put("accountTypeGoogle", 3);
        constants.put("accountTypeFacebook", 2);
        constants.put("credentialStatusUnknown", 0);
        constants.put("credentialStatusPasswordSet", 1);
        constants.put("credentialStatusPasswordUnset", 2);
        constants.put("credentialStatusPasswordExternal", 3);
        return constants;
    }

    /**
     * Resolves the current account, or null if there is none
     * @param promise promise
     */
    @ReactMethod
    public void get(final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        // Resolving null here means JavaScript cannot tell a disconnected service from a
        // logged-out user.
        if(manager == null){
            promise.resolve(null);
            return;
        }
        Model.LocalToken token = manager.getAccount();
        if(token != null){
            WritableMap account = accountToJSON(token);
            // Only get and the accountDidLogin event add unreadIntercom. The map that login
            // resolves does not include it.
            account.putInt("unreadIntercom", manager.getUnreadMessageCount());
            promise.resolve(account);
        } else {
            promise.resolve(null);
        }
    }

    /**
     * logs in to the service
     * @param email email
     * @param password password
     * @param promise promise
     */
    @ReactMethod
    public void login(String email, String password, final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        if(manager == null){
            // A missing manager is rejected with the generic code 1001, the same code this class
            // uses for malformed responses and cancellation.
            promise.reject("1001", "missing account manager");
            return;
        }
        manager.login(email, password, new AccountManager.LoginListener() {

            @Override
            public void onSuccess(Model.LocalToken token) {
                L.d("logged in!");
                promise.resolve(accountToJSON(token));
            }

            @Override
            public void onFailure(BunnyException e) {
                L.e(e, "failed to log in");
                // The BunnyException turns itself into the rejection, so its own code and message
                // reach JavaScript.
                e.reject(promise);
            }
        });
    }

    /**
     * send login email
     * @param email email
     * @param promise promise
     */
    @ReactMethod
    public void sendLoginEmail(String email, final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        if(manager == null){
            promise.reject("1001", "missing account manager");
            return;
        }

        // build request
        Account.SendLoginEmailRequest.Builder builder = Account.SendLoginEmailRequest.newBuilder()
                .setEmail(email);
        // The email request is nested two levels deep: SendLoginEmailRequest inside AccountRequest
        // inside Api.Request. The response is unwrapped in the same order.
        Api.Request.Builder request = Api.Request.newBuilder()
                .setAccount(Account.AccountRequest.newBuilder()
                        .setSendLoginEmail(builder));

        // make request
        API.getInstance().request(manager.getAccount(), request, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                // Each layer is checked before it is read, and the first missing or failed layer
                // rejects. For example, a response with an account part but no sendLoginEmail part
                // rejects with 1001 "missing send login email response". An error inside
                // sendLoginEmail rejects with the server's own error.
                if(response == null){
                    new BunnyException(1001, "missing response").reject(promise);
                    return;
                }
                if(response.hasError()){
                    new BunnyException(response.getError()).reject(promise);
                    return;
                }
                if(!response.hasAccount()){
                    new BunnyException(1001, "missing account response").reject(promise);
                    return;
                }
                Account.AccountResponse accountResponse = response.getAccount();
                if(!accountResponse.hasSendLoginEmail()){
                    new BunnyException(1001, "missing send login email response").reject(promise);
                    return;
                }
                Account.SendLoginEmailResponse sendLoginEmailResponse = accountResponse.getSendLoginEmail();
                if(sendLoginEmailResponse.hasError()){
                    new BunnyException(sendLoginEmailResponse.getError()).reject(promise);
                    return;
                }
                // Success carries no data, because the server result only signals whether the
                // email was sent.
                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException e) {
                e.reject(promise);
            }

            @Override
            public void onCancellation() {
                // Cancellation has no error of its own, so it is reported as a 1001 rejection.
                new BunnyException(1001, "canceled").reject(promise);
            }
        });
    }

    /**
     * updates the account
     * @param params params
     * @param promise promise
     */
    @ReactMethod
    public void update(ReadableMap params, final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        if(manager == null){
            promise.reject("1001", "missing account manager");
            return;
        }
        // Keys missing from params are passed as null. For example, {firstName: "Ann"} becomes
        // update(null, "Ann", null, callback). Values are read with getString, so each key that is
        // present must hold a string or null.
        manager.update(
                params.hasKey("email") ? params.getString("email") : null,
                params.hasKey("firstName") ? params.getString("firstName") : null,
                params.hasKey("lastName") ? params.getString("lastName") : null,
                new AccountManager.Callback() {
                    @Override
                    public void onSuccess() {
                        promise.resolve(null);
                    }

                    @Override
                    public void onFailure(BunnyException e) {
                        e.reject(promise);
                    }
                });
    }

    /**
     * updates the password
     * @param oldPassword old password
     * @param newPassword new password
     * @param promise promise
     */
    @ReactMethod
    public void setPassword(String oldPassword, String newPassword, final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        if(manager == null){
            promise.reject("1001", "missing account manager");
            return;
        }
        // Both passwords are passed straight to the manager, which does any checking.
        manager.setPassword(oldPassword, newPassword, new AccountManager.Callback() {
            @Override
            public void onSuccess() {
                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException e) {
                e.reject(promise);
            }
        });
    }

    /**
     * Logs out of current account
     * @param promise promise
     */
    @ReactMethod
    public void logout(final Promise promise){
        mLock.readLock().lock();
        AccountManager manager = mAccountManager;
        mLock.readLock().unlock();
        if(manager == null) {
            promise.reject("1001", "missing account manager");
            return;
        }
        // The promise settles from this callback only. The accountDidLogout event comes separately
        // through onLogout.
        manager.logout(new AccountManager.Callback() {
            @Override
            public void onSuccess() {
                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException e) {
                e.reject(promise);
            }
        });
    }

    /**
     * Called when the user is logged in
     *
     * @param account account
     */
    @Override
    public void onLogin(AccountManager manager, Model.TokenAccount account) {
        // Login and account update both emit the same accountDidLogin event, so JavaScript
        // refreshes its account state the same way in both cases.
        sendAccountEvent(manager, account);
    }

    /**
     * Sends the current account as an accountDidLogin event
     * @param manager manager
     * @param account account
     */
    private void sendAccountEvent(AccountManager manager, Model.TokenAccount account){
        WritableMap params = new WritableNativeMap();
        // The payload is built from the manager's current token, not from the account argument,
        // and that token must be non-null here. It gets the same unreadIntercom field that get
        // adds.
        WritableMap json = accountToJSON(manager.getAccount());
        json.putInt("unreadIntercom", manager.getUnreadMessageCount());
        params.putMap("account", json);
        sendEvent("accountDidLogin", params);
    }

    /**
     * Called if the login fails
     *
     * @param e Reason for failure
     */
    @Override
    public void onLoginFailure(AccountManager manager, int loginType, BunnyException e) {
        WritableMap params = new WritableNativeMap();
        params.putInt("loginType", loginType);
        // The error is serialized by the exception itself. loginType lets the listener tell which
        // kind of login failed.
        params.putMap("error", e.toJSON());
        sendEvent("accountDidFailToLogin", params);
    }

    /**
     * Called when an account is logged out
     */
    @Override
    public void onLogout(AccountManager manager) {
        // An empty map is sent so that the event still carries a params object.
        sendEvent("accountDidLogout", new WritableNativeMap());
    }

    /**
     * Called when account begins to log in
     * @param loginType login type
     */
    @Override
    public void onBeginLogin(AccountManager manager, int loginType) {
        // loginType is one of the AccountManager login type values that getConstants exposes as
        // loginType constants.
        WritableMap params = new WritableNativeMap();
        params.putInt("loginType", loginType);
        sendEvent("accountDidBeginLogin", params);
    }

    /**
     * Called when account is updated
     * @param manager manager
     * @param account account
     */
    @Override
    public void onAccountUpdate(AccountManager manager, Model.TokenAccount account) {
        // An update reuses the accountDidLogin event, so listeners receive the whole account again
        // and not a diff.
        sendAccountEvent(manager, account);
    }
}
