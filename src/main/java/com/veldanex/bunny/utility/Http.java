/*
 * Fetches a URL with GET and hands the outcome to a listener, either as the whole body in bytes
 * with optional progress reports or parsed as one JSON object. Both download methods build an
 * OkHttp callback and pass it to get, which parses the URL and enqueues the request on one lazily
 * created client shared by every download. Each callback turns OkHttp's failure or response into a
 * single listener call, and the body is closed before success is reported.
 */
package com.veldanex.bunny.utility;

import com.veldanex.bunny.BunnyException;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.michaelflisar.lumberjack.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous GET downloads. Each download calls its listener exactly once, with onSuccess or
 * onFailure, on OkHttp's thread (a URL that cannot be parsed fails on the calling thread). A
 * network error, a non-2xx status or an unreadable body is error 1001.
 */
public class Http {

    /**
     * onSuccess gets the entire body, buffered in memory.
     */
    public interface BinaryListener {
        void onSuccess(byte[] response);
        void onFailure(BunnyException exception);
    }

    public interface JSONListener {
        void onSuccess(JSONObject object);
        void onFailure(BunnyException exception);
    }

    /**
     * Called as the body arrives, then once more with done set before the listener hears of
     * success. length is the Content-Length, or -1 when the server does not give one.
     */
    public interface ProgressListener {
        /**
         * bytesRead is the running total, not the chunk size: a 20000-byte body read in chunks of
         * at most 8192 bytes might report 8192, 16384 and 20000 with done false, then 20000 with
         * done true; an empty body reports only 0 with done true.
         */
        void update(long bytesRead, long length, boolean done);
    }

    /**
     * Shared by every download; built on first use and not replaced afterwards.
     */
    private static volatile OkHttpClient mClient;

    /**
     * Double-checked locking; it depends on mClient being volatile.
     */
    private static OkHttpClient getClient() {
        if (mClient == null) {
            synchronized (Http.class) {
                if (mClient == null) {
                    mClient = OkHttpClientProvider.createClient();
                }
            }
        }
        return mClient;
    }

    public static void downloadBinary(final String url, final BinaryListener listener, final ProgressListener progressListener) {
        get(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(e, "Download failed: %s", url);
                listener.onFailure(new BunnyException(e, 1001, "failed downloading %s", url));
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] bytes;
                // The try-with-resources closes the body on each way out, including the early
                // return for a bad status, so the connection is released.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onFailure(new BunnyException(1001, "failed downloading %s: HTTP %d", url, response.code()));
                        return;
                    }
                    long length = body.contentLength();
                    InputStream in = body.byteStream();
                    // A known positive length that fits in an int presizes the buffer, so a length
                    // of 20000 starts it at 20000 bytes; -1, 0 or a length above Integer.MAX_VALUE
                    // starts it at 8192 and it grows as data comes.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length <= Integer.MAX_VALUE ? (int) length : 8192);
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        read += count;
                        if (progressListener != null) {
                            progressListener.update(read, length, false);
                        }
                    }
                    // The done call follows the last read and comes before onSuccess, so progress
                    // is complete by the time the listener hears of success.
                    if (progressListener != null) {
                        progressListener.update(read, length, true);
                    }
                    bytes = out.toByteArray();
                } catch (IOException e) {
                    L.e(e, "Download failed: %s", url);
                    listener.onFailure(new BunnyException(e, 1001, "failed downloading %s", url));
                    return;
                }
                // Reached only when the whole body was read; by then the body is closed.
                listener.onSuccess(bytes);
            }
        });
    }

    public static void downloadJSON(final String url, final JSONListener listener) {
        get(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(e, "Download failed: %s", url);
                listener.onFailure(new BunnyException(e, 1001, "failed downloading %s", url));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onFailure(new BunnyException(1001, "failed downloading %s: HTTP %d", url, response.code()));
                        return;
                    }
                    // string() reads the whole body, decoding it with the charset from
                    // Content-Type or UTF-8; a top-level array or any text that is not an object
                    // fails in JSONObject and goes to the JSONException branch.
                    object = new JSONObject(body.string());
                } catch (IOException e) {
                    L.e(e, "Download failed: %s", url);
                    listener.onFailure(new BunnyException(e, 1001, "failed downloading %s", url));
                    return;
                } catch (JSONException e) {
                    L.e(e, "Invalid JSON: %s", url);
                    listener.onFailure(new BunnyException(e, 1001, "failed parsing %s", url));
                    return;
                }
                listener.onSuccess(object);
            }
        });
    }

    /**
     * A URL that OkHttp cannot parse fails at once, on the calling thread, through the same
     * callback.
     */
    private static void get(String url, okhttp3.Callback callback) {
        // HttpUrl.parse gives null for text that is not an http or https URL, and a null url skips
        // parsing; both end in the failure below.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            // The Call is null here; neither callback built in this class reads it.
            callback.onFailure(null, new IOException("invalid URL: " + url));
            return;
        }
        Request request = new Request.Builder().url(httpUrl).get().build();
        getClient().newCall(request).enqueue(callback);
    }
}
