// Stand-in for the product's cloud service (the server that commands the plugs). A plain local
// server on 127.0.0.1, built on okhttp's MockWebServer, for the tests and the start: it keeps
// accounts, their locations with devices, rooms, rules and clients in memory, answers each request
// from its input and that state, and sends the broadcasts the app waits for.
package com.veldanex.bunny.standin;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.veldanex.protocol.Account;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Common;
import com.veldanex.protocol.Config;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Observation;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Paths (the app's hosts all point at {@link #url()} through the system property bunny.server):
 * {@code POST /api/} protobuf envelopes, {@code /ws} the websocket, {@code POST /api/logs/} the
 * zipped logs, {@code GET /firmware/images/<branch>/latest.json} and the images it names (plus
 * ".signed"). All state is guarded by this object's lock.
 *
 * Faults it answers with: 4000 bad request, 4001 invalid token or login code, 4004 not found,
 * 4009 conflict, 4100 wrong credentials, 4200 setup or tunnel failure.
 */
public final class CloudServer {

    public static final int FAULT_BAD_REQUEST = 4000;
    public static final int FAULT_INVALID_TOKEN = 4001;
    public static final int FAULT_NOT_FOUND = 4004;
    public static final int FAULT_CONFLICT = 4009;
    public static final int FAULT_CREDENTIALS = 4100;
    public static final int FAULT_SETUP = 4200;

    /** The link that send_login_email prints; its code logs in once. */
    public static final String LOGIN_LINK = "https://api.example/login?code=";

    private static final int ACCOUNT_TYPE_EMAIL = 1;
    private static final int ACCOUNT_TYPE_FACEBOOK = 2;
    private static final int ACCOUNT_TYPE_GOOGLE = 3;
    private static final int CREDENTIAL_PASSWORD_SET = 1;
    private static final int CREDENTIAL_PASSWORD_UNSET = 2;
    private static final int CREDENTIAL_PASSWORD_EXTERNAL = 3;
    static final int LOCATION_LOCAL_ID = 1;
    private static final String[] IMAGES = {"app", "bootloader", "softdevice"};

    static final class AccountRecord {
        final long id;
        final int type;
        /** "facebook:<user id>" or "google:<code>" for accounts made by those logins, else null. */
        final String externalId;
        String email;
        String password;
        String firstName;
        String lastName;
        final List<LocationRecord> locations = new ArrayList<>();
        /** By Model.Client.identifier. */
        final Map<String, ClientRecord> clients = new LinkedHashMap<>();
        int nextClientLocalId = 1;

        AccountRecord(long id, int type, String externalId) {
            this.id = id;
            this.type = type;
            this.externalId = externalId;
        }
    }

    static final class ClientRecord {
        final long id;
        final int localId;
        Model.Client proto;
        /** update_client requests received. */
        int updates;

        ClientRecord(long id, int localId) {
            this.id = id;
            this.localId = localId;
        }
    }

    static final class Session {
        final String token;
        final AccountRecord account;
        ClientRecord client;

        Session(String token, AccountRecord account) {
            this.token = token;
            this.account = account;
        }
    }

    static final class LocationRecord {
        final long id;
        final long createdAt;
        final byte[] advertisementKey;
        final byte[] commandKey;
        String name;
        String icon = "";
        String timezone = "";
        Model.UtilityRate utilityRate;
        double latitude;
        double longitude;
        long configVersion = 1;
        int nextLocalId = LOCATION_LOCAL_ID + 1;
        /** Live devices and deleted ones (DeviceRecord.deleted). */
        final List<DeviceRecord> devices = new ArrayList<>();
        final Map<Long, RoomRecord> rooms = new LinkedHashMap<>();
        final Map<Long, RuleRecord> rules = new LinkedHashMap<>();

        LocationRecord(long id, long createdAt, byte[] advertisementKey, byte[] commandKey) {
            this.id = id;
            this.createdAt = createdAt;
            this.advertisementKey = advertisementKey;
            this.commandKey = commandKey;
        }
    }

    static final class RoomRecord {
        final long id;
        final int localId;
        final byte[] commandKey;
        String name;
        String icon = "";
        final List<Long> devices = new ArrayList<>();

        RoomRecord(long id, int localId, byte[] commandKey) {
            this.id = id;
            this.localId = localId;
            this.commandKey = commandKey;
        }
    }

    static final class RuleRecord {
        Model.Rule rule;
        List<Long> sensorIds;
        List<Long> groupIds;
        List<Long> roomIds;
        List<Long> zoneIds;
    }

    /**
     * One envelope being answered: who asked, and what changed, so the reply and the requester's
     * other clients get the broadcasts.
     */
    static final class Exchange {
        final SocketSession socket;
        /** Logged in before this envelope; only then does the reply carry broadcasts. */
        final boolean loggedIn;
        Session session;
        boolean accountChanged;
        final Set<LocationRecord> created = new LinkedHashSet<>();
        final Set<LocationRecord> changed = new LinkedHashSet<>();
        final List<Long> deleted = new ArrayList<>();
        final List<Model.ControlBroadcast> controls = new ArrayList<>();

        Exchange(Session session, SocketSession socket) {
            this.session = session;
            this.socket = socket;
            this.loggedIn = session != null;
        }
    }

    /** The server side of one websocket. */
    final class SocketSession extends WebSocketListener {
        WebSocket socket;
        Session session;
        boolean subscribed;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (CloudServer.this) {
                socket = webSocket;
                mSockets.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            Api.ClientEnvelope envelope;
            try {
                envelope = Api.ClientEnvelope.parseFrom(bytes.toByteArray());
            } catch (InvalidProtocolBufferException e) {
                send(Api.ServerEnvelope.newBuilder()
                        .setError(fault(FAULT_BAD_REQUEST, "unreadable envelope")).build());
                return;
            }
            synchronized (CloudServer.this) {
                if (socketSilent) {
                    return;
                }
                send(handle(new Exchange(session, this), envelope));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (CloudServer.this) {
                mSockets.remove(this);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (CloudServer.this) {
                mSockets.remove(this);
            }
        }

        void send(Api.ServerEnvelope envelope) {
            socket.send(okio.ByteString.of(envelope.toByteArray()));
        }
    }

    /** MockWebServer logs every request at INFO; kept here so the level set in start() sticks. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer mServer = new MockWebServer();
    /** Set by a test: the socket answers nothing, and the API's and log upload's replies are cut short. */
    public volatile boolean socketSilent;
    public volatile boolean repliesCut;
    private final SecureRandom mRandom = new SecureRandom();
    private final CloudConfig mConfig = new CloudConfig(this);
    private final CloudSetup mSetup = new CloudSetup(this, mConfig);
    private long mNextId = 1;
    private final List<AccountRecord> mAccounts = new ArrayList<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, AccountRecord> mLoginCodes = new HashMap<>();
    private String mLastLoginLink;
    private final List<SocketSession> mSockets = new ArrayList<>();
    private final List<DeviceRecord> mPlugs = new ArrayList<>();
    private final List<byte[]> mLogUploads = new ArrayList<>();
    private final List<Control.ControlRequest> mControls = new ArrayList<>();
    private final List<Long> mControlAcks = new ArrayList<>();
    private final List<String> mLogUploadTokens = new ArrayList<>();
    /** Firmware version by branch, and every version each branch has published. */
    private final Map<String, String> mFirmware = new HashMap<>();
    private final Map<String, Set<String>> mPublished = new HashMap<>();

    /**
     * @param accountsFile JSON array of {"email", "password", "firstName", "lastName"}; each
     *                     account starts with one location, "Home"
     */
    public CloudServer(File accountsFile) throws IOException {
        setFirmware("master", "10.2.1");
        setFirmware("develop", "11.2.1");
        try (Reader reader = Files.newBufferedReader(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject[] accounts = new Gson().fromJson(reader, JsonObject[].class);
            for (JsonObject a : accounts) {
                addAccount(a.get("email").getAsString(), a.get("password").getAsString(),
                        a.get("firstName").getAsString(), a.get("lastName").getAsString());
            }
        }
    }

    // MARK: Public API

    /** Binds 127.0.0.1 on a free port. */
    public void start() throws IOException {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return route(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        SERVER_LOG.setLevel(Level.WARNING);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** "http://127.0.0.1:PORT", the value for the system property bunny.server. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getPort();
    }

    public void shutdown() throws IOException {
        synchronized (this) {
            for (SocketSession s : mSockets) {
                s.socket.close(1001, "server shutting down");
            }
            mSockets.clear();
        }
        mServer.shutdown();
    }

    /** Adds an email account with one location, "Home". */
    public synchronized void addAccount(String email, String password, String firstName, String lastName) {
        AccountRecord a = new AccountRecord(nextId(), ACCOUNT_TYPE_EMAIL, null);
        a.email = email;
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        mConfig.addLocation(a, "Home", "", "UTC");
        mAccounts.add(a);
    }

    /** The last link send_login_email printed, or null. */
    public synchronized String lastLoginLink() {
        return mLastLoginLink;
    }

    /**
     * Registers an unprovisioned plug with one outlet, which the app can then provision. Its
     * firmware is the current master version.
     *
     * @param commMac  communication radio, "AA:BB:CC:DD:EE:FF"
     * @param setupMac setup radio, or null for a plug with one radio
     * @param setupKey 32 bytes, as the plug has it from the factory
     */
    public synchronized DeviceRecord registerPlug(String commMac, String setupMac, byte[] setupKey,
                                                  Model.HardwareModel model) {
        DeviceRecord plug = new DeviceRecord(commMac.toUpperCase(),
                setupMac == null ? null : setupMac.toUpperCase(), setupKey, model, nextId(), 1);
        plug.software.put(Model.Software.Package.PackageApplication, Model.Software.newBuilder()
                .setPackage(Model.Software.Package.PackageApplication)
                .setInstalledVersion(mFirmware.get("master")).build());
        mPlugs.add(plug);
        return plug;
    }

    public DeviceRecord registerPlug(String mac, byte[] setupKey) {
        return registerPlug(mac, null, setupKey, Model.HardwareModel.HardwareModelWallace);
    }

    /** The plug registered with this MAC (either radio), or null. */
    public synchronized DeviceRecord plug(String mac) {
        for (DeviceRecord d : mPlugs) {
            if (mac.equalsIgnoreCase(d.commMac) || mac.equalsIgnoreCase(d.setupMac)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Binds a registered plug to the first location of an account, as a finished provisioning
     * would, without the app. Connected clients of that account get the updated location.
     */
    public synchronized void bindPlug(DeviceRecord plug, String email) {
        AccountRecord a = accountByEmail(email);
        if (a == null || plug.bound) {
            throw new IllegalStateException("no such account, or plug already bound");
        }
        LocationRecord l = a.locations.get(0);
        mConfig.assignDevice(plug, l);
        Exchange x = new Exchange(null, null);
        mConfig.completeBind(x, plug, l);
        pushTo(a, x);
    }

    /** The zipped logs uploaded so far, in order. */
    public synchronized List<byte[]> logUploads() {
        return new ArrayList<>(mLogUploads);
    }

    /** The bearer token each log upload came with (null for none), in order. */
    public synchronized List<String> logUploadTokens() {
        return new ArrayList<>(mLogUploadTokens);
    }

    /** The account's clients, as the app last sent them. */
    public synchronized List<Model.Client> clients(String email) {
        List<Model.Client> clients = new ArrayList<>();
        for (ClientRecord c : accountByEmail(email).clients.values()) {
            clients.add(c.proto);
        }
        return clients;
    }

    /** The update_client requests the account's clients sent. */
    public synchronized int clientUpdates(String email) {
        int updates = 0;
        for (ClientRecord c : accountByEmail(email).clients.values()) {
            updates += c.updates;
        }
        return updates;
    }

    /** The control requests the clients sent so far, in order. */
    public synchronized List<Control.ControlRequest> controls() {
        return new ArrayList<>(mControls);
    }

    /** The request ids of relayed controls that clients acknowledged, in order. */
    public synchronized List<Long> controlAcks() {
        return new ArrayList<>(mControlAcks);
    }

    /**
     * Sends a broadcast to the account's subscribed sockets, as the server does when a plug or
     * another client reports something (device and sensor updates, reachability, statuses).
     */
    public synchronized void broadcast(String email, Model.Broadcast broadcast) {
        for (SocketSession s : new ArrayList<>(mSockets)) {
            if (s.subscribed && s.session != null && s.session.account == accountByEmail(email)) {
                s.send(Api.ServerEnvelope.newBuilder().addBroadcasts(broadcast).build());
            }
        }
    }

    /** The device with this id in any account, or null. */
    public synchronized DeviceRecord device(long deviceId) {
        for (AccountRecord a : mAccounts) {
            DeviceRecord d = mConfig.deviceById(a, deviceId);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * A control that another phone of the location's account sent: relayed to the account's
     * clients as a client's control is.
     */
    public synchronized void controlFromAnotherPhone(Control.ControlRequest control) {
        for (AccountRecord a : mAccounts) {
            if (mConfig.locationById(a, control.getLocationId()) != null) {
                Exchange x = new Exchange(new Session(null, a), null);
                mConfig.control(x, List.of(control), Api.Response.newBuilder());
                pushTo(a, x);
            }
        }
    }

    /** Publishes a firmware version ("major.minor.patch", no zero part) on master or develop. */
    public synchronized void setFirmware(String branch, String version) {
        mFirmware.put(branch, version);
        mPublished.computeIfAbsent(branch, b -> new HashSet<>()).add(version);
    }

    // MARK: Transport

    private MockResponse route(RecordedRequest request) {
        String path = request.getPath();
        String method = request.getMethod();
        if ("GET".equals(method) && "/ws".equals(path)) {
            return new MockResponse().withWebSocketUpgrade(new SocketSession());
        }
        if ("POST".equals(method) && "/api/".equals(path)) {
            return api(request);
        }
        if ("POST".equals(method) && "/api/logs/".equals(path)) {
            return logs(request);
        }
        if ("GET".equals(method) && path.startsWith("/firmware/images/")) {
            return firmware(path.substring("/firmware/images/".length()));
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse api(RecordedRequest request) {
        Api.ClientEnvelope envelope;
        try {
            envelope = Api.ClientEnvelope.parseFrom(request.getBody().readByteArray());
        } catch (InvalidProtocolBufferException e) {
            return new MockResponse().setResponseCode(400);
        }
        String authorization = request.getHeader("Authorization");
        byte[] reply;
        synchronized (this) {
            Session session = null;
            if (authorization != null && authorization.startsWith("Bearer ")) {
                session = mSessions.get(authorization.substring("Bearer ".length()));
            }
            reply = handle(new Exchange(session, null), envelope).toByteArray();
        }
        return new MockResponse()
                .addHeader("Content-Type", "application/x-protobuf")
                .setBody(new Buffer().write(reply))
                .setSocketPolicy(repliesCut ? SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY : SocketPolicy.KEEP_OPEN);
    }

    /** Keeps the zip of a multipart log upload. */
    private MockResponse logs(RecordedRequest request) {
        okio.ByteString body = request.getBody().readByteString();
        String type = request.getHeader("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return new MockResponse().setResponseCode(400);
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        int start = body.indexOf(okio.ByteString.encodeUtf8(boundary));
        int headersEnd = start < 0 ? -1 : body.indexOf(okio.ByteString.encodeUtf8("\r\n\r\n"), start);
        int end = headersEnd < 0 ? -1
                : body.indexOf(okio.ByteString.encodeUtf8("\r\n" + boundary), headersEnd + 4);
        if (end < 0) {
            return new MockResponse().setResponseCode(400);
        }
        int count;
        synchronized (this) {
            mLogUploads.add(body.substring(headersEnd + 4, end).toByteArray());
            String authorization = request.getHeader("Authorization");
            mLogUploadTokens.add(authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null);
            count = mLogUploads.size();
        }
        // The reply says how many uploads the server keeps.
        return new MockResponse().setResponseCode(200).setBody("kept " + count)
                .setSocketPolicy(repliesCut ? SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY : SocketPolicy.KEEP_OPEN);
    }

    /** The manifests and the images they name, from the versions published. */
    private synchronized MockResponse firmware(String path) {
        int slash = path.indexOf('/');
        String branch = slash < 0 ? "" : path.substring(0, slash);
        String file = path.substring(slash + 1);
        String version = mFirmware.get(branch);
        if (version == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (file.equals("latest.json")) {
            JsonObject manifest = new JsonObject();
            manifest.addProperty("version", version);
            for (String image : IMAGES) {
                manifest.addProperty(image, image + "-" + version + ".bin");
            }
            return new MockResponse()
                    .addHeader("Content-Type", "application/json")
                    .setBody(manifest.toString());
        }
        for (String image : IMAGES) {
            String prefix = image + "-";
            String suffix = ".bin.signed";
            if (file.startsWith(prefix) && file.endsWith(suffix)
                    && mPublished.get(branch).contains(
                            file.substring(prefix.length(), file.length() - suffix.length()))) {
                return new MockResponse().setBody(new Buffer().write(firmwareImage(branch, file)));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** 512 bytes: a text header naming the image, then filler fixed by the name. */
    private static byte[] firmwareImage(String branch, String file) {
        byte[] image = new byte[512];
        new Random((branch + "/" + file).hashCode()).nextBytes(image);
        byte[] header = ("stand-in firmware image " + branch + "/" + file + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, image, 0, Math.min(header.length, image.length));
        return image;
    }

    // MARK: Envelopes and broadcasts

    private Api.ServerEnvelope handle(Exchange x, Api.ClientEnvelope in) {
        Api.ServerEnvelope.Builder out = Api.ServerEnvelope.newBuilder();
        for (Api.Request request : in.getRequestsList()) {
            out.addResponses(request(x, request));
        }
        for (Api.Subscribe subscribe : in.getSubscribesList()) {
            Api.Subscription.Builder s = Api.Subscription.newBuilder().setId(subscribe.getId());
            if (x.socket == null || x.session == null) {
                s.setError(fault(FAULT_INVALID_TOKEN, "not logged in on this socket"));
            } else if (subscribe.getChannel() != Api.Subscribe.Channel.ACCOUNT) {
                s.setError(fault(FAULT_BAD_REQUEST, "unknown channel"));
            } else {
                x.socket.subscribed = subscribe.getSubscribe();
            }
            out.addSubscriptions(s);
        }
        if (x.loggedIn) {
            Model.Broadcast b = broadcastFor(x, x.session, false);
            if (b != null) {
                out.addBroadcasts(b);
            }
        }
        if (x.session != null) {
            pushTo(x.session.account, x);
        }
        return out.build();
    }

    /**
     * Sends what changed to the account's subscribed sockets, except those of the client that
     * asked (its reply carries the broadcasts).
     */
    private void pushTo(AccountRecord account, Exchange x) {
        for (SocketSession s : new ArrayList<>(mSockets)) {
            if (!s.subscribed || s.session == null || s.session.account != account
                    || (x.session != null && s.session.client == x.session.client)) {
                continue;
            }
            Model.Broadcast b = broadcastFor(x, s.session, true);
            if (b != null) {
                s.send(Api.ServerEnvelope.newBuilder().addBroadcasts(b).build());
            }
        }
    }

    private Model.Broadcast broadcastFor(Exchange x, Session to, boolean withControls) {
        Model.Broadcast.Builder b = Model.Broadcast.newBuilder();
        if (x.accountChanged) {
            b.addAccount(Model.AccountBroadcast.newBuilder()
                    .setType(Model.BroadcastType.BroadcastTypeUpdate)
                    .setAccount(accountProto(to.account)));
        }
        for (LocationRecord l : x.created) {
            if (to.account.locations.contains(l)) {
                b.addLocations(Model.LocationBroadcast.newBuilder()
                        .setType(Model.BroadcastType.BroadcastTypeCreate)
                        .setLocation(mConfig.locationProto(l, to)));
            }
        }
        for (LocationRecord l : x.changed) {
            if (!x.created.contains(l) && to.account.locations.contains(l)) {
                b.addLocations(Model.LocationBroadcast.newBuilder()
                        .setType(Model.BroadcastType.BroadcastTypeUpdate)
                        .setLocation(mConfig.locationProto(l, to)));
            }
        }
        for (long id : x.deleted) {
            b.addLocations(Model.LocationBroadcast.newBuilder()
                    .setType(Model.BroadcastType.BroadcastTypeDelete)
                    .setLocation(Model.Location.newBuilder().setLocationId(id)));
        }
        if (withControls) {
            b.addAllControls(x.controls);
        }
        if (b.getAccountCount() + b.getLocationsCount() + b.getControlsCount() == 0) {
            return null;
        }
        return b.build();
    }

    /** A change to a location, its devices, rooms or rules: broadcast as a whole. */
    void changed(Exchange x, LocationRecord l) {
        l.configVersion++;
        x.changed.add(l);
    }

    private Api.Response request(Exchange x, Api.Request r) {
        Api.Response.Builder out = Api.Response.newBuilder().setId(r.getId());
        if (r.hasAccount() && isLogin(r.getAccount())) {
            return out.setAccount(login(x, r.getAccount())).build();
        }
        if (x.session == null) {
            return out.setError(fault(FAULT_INVALID_TOKEN, "invalid token")).build();
        }
        if (r.hasAccount()) {
            out.setAccount(account(x, r.getAccount()));
        } else if (r.hasConfig()) {
            Config.AccountConfigResponse.Builder config = Config.AccountConfigResponse.newBuilder();
            for (LocationRecord l : x.session.account.locations) {
                config.addLocation(mConfig.locationProto(l, x.session));
            }
            out.setConfig(Config.ConfigResponse.newBuilder().setAccount(config));
        } else if (r.hasLocation()) {
            out.setLocation(mConfig.location(x, r.getLocation()));
        } else if (r.hasRoom()) {
            out.setRoom(mConfig.room(x, r.getRoom()));
        } else if (r.hasRule()) {
            out.setRule(mConfig.rule(x, r.getRule()));
        } else if (r.hasDevice()) {
            out.setDevice(mConfig.device(x, r.getDevice()));
        } else if (r.hasSetup()) {
            out.setSetup(mSetup.setup(x, r.getSetup()));
        } else if (r.hasEvent()) {
            out.setEvent(mConfig.events(x, r.getEvent()));
        } else if (r.hasHardware()) {
            out.setHardware(mConfig.hardware(x, r.getHardware()));
        } else if (r.getControlCount() > 0) {
            mControls.addAll(r.getControlList());
            mConfig.control(x, r.getControlList(), out);
        } else if (r.getObservationsCount() > 0) {
            for (Observation.ObservationRequest o : r.getObservationsList()) {
                DeviceRecord d = mConfig.deviceById(x.session.account, o.getDeviceId());
                if (d != null) {
                    d.lastSeen = o.getTimestamp().getUnix();
                    CloudConfig.observed(d, o.getPayload().toByteArray());
                }
            }
        } else if (r.getControlReceivedCount() > 0) {
            for (Control.ControlReceivedRequest c : r.getControlReceivedList()) {
                mControlAcks.add(c.getRequestId());
            }
        } else {
            out.setError(fault(FAULT_BAD_REQUEST, "empty request"));
        }
        return out.build();
    }

    // MARK: Accounts

    private static boolean isLogin(Account.AccountRequest r) {
        return r.hasLogin() || r.hasFacebook() || r.hasGoogle() || r.hasSendLoginEmail();
    }

    private Account.AccountResponse login(Exchange x, Account.AccountRequest r) {
        Account.AccountResponse.Builder out = Account.AccountResponse.newBuilder();
        if (r.hasSendLoginEmail()) {
            Account.SendLoginEmailResponse.Builder send = Account.SendLoginEmailResponse.newBuilder();
            AccountRecord a = accountByEmail(r.getSendLoginEmail().getEmail());
            if (a == null) {
                send.setError(fault(FAULT_NOT_FOUND, "no account with that email"));
            } else {
                String code = randomHex(16);
                mLoginCodes.put(code, a);
                mLastLoginLink = LOGIN_LINK + code;
                System.out.println("Login link for " + a.email + ": " + mLastLoginLink);
            }
            return out.setSendLoginEmail(send).build();
        }
        if (r.hasFacebook()) {
            Account.FacebookLoginRequest f = r.getFacebook();
            Account.LoginResponse l = externalLogin(x, ACCOUNT_TYPE_FACEBOOK,
                    LoginManager.USER_ID.equals(f.getUserId()) && LoginManager.TOKEN.equals(f.getAccessToken()),
                    "facebook:" + f.getUserId(), f.getClient());
            Account.FacebookLoginResponse.Builder facebook = Account.FacebookLoginResponse.newBuilder();
            if (l.hasError()) {
                facebook.setError(l.getError());
            } else {
                facebook.setToken(l.getToken()).setAccount(l.getAccount());
            }
            return out.setFacebook(facebook).build();
        }
        if (r.hasGoogle()) {
            Account.GoogleLoginRequest g = r.getGoogle();
            Account.LoginResponse l = externalLogin(x, ACCOUNT_TYPE_GOOGLE,
                    GoogleSignIn.SERVER_AUTH_CODE.equals(g.getCode()), "google:" + g.getCode(), g.getClient());
            Account.GoogleLoginResponse.Builder google = Account.GoogleLoginResponse.newBuilder();
            if (l.hasError()) {
                google.setError(l.getError());
            } else {
                google.setToken(l.getToken()).setAccount(l.getAccount());
            }
            return out.setGoogle(google).build();
        }
        Account.LoginRequest l = r.getLogin();
        Account.LoginResponse.Builder login = Account.LoginResponse.newBuilder();
        if (!l.getToken().isEmpty()) {
            // The websocket's login with the saved token; the reply repeats the token.
            Session s = mSessions.get(l.getToken());
            if (s == null) {
                return out.setLogin(login.setError(fault(FAULT_INVALID_TOKEN, "invalid token"))).build();
            }
            if (l.hasClient()) {
                s.client = client(s.account, l.getClient());
            }
            x.session = s;
            if (x.socket != null) {
                x.socket.session = s;
            }
            return out.setLogin(login.setToken(s.token).setAccount(accountProto(s.account))).build();
        }
        AccountRecord a;
        if (!l.getOneTimeToken().isEmpty()) {
            a = mLoginCodes.remove(l.getOneTimeToken());
            if (a == null) {
                return out.setLogin(login.setError(fault(FAULT_INVALID_TOKEN, "invalid or used login code"))).build();
            }
        } else {
            a = accountByEmail(l.getEmail());
            if (a == null || a.password == null || !a.password.equals(l.getPassword())) {
                return out.setLogin(login.setError(fault(FAULT_CREDENTIALS, "wrong email or password"))).build();
            }
        }
        Session s = newSession(x, a, l.getClient());
        return out.setLogin(login.setToken(s.token).setAccount(accountProto(a))).build();
    }

    /** Facebook and Google: the account made by the first login with the stand-in's credentials. */
    private Account.LoginResponse externalLogin(Exchange x, int type, boolean accepted, String externalId,
                                                Model.Client client) {
        if (!accepted) {
            return Account.LoginResponse.newBuilder()
                    .setError(fault(FAULT_CREDENTIALS, "sign-in not accepted")).build();
        }
        AccountRecord a = null;
        for (AccountRecord candidate : mAccounts) {
            if (externalId.equals(candidate.externalId)) {
                a = candidate;
            }
        }
        if (a == null) {
            a = new AccountRecord(nextId(), type, externalId);
            a.email = "";
            a.firstName = type == ACCOUNT_TYPE_FACEBOOK ? "Facebook" : "Google";
            a.lastName = "User";
            mConfig.addLocation(a, "Home", "", "UTC");
            mAccounts.add(a);
        }
        Session s = newSession(x, a, client);
        return Account.LoginResponse.newBuilder().setToken(s.token).setAccount(accountProto(a)).build();
    }

    private Session newSession(Exchange x, AccountRecord a, Model.Client client) {
        Session s = new Session(randomHex(32), a);
        s.client = client(a, client);
        mSessions.put(s.token, s);
        x.session = s;
        if (x.socket != null) {
            x.socket.session = s;
        }
        return s;
    }

    /** The account's record of a client, by its identifier; new ones get an id and a local id. */
    private ClientRecord client(AccountRecord a, Model.Client proto) {
        ClientRecord c = a.clients.get(proto.getIdentifier());
        if (c == null) {
            c = new ClientRecord(nextId(), a.nextClientLocalId++);
            a.clients.put(proto.getIdentifier(), c);
        }
        c.proto = proto.toBuilder().setClientId(c.id).build();
        return c;
    }

    private Account.AccountResponse account(Exchange x, Account.AccountRequest r) {
        Account.AccountResponse.Builder out = Account.AccountResponse.newBuilder();
        AccountRecord a = x.session.account;
        if (r.hasUpdate()) {
            Model.Account u = r.getUpdate().getAccount();
            Account.UpdateAccountResponse.Builder update = Account.UpdateAccountResponse.newBuilder();
            AccountRecord other = accountByEmail(u.getEmail());
            if (!u.getEmail().isEmpty() && other != null && other != a) {
                update.addError(fault(FAULT_CONFLICT, "email already in use"));
            } else {
                if (!u.getEmail().isEmpty()) {
                    a.email = u.getEmail();
                }
                if (!u.getFirstName().isEmpty()) {
                    a.firstName = u.getFirstName();
                }
                if (!u.getLastName().isEmpty()) {
                    a.lastName = u.getLastName();
                }
                x.accountChanged = true;
            }
            out.setUpdate(update);
        } else if (r.hasSetPassword()) {
            Account.SetPasswordRequest p = r.getSetPassword();
            Account.SetPasswordResponse.Builder set = Account.SetPasswordResponse.newBuilder();
            if (a.password != null && !a.password.equals(p.getExistingPassword())) {
                set.setError(fault(FAULT_CREDENTIALS, "wrong password"));
            } else if (p.getPassword().isEmpty()) {
                set.setError(fault(FAULT_BAD_REQUEST, "empty password"));
            } else {
                a.password = p.getPassword();
                x.accountChanged = true;
            }
            out.setSetPassword(set);
        } else if (r.hasLogout()) {
            Account.LogoutResponse.Builder logout = Account.LogoutResponse.newBuilder();
            Session s = mSessions.remove(r.getLogout().getToken());
            if (s == null) {
                logout.setError(fault(FAULT_INVALID_TOKEN, "invalid token"));
            } else {
                for (SocketSession socket : mSockets) {
                    if (socket.session == s) {
                        socket.session = null;
                        socket.subscribed = false;
                    }
                }
            }
            out.setLogout(logout);
        } else if (r.hasUpdateClient()) {
            x.session.client = client(a, r.getUpdateClient().getClient());
            x.session.client.updates++;
        }
        return out.build();
    }

    private static Model.Account accountProto(AccountRecord a) {
        int credential = a.password != null ? CREDENTIAL_PASSWORD_SET
                : a.externalId != null ? CREDENTIAL_PASSWORD_EXTERNAL : CREDENTIAL_PASSWORD_UNSET;
        return Model.Account.newBuilder()
                .setAccountId(a.id)
                .setEmail(a.email)
                .setFirstName(a.firstName)
                .setLastName(a.lastName)
                .setAccountTypeValue(a.type)
                .setCredentialStatusValue(credential)
                .build();
    }

    private AccountRecord accountByEmail(String email) {
        for (AccountRecord a : mAccounts) {
            if (!email.isEmpty() && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    // MARK: Helpers

    static Common.Fault fault(int code, String message) {
        return Common.Fault.newBuilder().setCode(code).setMessage(message).build();
    }

    static Model.Key key(Model.Key.Kind kind, byte[] value) {
        return Model.Key.newBuilder()
                .setKind(kind)
                .setValue(ByteString.copyFrom(value))
                .build();
    }

    long nextId() {
        return mNextId++;
    }

    byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : randomBytes(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
