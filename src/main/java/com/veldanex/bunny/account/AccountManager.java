/*
 * Keeps the app's signed-in session as a process-wide singleton. The session is a token saved
 * Base64-encoded in the "com.veldanex.bunny.login" preferences, plus a logout token, a per-install
 * device UUID and an unread-message count, all read and written under the read/write lock
 * inherited from Broadcaster. Login by email/password or by magic link, account update, password
 * change, logout and client refresh each build a protobuf Api.Request, send it through API, and
 * check the response layer by layer, turning any gap or error into a BunnyException. Successful
 * logins pass through readLoginResponse into onReceivedLoginToken, which saves the token, swaps it
 * in memory and tells subscribers onLogin or onAccountUpdate, registering the user with Intercom
 * each time. initialize must run before any other call, since the preference code and getClient
 * depend on the context, device id and managers it sets.
 */
package com.veldanex.bunny.account;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.app.AppManager;
import com.veldanex.bunny.location.LocationStateManager;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.Broadcaster;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.michaelflisar.lumberjack.L;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Broadcaster supplies the subscriber list and the lock used below. This class also listens to
 * Intercom unread counts, AppManager device-token changes and LocationStateManager events, and
 * initialize wires up all three.
 */
public class AccountManager
        extends Broadcaster<AccountManager.Listener>
        implements UnreadConversationCountListener, AppManager.Listener, LocationStateManager.Listener
{
    // -----------------------------------------------------------------------
    // Public types
    // -----------------------------------------------------------------------

    public interface Listener
    {
        void onBeginLogin(AccountManager manager, int loginType);

        /**
         * Within this class, failures reach subscribers only from loginMagicLink. login() reports
         * failures to its own LoginListener instead.
         */
        void onLoginFailure(AccountManager manager, int loginType, BunnyException error);

        /**
         * Raised when restoreToken finds a saved token, when a token arrives while none is held,
         * and at once for a new subscriber if an account is already held.
         */
        void onLogin(AccountManager manager, Model.TokenAccount account);

        /**
         * Raised when a token arrives while one is already held, and when the unread count changes
         * while logged in.
         */
        void onAccountUpdate(AccountManager manager, Model.TokenAccount account);

        /**
         * Raised by completeLogout after the local token is cleared, whatever the server answered.
         */
        void onLogout(AccountManager manager);
    }

    /**
     * One-off result for login() and for FacebookManager.completeLogin. The account given to
     * onSuccess has already been saved and broadcast.
     */
    public interface LoginListener
    {
        void onSuccess(Model.LocalToken account);

        void onFailure(BunnyException error);
    }

    /**
     * Result for update, setPassword and logout. logout reports onSuccess even when its server
     * request fails or is cancelled.
     */
    public interface Callback
    {
        void onSuccess();

        void onFailure(BunnyException error);
    }

    /**
     * Source-retention annotation placed on login type parameters. Its body lists no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginType
    {
    }

    /**
     * Login type codes carried by Listener.onLoginFailure. This class itself passes only
     * LOGIN_TYPE_MAGICLINK.
     */
    static final int LOGIN_TYPE_UNKNOWN = 0;
    static final int LOGIN_TYPE_EMAILPASSWORD = 1;
    static final int LOGIN_TYPE_FACEBOOK = 2;
    static final int LOGIN_TYPE_GOOGLE = 3;
    static final int LOGIN_TYPE_MAGICLINK = 4;


    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------


    private volatile static AccountManager mManager;

    /**
     * Set by initialize and needed by every preference access and by the Bluetooth permission
     * check in getClient.
     */
    private Context mContext;
    /**
     * Supplies the push token for getClient. initialize subscribes to it so that token changes
     * trigger updateClient.
     */
    private AppManager mAppManager;
    private LocationStateManager mLocationStateManager;

    /**
     * Current session (account plus token value), or null when logged out. getAccount reads it
     * under the read lock, and onReceivedLoginToken and completeLogout replace it under the write
     * lock.
     */
    private Model.LocalToken mToken;
    /**
     * Survives a logout unless the server confirms it. When non-empty, it is sent with the next
     * email or magic-link login request.
     */
    private String mLogoutToken;

    /**
     * Per-install identifier, created once and kept in its own preference file, and sent as the
     * client identifier in getClient.
     */
    private UUID mDeviceID;

    private Uri mLoginUri;
    /**
     * Last count reported by Intercom. completeLogout resets it to 0.
     */
    private int mUnreadMessageCount;


    // -----------------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------------

    public void initialize(Context context, AppManager appManager, LocationStateManager locationStateManager)
    {
        // Members
        this.mContext = context;
        this.mAppManager = appManager;
        // From here on, device-token changes arrive in onUpdatedDeviceToken.
        this.mAppManager.subscribe(this);
        this.mLocationStateManager = locationStateManager;
        // Location permission and location changes arrive in the LocationStateManager.Listener
        // methods at the end of this class.
        this.mLocationStateManager.subscribe(this);
        // Intercom unread-count changes arrive in onCountUpdate.
        Intercom.client().addUnreadConversationCountListener(this);

        // Get device id
        SharedPreferences prefs = context.getSharedPreferences("com.veldanex.bunny.device", Context.MODE_PRIVATE);
        // The id lives in "com.veldanex.bunny.device", separate from the login preferences that
        // logout edits, so it survives logouts.
        String uuid = prefs.getString("id", null);
        if (uuid != null)
        {
            mDeviceID = UUID.fromString(uuid);
        }
        else
        {
            // First run: generate the id and store it so later launches reuse the same value.
            mDeviceID = UUID.randomUUID();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("id", mDeviceID.toString());
            // commit writes synchronously, so the id is on disk before initialize returns.
            editor.commit();
        }
    }

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------

    public static AccountManager getInstance()
    {
        // Quick check
        if (mManager == null)
        {
            // Slow check
            synchronized (FacebookManager.class)
            {
                // Ok we need to create it
                if (mManager == null)
                {
                    // Double-checked creation; because mManager is volatile, other threads see the
                    // fully constructed instance. The instance still needs initialize before use.
                    mManager = new AccountManager();
                }
            }
        }
        return mManager;
    }

    // -----------------------------------------------------------------------
    // Subscriptions
    // -----------------------------------------------------------------------

    @Override public void subscribe(Listener observer)
    {
        super.subscribe(observer);

        // Send current state to subscriber
        Model.LocalToken account = this.getAccount();
        // A late subscriber is sent onLogin at once when an account is held, so it does not miss a
        // login that happened before it subscribed.
        if (account != null)
        {
            observer.onLogin(this, account.getAccount());
        }
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    public Model.LocalToken getAccount()
    {
        // Taking the read lock lets many readers proceed together while excluding the write-locked
        // updates.
        this._lock.readLock().lock();
        Model.LocalToken account = this.mToken;
        this._lock.readLock().unlock();
        return account;
    }

    public String getLogoutToken()
    {
        this._lock.readLock().lock();
        String token = this.mLogoutToken;
        this._lock.readLock().unlock();
        return token;
    }

    int getUnreadMessageCount()
    {
        this._lock.readLock().lock();
        int count = this.mUnreadMessageCount;
        this._lock.readLock().unlock();
        return count;
    }

    // -----------------------------------------------------------------------
    // Public impl
    // -----------------------------------------------------------------------

    public String getToken()
    {
        // Returns the raw token value, or null while logged out.
        Model.LocalToken account = this.getAccount();
        if (account == null)
        {
            return null;
        }
        return account.getValue();
    }

    /**
     * Startup step after initialize: reloads the saved token and logout token and, if a token was
     * found, reports onLogin.
     */
    public void restoreToken()
    {
        Model.LocalToken token = null;
        try
        {
            SharedPreferences sp = this.mContext.getSharedPreferences("com.veldanex.bunny.login", Context.MODE_PRIVATE);

            String tokenBytes = sp.getString("token", null);
            if (tokenBytes != null)
            {
                // The stored string is the Base64 (NO_WRAP) of the serialized LocalToken, exactly
                // as onReceivedLoginToken writes it.
                token = Model.LocalToken.parseFrom(Base64.decode(tokenBytes, Base64.NO_WRAP));
            }

            // Read even when no token is stored, so a logout token kept after an unconfirmed
            // logout is reused by the next login.
            this.mLogoutToken = sp.getString("logoutToken", null);
        }
        catch (Exception e)
        {
            // Any read or parse error leaves token null, so the app simply starts logged out.
            L.e(e, "error reading token from shared prefs");
        }

        if (token != null)
        {
            // Sets mToken directly rather than through onReceivedLoginToken. Nothing is rewritten
            // to preferences, and onLogin (never onAccountUpdate) is reported.
            this.mToken = token;
            this.onLogin(token.getAccount());
        }
    }

    // MARK: Listeners

    void onLogin(Model.TokenAccount account)
    {
        // Shared by restoreToken and onReceivedLoginToken. Intercom registration runs first, then
        // every subscriber is told.
        this.registerIntercom(account);

        for (Listener listener : this.getListeners())
        {
            listener.onLogin(this, account);
        }
    }

    private void onLoginFailure(@LoginType int loginType, BunnyException error)
    {
        for (Listener listener : this.getListeners())
        {
            listener.onLoginFailure(this, loginType, error);
        }
    }

    void onUpdate(Model.TokenAccount account)
    {
        // Re-registers with Intercom, so a changed name or email is passed on there as well.
        // Called when a token replaces a held one and when the unread count changes.
        this.registerIntercom(account);

        for (Listener listener : this.getListeners())
        {
            listener.onAccountUpdate(this, account);
        }
    }

    // MARK: Login

    public void login(String email, String password, final LoginListener listener)
    {
        // Build
        Account.LoginRequest.Builder loginBuilder = Account.LoginRequest.newBuilder();
        loginBuilder.setEmail(email);
        // A null password leaves the field unset, so the request carries only the email.
        if (password != null)
        {
            loginBuilder.setPassword(password);
        }
        loginBuilder.setClient(this.getClient());
        loginBuilder.setTimezone(TimeZone.getDefault().getID());
        // A logout token kept from an unconfirmed logout goes along with the new login.
        if (this.mLogoutToken != null && this.mLogoutToken.length() > 0)
        {
            loginBuilder.setLogoutToken(this.mLogoutToken);
        }

        Account.AccountRequest.Builder accountRequest = Account.AccountRequest.newBuilder();
        accountRequest.setLogin(loginBuilder.build());

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setAccount(accountRequest.build());

        // Passes whatever account is currently held, which is null when logged out.
        API.getInstance().request(this.getAccount(), requestBuilder, new API.Callback()
        {
            @Override public void onSuccess(Api.Response response)
            {
                // The checks go outer response, account section, login section, then token and
                // account. The first gap ends in onFailure, with code 1001 or the server's own
                // error.
                if (response == null)
                {
                    listener.onFailure(new BunnyException(1001, "missing response"));
                    return;
                }

                if (response.hasError())
                {
                    // This was a rejection
                    listener.onFailure(new BunnyException(response.getError()));
                    return;
                }

                if (!response.hasAccount())
                {
                    listener.onFailure(new BunnyException(1001, "missing account response"));
                    return;
                }

                Account.AccountResponse accountResponse = response.getAccount();
                if (!accountResponse.hasLogin())
                {
                    listener.onFailure(new BunnyException(1001, "missing account login response"));
                    return;
                }

                Account.LoginResponse loginResponse = accountResponse.getLogin();
                if (loginResponse.hasError())
                {
                    listener.onFailure(new BunnyException(loginResponse.getError()));
                    return;
                }
                if (loginResponse.getToken() == null)
                {
                    listener.onFailure(new BunnyException(1001, "missing account login response token"));
                    return;
                }
                if (!loginResponse.hasAccount())
                {
                    listener.onFailure(new BunnyException(1001, "missing account login response account"));
                    return;
                }

                // Before the caller's onSuccess runs, the token is already saved and subscribers
                // have received onLogin or onAccountUpdate.
                Model.LocalToken account = AccountManager.this.readLoginResponse(loginResponse.getAccount(), loginResponse.getToken(), loginResponse.getLogoutToken());
                listener.onSuccess(account);
            }

            @Override public void onFailure(BunnyException error)
            {
                listener.onFailure(error);
            }

            @Override public void onCancellation()
            {
                // Cancellation is reported to the caller as a failure with code 1001.
                listener.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    public void update(String email, String firstname, String lastname, final Callback listener)
    {
        // Build
        Account.UpdateAccountRequest.Builder updateBuilder = Account.UpdateAccountRequest.newBuilder();
        com.veldanex.protocol.Model.Account.Builder accountBuilder = com.veldanex.protocol.Model.Account.newBuilder();
        // Each field is set only when non-empty; for example, update(null, "Ann", "") sends just
        // the first name.
        if (email != null && email.length() > 0)
        {
            accountBuilder.setEmail(email);
        }

        if ((firstname != null && firstname.length() > 0) ||
            (lastname != null && lastname.length() > 0))
        {
            if (firstname != null && firstname.length() > 0)
            {
                accountBuilder.setFirstName(firstname);
            }
            if (lastname != null && lastname.length() > 0)
            {
                accountBuilder.setLastName(lastname);
            }
        }

        // The builder is passed, so the fields set above go into the request.
        updateBuilder.setAccount(accountBuilder);

        Account.AccountRequest.Builder accountRequest = Account.AccountRequest.newBuilder();
        accountRequest.setUpdate(updateBuilder.build());

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setAccount(accountRequest.build());

        API.getInstance().request(this.getAccount(), requestBuilder, new API.Callback()
        {
            @Override public void onSuccess(Api.Response response)
            {
                if (response == null)
                {
                    listener.onFailure(new BunnyException(1001, "missing response"));
                    return;
                }

                if (response.hasError())
                {
                    // This was a rejection
                    listener.onFailure(new BunnyException(response.getError()));
                    return;
                }

                if (!response.hasAccount())
                {
                    listener.onFailure(new BunnyException(1001, "missing account response"));
                    return;
                }

                Account.AccountResponse accountResponse = response.getAccount();
                if (!accountResponse.hasUpdate())
                {
                    listener.onFailure(new BunnyException(1001, "missing account update response"));
                    return;
                }

                Account.UpdateAccountResponse updateResponse = accountResponse.getUpdate();
                // When the server returns several errors, only the first is reported.
                if (updateResponse.getErrorCount() > 0)
                {
                    // This was a rejection
                    listener.onFailure(new BunnyException(updateResponse.getError(0)));
                    return;
                }

                // Success does not change the held account or notify subscribers.
                listener.onSuccess();
            }

            @Override public void onFailure(BunnyException error)
            {
                listener.onFailure(error);
            }

            @Override public void onCancellation()
            {
                listener.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    public void setPassword(String existingPassword, String password, final Callback listener)
    {
        // Build
        Account.SetPasswordRequest.Builder setPasswordBuilder = Account.SetPasswordRequest.newBuilder();

        // A null or empty existing password is left unset.
        if (existingPassword != null && existingPassword.length() > 0)
        {
            setPasswordBuilder.setExistingPassword(existingPassword);
        }
        // The new password must be non-null, since protobuf string setters throw on null.
        setPasswordBuilder.setPassword(password);
        setPasswordBuilder.setClient(this.getClient());

        Account.AccountRequest.Builder accountRequest = Account.AccountRequest.newBuilder();
        accountRequest.setSetPassword(setPasswordBuilder.build());

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setAccount(accountRequest.build());

        API.getInstance().request(this.getAccount(), requestBuilder, new API.Callback()
        {
            @Override public void onSuccess(Api.Response response)
            {
                if (response == null)
                {
                    listener.onFailure(new BunnyException(1001, "missing response"));
                    return;
                }

                if (response.hasError())
                {
                    // This was a rejection
                    listener.onFailure(new BunnyException(response.getError()));
                    return;
                }

                if (!response.hasAccount())
                {
                    listener.onFailure(new BunnyException(1001, "missing account response"));
                    return;
                }

                Account.AccountResponse accountResponse = response.getAccount();
                if (!accountResponse.hasSetPassword())
                {
                    listener.onFailure(new BunnyException(1001, "missing account update response"));
                    return;
                }

                Account.SetPasswordResponse setPasswordResponse = accountResponse.getSetPassword();
                if (setPasswordResponse.hasError())
                {
                    // This was a rejection
                    listener.onFailure(new BunnyException(setPasswordResponse.getError()));
                    return;
                }

                listener.onSuccess();
            }

            @Override public void onFailure(BunnyException error)
            {
                listener.onFailure(error);
            }

            @Override public void onCancellation()
            {
                listener.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    // MARK: Deserialize

    public Model.LocalToken readLoginResponse(com.veldanex.protocol.Model.Account account, String token, String logoutToken)
    {
        // Deserialize
        Model.LocalToken.Builder tokenBuilder = Model.LocalToken.newBuilder();
        // Converts the protocol account and pairs it with the token value. onReceivedLoginToken
        // then saves and broadcasts it.
        tokenBuilder.setAccount(this.readAccount(account));
        tokenBuilder.setValue(token);

        return this.onReceivedLoginToken(tokenBuilder.build(), logoutToken);
    }

    public void readAccountUpdate(com.veldanex.protocol.Model.Account account)
    {
        // Deserialize
        Model.LocalToken.Builder tokenBuilder = Model.LocalToken.newBuilder();
        // Replaces the held account with fresh server data while keeping the current token value.
        tokenBuilder.setAccount(this.readAccount(account));

        this._lock.readLock().lock();
        // Requires a held token; its value is read under the read lock.
        String value = mToken.getValue();
        this._lock.readLock().unlock();

        tokenBuilder.setValue(value);

        // A null logout token keeps the stored one. Because a token is held, subscribers get
        // onAccountUpdate.
        this.onReceivedLoginToken(tokenBuilder.build(), null);
    }

    Model.TokenAccount readAccount(com.veldanex.protocol.Model.Account account)
    {
        // Deserialize
        Model.TokenAccount.Builder accountBuilder = Model.TokenAccount.newBuilder();
        ID user = new ID(account.getAccountId());
        accountBuilder.setAccountId(user.toString());
        accountBuilder.setFirstName(account.getFirstName());
        accountBuilder.setLastName(account.getLastName());
        accountBuilder.setEmail(account.getEmail());
        accountBuilder.setBetaTester(account.getBetaTester());
        accountBuilder.setAdmin(account.getAdmin());
        // Account type and credential status are carried over by numeric value from the protocol
        // enums to the local ones.
        accountBuilder.setAccountType(Model.AccountType.forNumber(account.getAccountTypeValue()));
        accountBuilder.setCredentialStatus(Model.AccountCredentialStatus.forNumber(account.getCredentialStatusValue()));

        return accountBuilder.build();
    }

    // MARK: Save

    Model.LocalToken onReceivedLoginToken(Model.LocalToken token, String logoutToken)
    {
        // Save to prefs
        Context context = this.mContext;
        // Persists first: the token is the Base64 NO_WRAP of its bytes, which restoreToken
        // decodes.
        SharedPreferences sp = context.getSharedPreferences("com.veldanex.bunny.login", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP));
        // A null or empty logout token leaves the stored one in place.
        if (logoutToken != null && logoutToken.length() > 0)
        {
            editor.putString("logoutToken", logoutToken);
        }
        editor.commit();

        boolean update = false;
        this._lock.writeLock().lock();
        // Whether a token was already held picks the event. For example, a fresh login after
        // logout (mToken null) reports onLogin, while readAccountUpdate while logged in reports
        // onAccountUpdate.
        if (this.mToken != null)
        {
            update = true;
        }
        this.mToken = token;
        // As in prefs, an empty or null logout token keeps the one held.
        if (logoutToken != null && logoutToken.length() > 0)
        {
            this.mLogoutToken = logoutToken;
        }
        this._lock.writeLock().unlock();

        // Crashlytics
        Crashlytics.setUserIdentifier(token.getAccount().getAccountId());

        // Report
        if (update)
        {
            // Listeners run after the write lock is released.
            this.onUpdate(token.getAccount());
        }
        else
        {
            this.onLogin(token.getAccount());
        }

        // The same token is returned so that login can hand it to its LoginListener.
        return token;
    }

    // MARK: Intercom


    private void registerIntercom(Model.TokenAccount account)
    {
        // The Intercom user id is the account id; email and a display name are added only when
        // set.
        Registration registration = new Registration().withUserId(account.getAccountId());
        if (account.hasEmail())
        {
            registration = registration.withEmail(account.getEmail());
        }

        // The name is first name, a space, then last name. For example, "Ann" and "Lee" give "Ann
        // Lee", and a first name alone gives "Ann " with a trailing space.
        if (account.hasFirstName() || account.hasLastName())
        {
            String name = "";
            if (account.getFirstName() != null)
            {
                name += account.getFirstName() + " ";
            }

            if (account.getLastName() != null)
            {
                name += account.getLastName();
            }

            UserAttributes.Builder builder = new UserAttributes.Builder();
            builder.withName(name);

            registration = registration.withUserAttributes(builder.build());
        }

        Intercom.client().registerIdentifiedUser(registration);
    }

    /**
     * Called by Intercom whenever its unread count changes.
     */
    @Override public void onCountUpdate(int unreadCount)
    {
        boolean notify = false;
        Model.TokenAccount tokenAccount = null;

        this._lock.writeLock().lock();
        // Only a changed count is stored and broadcast. For example, receiving 2 and then 2 again
        // notifies once.
        if (unreadCount != this.mUnreadMessageCount)
        {
            this.mUnreadMessageCount = unreadCount;
            notify = true;
            if (this.mToken != null)
            {
                tokenAccount = this.mToken.getAccount();
            }
        }
        this._lock.writeLock().unlock();

        // Nothing is sent while logged out. When logged in, subscribers are told via
        // onAccountUpdate after the lock is released.
        if (notify && tokenAccount != null)
        {
            this.onUpdate(tokenAccount);
        }
    }

    // MARK: Logout

    public void logout(final Callback listener)
    {
        // Request
        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        Account.LogoutRequest.Builder logoutRequest = Account.LogoutRequest.newBuilder();
        // Requires a held token: its value goes into the request, and the token itself is passed
        // to API.request.
        logoutRequest.setToken(this.mToken.getValue());
        Account.AccountRequest accountRequest = Account.AccountRequest.newBuilder().setLogout(logoutRequest.build()).build();

        requestBuilder.setAccount(accountRequest);

        // Send
        API.getInstance().request(this.mToken, requestBuilder, new API.Callback()
        {
            // Every outcome ends in completeLogout. Only success passes the response, so failure
            // and cancellation still log out locally but keep the logout token.
            @Override public void onSuccess(Api.Response response)
            {
                AccountManager.this.completeLogout(response, listener);
            }

            @Override public void onFailure(BunnyException error)
            {
                AccountManager.this.completeLogout(null, listener);
            }

            @Override public void onCancellation()
            {
                AccountManager.this.completeLogout(null, listener);
            }
        });
    }

    private void completeLogout(final Api.Response response, final Callback callback)
    {
        SharedPreferences sp = this.mContext.getSharedPreferences("com.veldanex.bunny.login", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // The saved token is removed on every path, so the next launch starts logged out.
        editor.remove("token");
        // only remove the logout token if we have successfully confirmed the logout with the server
        if (response != null && response.hasAccount() && response.getAccount().hasLogout() && !response.getAccount().getLogout().hasError())
        {
            editor.remove("logoutToken");
            this._lock.writeLock().lock();
            this.mLogoutToken = null;
            this._lock.writeLock().unlock();
        }
        // A single commit writes both removals synchronously.
        editor.commit();

        this._lock.writeLock().lock();
        // The in-memory session and unread count are cleared whatever the server answered.
        this.mToken = null;
        this.mUnreadMessageCount = 0;
        this._lock.writeLock().unlock();

        // Google, Facebook and Intercom sessions are also ended before subscribers receive
        // onLogout.
        GoogleManager.getInstance().logout();
        FacebookManager.getInstance().logout();
        Intercom.client().logout();

        for (Listener listener : this.getListeners())
        {
            listener.onLogout(this);
        }

        // callback may be null. When given, it gets onSuccess, since this path has no failure
        // branch.
        if (callback != null)
        {
            callback.onSuccess();
        }
    }

    // MARK: Client info

    public com.veldanex.protocol.Model.Client getClient()
    {
        // Describes this install for login, setPassword and updateClient requests. It relies on
        // initialize having set mContext, mDeviceID and mAppManager.
        com.veldanex.protocol.Model.Client.Builder builder = com.veldanex.protocol.Model.Client.newBuilder();

        builder.setClientType(com.veldanex.protocol.Model.Client.Type.TypeApp);
        builder.setOs(com.veldanex.protocol.Model.Client.OS.OSAndroid);
        // The device name stays "Unknown" unless BLUETOOTH is granted and an adapter exists. An
        // exception from the adapter also keeps the fallback.
        String deviceName = "Unknown";
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null)
                {
                    deviceName = bluetoothAdapter.getName();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        builder.setDeviceName(deviceName);
        builder.setIdentifier(this.mDeviceID.toString());
        builder.setOsVersion(Build.VERSION.RELEASE);
        builder.setDeviceModel(Build.MODEL);
        builder.setClientBundle("com.veldanex.bunny");
        builder.setClientVersion("1.6.8");

        // Device token
        String deviceToken = this.mAppManager.getDeviceToken();
        // The push token is optional; a null or empty value leaves it unset.
        if (deviceToken != null && deviceToken.length() > 0)
        {
            builder.setPushToken(deviceToken);
        }

        // Permissions
        builder.putPermissions(com.veldanex.protocol.Model.Client.Permission.PermissionNotification.getNumber(), com.veldanex.protocol.Model.Client.PermissionState.PermissionStateGranted);

        // The notification permission above is always reported as granted. Location is checked in
        // order: no authorization needed gives granted, location off gives disabled, not permitted
        // gives denied, and otherwise granted.
        LocationStateManager lsm = LocationStateManager.getInstance();
        if (!lsm.requiresAuthorization())
        {
            builder.putPermissions(com.veldanex.protocol.Model.Client.Permission.PermissionLocation.getNumber(), com.veldanex.protocol.Model.Client.PermissionState.PermissionStateGranted);
        }
        else if (!lsm.isLocationEnabled())
        {
            builder.putPermissions(com.veldanex.protocol.Model.Client.Permission.PermissionLocation.getNumber(), com.veldanex.protocol.Model.Client.PermissionState.PermissionStateDisabled);
        }
        else if (!lsm.isLocationPermitted())
        {
            builder.putPermissions(com.veldanex.protocol.Model.Client.Permission.PermissionLocation.getNumber(), com.veldanex.protocol.Model.Client.PermissionState.PermissionStateDenied);
        }
        else
        {
            builder.putPermissions(com.veldanex.protocol.Model.Client.Permission.PermissionLocation.getNumber(), com.veldanex.protocol.Model.Client.PermissionState.PermissionStateGranted);
        }

        return builder.build();
    }

    // MARK: URL

    public void loginMagicLink(Uri url)
    {
        // A missing or empty code returns silently, with no request and no failure event.
        String code = url.getQueryParameter("code");
        if (code == null || code.length() == 0)
        {
            return;
        }

        // Build
        Account.LoginRequest.Builder loginBuilder = Account.LoginRequest.newBuilder();
        loginBuilder.setOneTimeToken(code);
        loginBuilder.setClient(this.getClient());
        loginBuilder.setTimezone(TimeZone.getDefault().getID());
        // As in login, a kept logout token goes along with the request.
        if (this.mLogoutToken != null && this.mLogoutToken.length() > 0)
        {
            loginBuilder.setLogoutToken(this.mLogoutToken);
        }

        Account.AccountRequest.Builder accountRequest = Account.AccountRequest.newBuilder();
        accountRequest.setLogin(loginBuilder.build());

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setAccount(accountRequest.build());

        // Unlike login, results go to subscribers. Failures arrive through onLoginFailure with
        // LOGIN_TYPE_MAGICLINK, and success through the onLogin or onAccountUpdate raised by
        // readLoginResponse.
        API.getInstance().request(this.getAccount(), requestBuilder, new API.Callback()
        {
            @Override public void onSuccess(Api.Response response)
            {
                if (response == null)
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "missing response"));
                    return;
                }

                if (response.hasError())
                {
                    // This was a rejection
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(response.getError()));
                    return;
                }

                if (!response.hasAccount())
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "missing account response"));
                    return;
                }

                Account.AccountResponse accountResponse = response.getAccount();
                if (!accountResponse.hasLogin())
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "missing account login response"));
                    return;
                }

                Account.LoginResponse loginResponse = accountResponse.getLogin();
                if (loginResponse.hasError())
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(loginResponse.getError()));
                    return;
                }
                if (loginResponse.getToken() == null)
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "missing account login response token"));
                    return;
                }
                if (!loginResponse.hasAccount())
                {
                    AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "missing account login response account"));
                    return;
                }

                // readLoginResponse saves the token and tells the listeners.
                AccountManager.this.readLoginResponse(loginResponse.getAccount(), loginResponse.getToken(), loginResponse.getLogoutToken());
            }

            @Override public void onFailure(BunnyException error)
            {
                AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, error);
            }

            @Override public void onCancellation()
            {
                // Cancellation reaches subscribers as a failure with code 1001.
                AccountManager.this.onLoginFailure(LOGIN_TYPE_MAGICLINK, new BunnyException(1001, "cancelled"));
            }
        });
    }

    // -----------------------------------------------------------------------
    // Client updates (Push token, etc)
    // -----------------------------------------------------------------------

    public void updateClient()
    {
        // Does nothing while logged out, so token or permission changes before login are not sent.
        if (this.mToken == null)
        {
            return;
        }

        Account.UpdateClientRequest.Builder clientBuilder = Account.UpdateClientRequest.newBuilder();
        clientBuilder.setClient(this.getClient());

        Account.AccountRequest.Builder accountBuilder = Account.AccountRequest.newBuilder();
        accountBuilder.setUpdateClient(clientBuilder.build());

        Api.Request.Builder requestBuilder = Api.Request.newBuilder();
        requestBuilder.setAccount(accountBuilder.build());

        // The response content is not inspected, and cancellation is ignored.
        API.getInstance().request(this.getAccount(), requestBuilder, new API.Callback()
        {
            @Override public void onSuccess(Api.Response response)
            {
                L.i("Updated client");
            }

            @Override public void onFailure(BunnyException error)
            {
                L.e(error, "Failed updating client");
            }

            @Override public void onCancellation()
            {

            }
        });
    }

    // -----------------------------------------------------------------------
    // AppManager.Listener
    // -----------------------------------------------------------------------

    @Override public void onUpdatedDeviceToken(AppManager manager, String deviceToken)
    {
        L.i("Updating device token to %s", deviceToken);

        // Resends the client details, which include the new push token, when logged in.
        this.updateClient();
    }

    // -----------------------------------------------------------------------
    // LocationStateManager.Listener
    // -----------------------------------------------------------------------

    @Override public void onLocationPermissionAllowed(LocationStateManager manager)
    {
        L.i("Updating client due to location permission allowed");

        // The new location permission state is reported through getClient.
        this.updateClient();
    }

    @Override public void onLocationPermissionDenied(LocationStateManager manager)
    {
        L.i("Updating client due to location permission denied");

        this.updateClient();
    }

    @Override public void onLocationChanged(LocationStateManager manager, Location location)
    {
        L.i("Updating client due to location permission change");

        // Every location change triggers a client update while logged in, not only permission
        // changes.
        this.updateClient();
    }
}
