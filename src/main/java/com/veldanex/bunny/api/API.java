/*
 * Sends one protobuf request per HTTP POST to the server and hands the matching response back
 * through a three-method callback. request stamps the request with a fresh id from a shared
 * counter, wraps it in a client envelope and enqueues it on the single OkHttp client. The
 * asynchronous handler decodes the server envelope, applies any broadcasts it carries to the
 * account and config managers, then picks the response whose id matches. The instance is a lazily
 * created singleton, while the id counter and media type are static and shared by every request.
 */
package com.veldanex.bunny.api;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.config.ConfigManager;
import com.veldanex.bunny.model.Model;
import com.veldanex.protocol.Api;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class API {

    public static final int FAULT_CODE_UNKNOWN = 0;
    public static final int FAULT_CODE_TOKEN_INVALID = 4001;
    public static final int FAULT_CODE_TOKEN_EXPIRED = 4002;
    public static final int FAULT_CODE_INVALID_CLIENT = 4003;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FaultCode {
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile API mAPI;
    /**
     * Incremented before use, so the first request gets id 2 and the next gets 3; this id is how a
     * response is matched back to its request.
     */
    private static AtomicInteger mRequestCounter = new AtomicInteger(1);
    private static MediaType mMediaType = MediaType.parse("application/x-protobuf");

    /**
     * One client serves all calls; it is built in the constructor through React Native's
     * OkHttpClientProvider.
     */
    private OkHttpClient mClient;

    /**
     * Each branch of the response handling ends in one of these methods and then returns; they are
     * invoked from OkHttp's callback thread, not the caller's.
     */
    public interface Callback {

        void onSuccess(Api.Response response);

        void onFailure(BunnyException error);

        void onCancellation();

    }

    public static API getInstance() {
        if (mAPI == null) {
            synchronized (API.class) {
                if (mAPI == null) {
                    mAPI = new API();
                }
            }
        }
        return mAPI;
    }

    API() {
        mClient = OkHttpClientProvider.createClient();
    }

    public void request(@Nullable Model.LocalToken token, final Api.Request.Builder requestBuilder, final Callback callback) {
        // format and send a request
        final int requestId = mRequestCounter.addAndGet(1);
        // The id set here is the one later compared against each server response's id; the builder
        // passed in is changed by this call.
        requestBuilder.setId(requestId);
        L.d("sending API request: %s",  requestBuilder.toString());
        final Api.ClientEnvelope clientEnvelope = Api.ClientEnvelope
                .newBuilder()
                .addRequests(requestBuilder.build())
                .build();

        RequestBody body = new RequestBody() {
            @Override
            @Nullable
            public MediaType contentType() {
                return mMediaType;
            }
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The envelope is serialized on each write, so the body can be written again if
                // OkHttp replays the request.
                byte[] envelope = clientEnvelope.toByteArray();
                sink.write(envelope);
            }
        };

        Request.Builder httpRequestBuilder = new Request.Builder();
        // no-store keeps both the request and the response out of any HTTP cache.
        httpRequestBuilder.cacheControl(new CacheControl.Builder().noStore().build());
        // The host comes from the bunny.server system property with a fixed default;
        // AppBridge.apiHost builds the same URL and must stay in step.
        httpRequestBuilder.url(System.getProperty("bunny.server", "https://api.example") + "/api/");
        httpRequestBuilder.post(body);
        // With no token, or a token whose value is null, the request goes out without an
        // Authorization header.
        if (token != null) {
            String key = token.getValue();
            if (key != null) {
                httpRequestBuilder.header("Authorization", "Bearer " + key);
            }
        }
        Request request = httpRequestBuilder.build();
        mClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(e, "API failure: %s", clientEnvelope.toString());
                // A cancelled call reports onCancellation rather than onFailure; every other I/O
                // failure becomes code 1001 with the exception's message.
                if (call.isCanceled()) {
                    callback.onCancellation();
                    return;
                }
                callback.onFailure(new BunnyException(e, 1001, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // bytes() reads and closes the body before the status check, so error responses
                // are also consumed. A connection dropped while it is read fails the request.
                byte[] bytes;
                try {
                    bytes = response.body().bytes();
                } catch (IOException e) {
                    callback.onFailure(new BunnyException(e, 1001, e.getMessage()));
                    return;
                }
                // A non-2xx status fails with code 1001 without parsing the body that was read.
                if (!response.isSuccessful()) {
                    callback.onFailure(new BunnyException(1001, "invalid server response"));
                    return;
                }

                Api.ServerEnvelope serverEnvelope = null;
                try {
                    serverEnvelope = Api.ServerEnvelope.parseFrom(bytes);
                } catch (IOException e) {
                    L.e(e, "error parsing response");
                    callback.onFailure(new BunnyException(e, 1001, "failed parsing API response"));
                    return;
                }
                L.d("API response: %s", serverEnvelope.toString());
                // An envelope-level error fails the whole request, and the broadcasts in that
                // envelope are not applied.
                if (serverEnvelope.hasError()) {
                    callback.onFailure(new BunnyException(serverEnvelope.getError()));
                    return;
                }

                // Broadcasts are applied before the response lookup, so they take effect even when
                // the matching response turns out to be missing.
                API.this.readBroadcasts(serverEnvelope);

                Api.Response responseEnvelope = null;
                // Only the first response whose id equals requestId is used; any others in the
                // envelope are ignored.
                for (Api.Response resp : serverEnvelope.getResponsesList()) {
                    if (resp.getId() == requestId) {
                        responseEnvelope = resp;
                        break;
                    }
                }
                if (responseEnvelope == null) {
                    callback.onFailure(new BunnyException(1001, "missing response"));
                    return;
                }
                callback.onSuccess(responseEnvelope);
            }
        });
    }

    /**
     * Applies each broadcast's account, location, device, sensor and reachability lists in that
     * order, then its device status list; it runs on the OkHttp thread when called from request's
     * response handler.
     */
    public void readBroadcasts(Api.ServerEnvelope envelope) {
        // process broadcasts
        for (com.veldanex.protocol.Model.Broadcast broadcast : envelope.getBroadcastsList()) {

            for (com.veldanex.protocol.Model.AccountBroadcast accountBroadcast : broadcast.getAccountList()) {
                // Only the create and update types are acted on; any other account broadcast type
                // is skipped.
                switch (accountBroadcast.getType()) {
                    case BroadcastTypeCreate:
                    case BroadcastTypeUpdate:
                        AccountManager.getInstance().readAccountUpdate(accountBroadcast.getAccount());
                        break;
                }
            }

            for (com.veldanex.protocol.Model.LocationBroadcast locationBroadcast : broadcast.getLocationsList()) {
                switch (locationBroadcast.getType()) {
                    case BroadcastTypeCreate:
                    case BroadcastTypeUpdate:
                        ConfigManager.getInstance().processLocationConfig(locationBroadcast.getLocation());
                        break;
                    case BroadcastTypeDelete:
                        ConfigManager.getInstance().processLocationDelete(locationBroadcast.getLocation());
                        break;
                }
            }

            for (com.veldanex.protocol.Model.DeviceBroadcast deviceBroadcast : broadcast.getDevicesList()) {
                // Device and sensor broadcasts are acted on only for partial updates.
                switch (deviceBroadcast.getType()) {
                    case BroadcastTypePartialUpdate:
                        ConfigManager.getInstance().processDevicePartialUpdate(deviceBroadcast.getDevice());
                        break;
                }
            }

            for (com.veldanex.protocol.Model.SensorBroadcast sensorBroadcast : broadcast.getSensorsList()) {
                switch (sensorBroadcast.getType()) {
                    case BroadcastTypePartialUpdate:
                        ConfigManager.getInstance().processSensorUpdate(sensorBroadcast);
                        break;
                }
            }

            for (com.veldanex.protocol.Model.ReachabilityBroadcast reachabilityBroadcast : broadcast.getReachabilityList()) {
                // Reachability entries are passed on whatever their type.
                ConfigManager.getInstance().processDevicePresence(reachabilityBroadcast);
            }

            // Called once per broadcast with the full list, even when that list is empty.
            ConfigManager.getInstance().processDeviceStatuses(broadcast.getDeviceStatusList());
        }
    }

}
