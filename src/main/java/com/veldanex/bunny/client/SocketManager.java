/*
 * Keeps one authenticated WebSocket to the server on its own HandlerThread and matches protobuf
 * requests and subscribes to their replies. Login, logout and connectivity callbacks queue connect
 * or disconnect messages, and OkHttp listener callbacks post open, message and failure events to
 * the same handler, so all socket work runs in order on one thread. After opening, it sends a
 * login request and an ACCOUNT subscribe before reporting CONNECTED, and only then do the public
 * sendRequest and subscribe accept work. State, both pending maps and the id counter are shared
 * with caller threads under _lock. A socket failure fails every pending callback and schedules a
 * reconnect.
 */
package com.veldanex.bunny.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.connectivity.ConnectivityManager;
import com.veldanex.bunny.device.DeviceManager;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.Backoff;
import com.veldanex.bunny.utility.ListenerList;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Control;
import com.google.protobuf.InvalidProtocolBufferException;
import com.michaelflisar.lumberjack.L;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class SocketManager extends HandlerThread implements AccountManager.Listener, ConnectivityManager.Listener
{
    /**
     * Called on the socket thread, once per actual state change, with the new state.
     */
    public interface Listener
    {
        void onSocketChangeState(SocketManager sockets, @SocketState int state);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SocketState {}

    /**
     * ClientBridge exports these values to JavaScript; 0 is also the field's value before any
     * transition.
     */
    public static final int SOCKET_STATE_UNKNOWN = 0;
    public static final int SOCKET_STATE_DISCONNECTED = 1;
    public static final int SOCKET_STATE_CONNECTING = 2;
    public static final int SOCKET_STATE_AUTHENTICATING = 3;
    public static final int SOCKET_STATE_CONNECTED = 4;
    public static final int SOCKET_STATE_DISCONNECTING = 5;

    private static final int SOCKET_EVENT_UNKNOWN = 1;
    private static final int SOCKET_EVENT_DISCONNECTED = 1;
    private static final int SOCKET_EVENT_CONNECTED = 2;
    private static final int SOCKET_EVENT_BINARY_MESSAGE = 3;
    private static final int SOCKET_EVENT_CONNECT_REQUEST = 4;
    private static final int SOCKET_EVENT_DISCONNECT_REQUEST = 5;
    private static final int SOCKET_EVENT_REQUEST = 6;
    private static final int SOCKET_EVENT_SUBSCRIBE = 7;
    private static final int SOCKET_EVENT_REQUEST_TIMEOUT = 8;

    /**
     * Created lazily by getInstance; volatile so the unlocked first check sees a fully built
     * instance.
     */
    private static volatile SocketManager mManager;
    /**
     * Guards mState, mRequests, mSubscribes and mRequestCounter, which caller threads touch
     * alongside the socket thread.
     */
    protected ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private AccountManager mAccountManager;
    private ConnectivityManager mConnectivityManager;
    private ConfigManager mConfigManager;
    private DeviceManager mDeviceManager;

    private @SocketState int mState;
    private WebSocket mWebSocket;
    private Handler mHandler;

    /**
     * Shared by requests and subscribes and starts at 1, because id 0 means "no id": sendRequest
     * fills one in, and incoming replies with id 0 are skipped.
     */
    private int mRequestCounter = 1;
    /**
     * Request callbacks waiting for a reply, keyed by id; an entry leaves on reply, timeout or
     * disconnect.
     */
    private SparseArray<PendingRequest> mRequests = new SparseArray<>();
    /**
     * Subscribe callbacks waiting for their Subscription reply, keyed the same way.
     */
    private SparseArray<SubscriptionListener> mSubscribes = new SparseArray<>();
    /**
     * Supplies the reconnect delay in milliseconds; reset when a socket opens and advanced on each
     * disconnect.
     */
    private Backoff mBackoff = new Backoff(500, 30000);
    private ListenerList<SocketManager.Listener> mListeners = new ListenerList<>();

    /**
     * Runs on OkHttp's threads, so it only forwards events to mHandler and never touches state.
     * Text frames and closing notices are only logged; the protocol travels in binary frames.
     */
    private final class SocketListener extends WebSocketListener
    {

        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            super.onOpen(webSocket, response);
            L.i("Websocket.onOpen");
            mHandler.sendEmptyMessage(SOCKET_EVENT_CONNECTED);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text)
        {
            super.onMessage(webSocket, text);
            L.i("Websocket.onTextMessage %s", text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes)
        {
            super.onMessage(webSocket, bytes);
            mHandler.sendMessage(mHandler.obtainMessage(SOCKET_EVENT_BINARY_MESSAGE, bytes));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason)
        {
            super.onClosing(webSocket, code, reason);
            L.d("Websocket.onClosing %d - %s", code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response)
        {
            super.onFailure(webSocket, t, response);
            L.e(t, "Websocket.onFailure");
            mHandler.sendMessage(mHandler.obtainMessage(SOCKET_EVENT_DISCONNECTED, Pair.create(webSocket, t)));
        }
    }

    private SocketManager()
    {
        super("com.veldanex.bunny.socket");
    }

    /**
     * The class lock is taken only on first use. The thread starts at creation, so its looper
     * begins preparing at once.
     */
    public static SocketManager getInstance()
    {
        if (mManager == null)
        {
            synchronized (SocketManager.class)
            {
                if (mManager == null)
                {
                    mManager = new SocketManager();
                    mManager.start();
                }
            }
        }
        return mManager;
    }

    @Override
    protected void onLooperPrepared()
    {
        L.i("SocketManager.onLooperPrepared");
        // Created on the socket thread, so every handle method below runs serially there; until
        // this exists, tryConnect posts nothing.
        mHandler = new Handler(getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case SOCKET_EVENT_CONNECT_REQUEST:
                        handleConnectRequest();
                        break;
                    case SOCKET_EVENT_REQUEST:
                        handleSendRequest(msg.arg1, msg.arg2, (OutboundRequest)msg.obj);
                        break;
                    case SOCKET_EVENT_SUBSCRIBE:
                        handleSubscribeRequest(msg.arg1, msg.arg2, (OutboundSubscribe)msg.obj);
                        break;
                    case SOCKET_EVENT_DISCONNECT_REQUEST:
                        handleDisconnectRequest();
                        break;
                    case SOCKET_EVENT_BINARY_MESSAGE:
                        handleSocketMessage((ByteString)msg.obj);
                        break;
                    case SOCKET_EVENT_CONNECTED:
                        handleSocketConnected();
                        break;
                    case SOCKET_EVENT_DISCONNECTED:
                        // A cancelled socket that fails after a new one has started leaves the
                        // new one alone.
                        Pair<WebSocket, Throwable> failure = (Pair<WebSocket, Throwable>)msg.obj;
                        if (failure.first == mWebSocket)
                        {
                            handleDisconnect(failure.second);
                        }
                        break;
                    case SOCKET_EVENT_REQUEST_TIMEOUT:
                        handleTimeout(msg.arg1);
                        break;
                }
            }
        };
        // Catches up on a login that happened before the handler existed. It runs only if
        // initialize has already set mAccountManager.
        if (mAccountManager != null)
        {
            Model.LocalToken account = mAccountManager.getAccount();
            if (account != null)
            {
                onLogin(mAccountManager, account.getAccount());
            }
        }
    }

    /**
     * Initialize the Socket Manager with its dependencies.
     */
    public void initialize(AccountManager accounts, ConnectivityManager connectivity, ConfigManager config, DeviceManager devices)
    {
        mAccountManager = accounts;
        mConnectivityManager = connectivity;
        mConfigManager = config;
        mDeviceManager = devices;
        // Subscribing last means connectivity and login callbacks arrive only after all four
        // dependencies are set.
        mConnectivityManager.subscribe(this);
        mAccountManager.subscribe(this);
    }

    public void subscribe(Listener listener)
    {
        mListeners.addListener(listener);
    }

    public void unsubscribe(Listener listener)
    {
        mListeners.removeListener(listener);
    }

    @SocketState
    public int getSocketState()
    {
        @SocketState int result;
        _lock.readLock().lock();
        result = mState;
        _lock.readLock().unlock();
        return result;
    }

    /**
     * Listeners are notified after unlocking and only when the value differs, so setting
     * DISCONNECTED twice notifies once. Every shown caller runs on the socket thread.
     */
    private void setSocketState(@SocketState int state)
    {
        boolean changed = false;
        _lock.writeLock().lock();
        if (mState != state)
        {
            mState = state;
            changed = true;
        }
        _lock.writeLock().unlock();
        if (changed)
        {
            for (Listener l : mListeners.getListeners())
            {
                l.onSocketChangeState(this, mState);
            }
        }
    }

    /**
     * Runs when OkHttp reports the socket open. Without an account or a non-empty token, the
     * socket is dropped. Otherwise the state goes to AUTHENTICATING, and a login carrying the
     * token, the device's default time-zone id and the account manager's client value is sent with
     * a 3-second timeout.
     */
    private void handleSocketConnected()
    {
        // The socket did open, so the delay for a later drop restarts from the backoff's initial
        // state.
        mBackoff.reset();
        Model.LocalToken account = mAccountManager.getAccount();
        if (account == null)
        {
            L.w("handleSocketConnected but no account; disconnecting...");
            disconnect();
            return;
        }
        final String token = mAccountManager.getToken();
        if (token == null || token.isEmpty())
        {
            L.w("handleSocketConnected but no token; disconnecting...");
            disconnect();
            return;
        }
        setSocketState(SOCKET_STATE_AUTHENTICATING);
        Api.Request.Builder request = newRequest();
        Account.LoginRequest.Builder login = Account.LoginRequest.newBuilder();
        login.setToken(token);
        login.setTimezone(TimeZone.getDefault().getID());
        login.setClient(mAccountManager.getClient());
        request.setAccount(Account.AccountRequest.newBuilder().setLogin(login.build()).build());
        // checkConnected is false because the state is AUTHENTICATING, which the public overload
        // would reject with "not connected".
        sendRequest(request, new PendingRequest.Callback()
        {
            @Override
            public void onSuccess(Api.Response response)
            {
                // Each absent or failed part of the reply ends in a disconnect, so a partial login
                // never reaches CONNECTED.
                if (response.hasError())
                {
                    L.e(new BunnyException(response.getError()), "error authenticating websocket");
                    disconnect();
                    return;
                }
                if (!response.hasAccount())
                {
                    L.e("missing account response");
                    disconnect();
                    return;
                }
                Account.AccountResponse ar = response.getAccount();
                if (!ar.hasLogin())
                {
                    L.e("missing account login response");
                    disconnect();
                    return;
                }
                Account.LoginResponse lr = ar.getLogin();
                if (lr.hasError())
                {
                    // Token faults also log the account out before disconnecting; any other login
                    // error code only disconnects.
                    switch (lr.getError().getCode())
                    {
                        // invalid or expired token
                        case API.FAULT_CODE_TOKEN_INVALID:
                        case API.FAULT_CODE_TOKEN_EXPIRED:
                            L.e("Invalid or expired token; logging out...");
                            mAccountManager.logout(null);
                            break;
                    }
                    disconnect();
                    return;
                }
                if (lr.hasAccount())
                {
                    mAccountManager.readLoginResponse(lr.getAccount(), lr.getToken(), lr.getLogoutToken());
                }
                // CONNECTED is reported only after this ACCOUNT subscribe succeeds, so public
                // requests wait for both login and subscription.
                Api.Subscribe.Builder subscribe = newSubscribe();
                subscribe.setChannel(Api.Subscribe.Channel.ACCOUNT);
                subscribe.setSubscribe(true);
                subscribe(subscribe, new SubscriptionListener()
                {
                    @Override
                    public void onSuccess(Api.Subscription response)
                    {
                        setSocketState(SOCKET_STATE_CONNECTED);
                    }

                    @Override
                    public void onFailure(BunnyException e)
                    {
                        L.e(e, "error subscribing to account");
                        disconnect();
                    }
                }, 3, false);
            }

            @Override
            public void onFailure(BunnyException e)
            {
                L.e(e, "error authenticating websocket");
                disconnect();
            }
        }, 3, false);
    }

    /**
     * Parses one binary frame as a ServerEnvelope and handles control broadcasts, then responses,
     * then subscription replies. A frame that fails to parse is logged and dropped without
     * touching any pending callback.
     */
    private void handleSocketMessage(ByteString bytes)
    {
        Api.ServerEnvelope envelope;
        try
        {
            envelope = Api.ServerEnvelope.parseFrom(bytes.asByteBuffer());
        }
        catch (InvalidProtocolBufferException e)
        {
            L.e(e, "Error parsing ServerEnvelope");
            return;
        }
        for (com.veldanex.protocol.Model.Broadcast broadcast : envelope.getBroadcastsList())
        {
            // Each control the device manager processes without throwing gets an acknowledgment;
            // failed ones are logged and left unacknowledged.
            if (broadcast.getControlsCount() > 0)
            {
                List<Control.ControlReceivedRequest> requests = new ArrayList<>();
                for (com.veldanex.protocol.Model.ControlBroadcast controlBroadcast : broadcast.getControlsList())
                {
                    try
                    {
                        mDeviceManager.processControlRequest(controlBroadcast);
                        Control.ControlReceivedRequest.Builder request = Control.ControlReceivedRequest.newBuilder();
                        request.setRequestId(controlBroadcast.getRequestId());
                        requests.add(request.build());
                    }
                    catch (BunnyException e)
                    {
                        L.e(e, "error processing control broadcast");
                    }
                }
                if (requests.size() > 0)
                {
                    // This builder has no id, so sendRequest assigns the next counter value. It
                    // goes through the connected check, so acknowledgments are sent only while
                    // CONNECTED, and both callbacks just log.
                    Api.Request.Builder request = Api.Request.newBuilder();
                    request.addAllControlReceived(requests);
                    sendRequest(request, new PendingRequest.Callback()
                    {
                        @Override
                        public void onSuccess(Api.Response response)
                        {
                            L.d("control request received response");
                        }

                        @Override
                        public void onFailure(BunnyException e)
                        {
                            L.e(e, "control request recevied error");
                        }
                    }, 5);
                }
            }
        }
        API.getInstance().readBroadcasts(envelope);
        for(Api.Response response : envelope.getResponsesList())
        {
            String text = response.toString();
            // Only replies shorter than 512 characters are logged in full.
            if (text.length() < 512)
            {
                L.i("Websocket received response %s", text);
            }
            int rid = response.getId();
            // A reply with id 0 is not tied to a pending request, so it is skipped.
            if (rid == 0)
                continue;
            PendingRequest listener = null;
            _lock.writeLock().lock();
            listener = mRequests.get(rid);
            if (listener != null)
            {
                // The timeout message was posted with this same callback object, so removing by it
                // cancels exactly this request's timer. The callback itself runs after unlocking.
                mHandler.removeMessages(SOCKET_EVENT_REQUEST_TIMEOUT, listener.listener);
                mRequests.remove(rid);
            }
            _lock.writeLock().unlock();
            if (listener != null)
            {
                long elapsed = new Date().getTime() - listener.start.getTime();
                L.i("request callback in %d seconds", elapsed);
                listener.listener.onSuccess(response);
            }
        }
        for (Api.Subscription subscription : envelope.getSubscriptionsList())
        {
            L.i("Websocket received subscription %s", subscription.toString());
            int sid = subscription.getId();
            if (sid == 0)
                continue;
            SubscriptionListener listener = null;
            _lock.writeLock().lock();
            listener = mSubscribes.get(sid);
            if (listener != null)
            {
                mHandler.removeMessages(SOCKET_EVENT_REQUEST_TIMEOUT, listener);
                mSubscribes.remove(sid);
            }
            _lock.writeLock().unlock();
            if (listener != null)
            {
                // A subscription reply carries its own error, so a server refusal reaches
                // onFailure the same way a timeout does.
                if (subscription.hasError())
                {
                    listener.onFailure(new BunnyException(subscription.getError()));
                }
                else
                {
                    listener.onSuccess(subscription);
                }
            }
        }
    }

    /**
     * Runs for a failure of the current socket. Both maps are copied and cleared under the lock;
     * then, outside it, each callback's timer is cancelled and the callback fails with code 1001
     * "disconnected". A reconnect is then posted after the backoff delay.
     */
    private void handleDisconnect(Throwable t)
    {
        L.e(t, "Socket disconnected");
        setSocketState(SOCKET_STATE_DISCONNECTED);
        _lock.writeLock().lock();
        List<PendingRequest> requests = new ArrayList<>(mRequests.size());
        for (int i = 0, s = mRequests.size(); i < s; i++)
        {
            requests.add(mRequests.get(mRequests.keyAt(i)));
        }
        List<SubscriptionListener> subscribes = new ArrayList<>(mSubscribes.size());
        for (int i = 0, s = mSubscribes.size(); i < s; i++)
        {
            subscribes.add(mSubscribes.get(mSubscribes.keyAt(i)));
        }
        mRequests.clear();
        mSubscribes.clear();
        _lock.writeLock().unlock();
        for (PendingRequest l : requests)
        {
            mHandler.removeMessages(SOCKET_EVENT_REQUEST_TIMEOUT, l.listener);
            l.listener.onFailure(new BunnyException(1001, "disconnected"));
        }
        for (SubscriptionListener l : subscribes)
        {
            mHandler.removeMessages(SOCKET_EVENT_REQUEST_TIMEOUT, l);
            l.onFailure(new BunnyException(1001, "disconnected"));
        }
        // retry() advances the backoff before the delay is read; for example, a delay of 500 posts
        // the connect request half a second later.
        mBackoff.retry();
        long time = mBackoff.getDelay();
        L.i("Queuing reconnect request in %dms", time);
        mHandler.sendEmptyMessageDelayed(SOCKET_EVENT_CONNECT_REQUEST, time);
    }

    /**
     * Requests and subscribes share ids, so the timed-out id is in at most one map.
     */
    private void handleTimeout(int requestId)
    {
        // Removing the id from both maps first means a reply arriving after the timeout finds no
        // entry and is ignored.
        _lock.writeLock().lock();
        PendingRequest request = mRequests.get(requestId);
        SubscriptionListener subscribe = mSubscribes.get(requestId);
        mRequests.remove(requestId);
        mSubscribes.remove(requestId);
        _lock.writeLock().unlock();
        if (request != null)
        {
            request.listener.onFailure(new BunnyException(1001, "timeout"));
        }
        if (subscribe != null)
        {
            subscribe.onFailure(new BunnyException(1001, "timeout"));
        }
    }

    /**
     * Does nothing when logged out or already CONNECTING, AUTHENTICATING or CONNECTED. From any
     * other state it connects only on Wi-Fi or mobile connectivity; otherwise it stays idle until
     * a login or connectivity change calls tryConnect again.
     */
    private void handleConnectRequest()
    {
        int availability = mConnectivityManager.getState();
        if (mAccountManager.getAccount() == null)
        {
            L.i("Logged out; no reason to attempt connection...");
            return;
        }
        int state = SOCKET_STATE_UNKNOWN;
        _lock.readLock().lock();
        state = mState;
        _lock.readLock().unlock();
        if (state == SOCKET_STATE_CONNECTED || state == SOCKET_STATE_CONNECTING || state == SOCKET_STATE_AUTHENTICATING)
        {
            L.i("Already connecting or connected...");
            return;
        }
        // only connect when the network is reported usable
        if (availability == ConnectivityManager.CONNECTIVITY_STATE_WIFI || availability == ConnectivityManager.CONNECTIVITY_STATE_MOBILE)
        {
            L.i("Attempting to connect to websocket...");
            setSocketState(SOCKET_STATE_CONNECTING);
            // The base URL comes from the bunny.server system property, falling back to a built-in
            // address, with /ws appended.
            Request request = new Request.Builder().url(System.getProperty("bunny.server", "wss://ws.service.example") + "/ws").build();
            // Each attempt builds a new client with a 3-second read timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
            // Replacing mWebSocket here is what makes failure events from earlier sockets compare
            // unequal in the handler.
            mWebSocket = client.newWebSocket(request, new SocketListener());
        }
    }

    /**
     * Carries a built request and its callback to the socket thread as a Message object.
     */
    private class OutboundRequest
    {
        final Api.Request request;
        final PendingRequest.Callback callback;

        OutboundRequest(Api.Request request, PendingRequest.Callback callback)
        {
            this.request = request;
            this.callback = callback;
        }
    }

    /**
     * Wraps the single request in a ClientEnvelope and sends it as one binary frame. The timer is
     * armed only after send returns, converting seconds to milliseconds (timeout 3 gives 3000 ms)
     * and keyed by the callback object. Any exception while encoding or sending fails the callback
     * with code 1001 instead.
     */
    private void handleSendRequest(int requestId, int timeout, OutboundRequest request)
    {
        Api.ClientEnvelope envelope = Api.ClientEnvelope.newBuilder().addRequests(request.request).build();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            envelope.writeTo(stream);
            byte[] bytes = stream.toByteArray();
            L.d("websocket sending request %d (%s)", requestId, envelope.toString());
            mWebSocket.send(ByteString.of(bytes));
            L.d("websocket sent");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SOCKET_EVENT_REQUEST_TIMEOUT, requestId, 0, request.callback), timeout * 1000);
        }
        catch (Throwable t)
        {
            request.callback.onFailure(new BunnyException(t, 1001, "error sending message"));
        }
    }

    private class OutboundSubscribe
    {
        final Api.Subscribe subscribe;
        final SubscriptionListener callback;

        OutboundSubscribe(Api.Subscribe subscribe, SubscriptionListener callback)
        {
            this.subscribe = subscribe;
            this.callback = callback;
        }
    }

    /**
     * Same as handleSendRequest for a subscribe envelope; the timer is keyed by the
     * SubscriptionListener itself, matching its removal in handleSocketMessage.
     */
    private void handleSubscribeRequest(int requestId, int timeout, OutboundSubscribe subscribe)
    {
        Api.ClientEnvelope envelope = Api.ClientEnvelope.newBuilder().addSubscribes(subscribe.subscribe).build();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            envelope.writeTo(stream);
            byte[] bytes = stream.toByteArray();
            L.d("websocket sending subscribe %d (%s)", requestId, envelope.toString());
            mWebSocket.send(ByteString.of(bytes));
            L.d("websocket sent");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SOCKET_EVENT_REQUEST_TIMEOUT, requestId, 0, subscribe.callback), timeout * 1000);
        }
        catch (Throwable t)
        {
            subscribe.callback.onFailure(new BunnyException(t, 1001, "error sending message"));
        }
    }

    /**
     * The state becomes DISCONNECTED whether or not a socket existed.
     */
    private void handleDisconnectRequest()
    {
        if (mWebSocket != null)
        {
            mWebSocket.cancel();
        }
        setSocketState(SOCKET_STATE_DISCONNECTED);
    }

    /**
     * Callable from any thread. Queued connect and disconnect messages are removed first,
     * including a delayed reconnect from handleDisconnect, so only this disconnect stays queued.
     */
    public void disconnect()
    {
        mHandler.removeMessages(SOCKET_EVENT_CONNECT_REQUEST);
        mHandler.removeMessages(SOCKET_EVENT_DISCONNECT_REQUEST);
        mHandler.sendEmptyMessage(SOCKET_EVENT_DISCONNECT_REQUEST);
    }

    /**
     * Mirror of disconnect for connecting; it does nothing until onLooperPrepared has created the
     * handler.
     */
    private void tryConnect()
    {
        if (mHandler != null)
        {
            mHandler.removeMessages(SOCKET_EVENT_CONNECT_REQUEST);
            mHandler.removeMessages(SOCKET_EVENT_DISCONNECT_REQUEST);
            mHandler.sendEmptyMessage(SOCKET_EVENT_CONNECT_REQUEST);
        }
    }

    /**
     * Reserves an id up front, so the builder already carries it when handed to sendRequest.
     */
    private Api.Request.Builder newRequest()
    {
        Api.Request.Builder request = Api.Request.newBuilder();
        int rid;
        _lock.writeLock().lock();
        rid = mRequestCounter++;
        _lock.writeLock().unlock();
        request.setId(rid);
        return request;
    }

    /**
     * Public entry, which always requires CONNECTED; timeout is in seconds.
     */
    public void sendRequest(Api.Request.Builder request, PendingRequest.Callback listener, int timeout)
    {
        sendRequest(request, listener, timeout, true);
    }

    /**
     * When checked and not CONNECTED, the callback fails at once on the caller's thread. Otherwise
     * the callback is stored under its id before the message is posted, so a fast reply finds it.
     * The request is built only after any id has been set.
     */
    private void sendRequest(Api.Request.Builder request, PendingRequest.Callback listener, int timeout, boolean checkConnected)
    {
        if (checkConnected)
        {
            int state = SOCKET_STATE_UNKNOWN;
            _lock.readLock().lock();
            state = mState;
            _lock.readLock().unlock();
            if (state != SOCKET_STATE_CONNECTED)
            {
                listener.onFailure(new BunnyException(1001, "not connected"));
                return;
            }
        }
        int rid = request.getId();
        _lock.writeLock().lock();
        if (rid == 0)
        {
            L.v("Missing request ID; adding...");
            rid = mRequestCounter++;
            request.setId(rid);
        }
        mRequests.put(rid, new PendingRequest(listener));
        _lock.writeLock().unlock();
        mHandler.sendMessage(mHandler.obtainMessage(SOCKET_EVENT_REQUEST, rid, timeout, new OutboundRequest(request.build(), listener)));
    }

    /**
     * Uses the same counter as newRequest, so subscribe and request ids never collide; for
     * example, a login request with id 1 is followed by the ACCOUNT subscribe with id 2.
     */
    private Api.Subscribe.Builder newSubscribe()
    {
        Api.Subscribe.Builder subscribe = Api.Subscribe.newBuilder();
        int rid;
        _lock.writeLock().lock();
        rid = mRequestCounter++;
        _lock.writeLock().unlock();
        subscribe.setId(rid);
        return subscribe;
    }

    public void subscribe(Api.Subscribe.Builder subscribe, SubscriptionListener listener, int timeout)
    {
        subscribe(subscribe, listener, timeout, true);
    }

    /**
     * Same rules as the private sendRequest, but the listener is stored directly in mSubscribes.
     */
    private void subscribe(Api.Subscribe.Builder subscribe, SubscriptionListener listener, int timeout, boolean checkConnected)
    {
        if (checkConnected)
        {
            int state = SOCKET_STATE_UNKNOWN;
            _lock.readLock().lock();
            state = mState;
            _lock.readLock().unlock();
            if (state != SOCKET_STATE_CONNECTED)
            {
                listener.onFailure(new BunnyException(1001, "not connected"));
                return;
            }
        }
        int rid = subscribe.getId();
        _lock.writeLock().lock();
        if (rid == 0)
        {
            L.v("Missing request ID; adding...");
            rid = mRequestCounter++;
            subscribe.setId(rid);
        }
        mSubscribes.put(rid, listener);
        _lock.writeLock().unlock();
        mHandler.sendMessage(mHandler.obtainMessage(SOCKET_EVENT_SUBSCRIBE, rid, timeout, new OutboundSubscribe(subscribe.build(), listener)));
    }

    @Override
    public void onBeginLogin(AccountManager manager, int loginType)
    {

    }

    /**
     * onLooperPrepared also calls this for an account that was present at startup.
     */
    @Override
    public void onLogin(AccountManager manager, Model.TokenAccount account)
    {
        L.v("SocketManager.onLogin");
        tryConnect();
    }

    @Override
    public void onAccountUpdate(AccountManager manager, Model.TokenAccount account)
    {

    }

    @Override
    public void onLoginFailure(AccountManager manager, int loginType, BunnyException error)
    {

    }

    /**
     * Drops the socket and cancels any queued reconnect.
     */
    @Override
    public void onLogout(AccountManager manager)
    {
        disconnect();
    }

    /**
     * Every connectivity change retries; handleConnectRequest decides whether the new state allows
     * connecting.
     */
    @Override
    public void connectivityChanged(int state)
    {
        tryConnect();
    }
}
