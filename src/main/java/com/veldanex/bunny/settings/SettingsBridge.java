/*
 * Exposes a React Native module named Settings that publishes the environment codes, lists log
 * files and uploads them. Both log methods read the top-level files of the logs folder under the
 * app's external files directory and ignore subfolders. uploadLogs runs on its own thread and zips
 * the files into a temp file in the cache directory. It posts the archive as a multipart form to
 * the log server, adding the account's bearer token when one exists, and settles the promise from
 * the OkHttp callback.
 */
package com.veldanex.bunny.settings;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.model.Model;
import com.veldanex.bunny.utility.EventBridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.michaelflisar.lumberjack.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SettingsBridge extends EventBridge {
    @Override
    public String getName() {
        return "Settings";
    }

    public SettingsBridge(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Keys are the names JavaScript sees, and the values are the Environment codes 0, 1 and 2.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("environmentUnknown", Environment.UNKNOWN);
        constants.put("environmentProduction", Environment.PRODUCTION);
        constants.put("environmentDevelopment", Environment.DEVELOPMENT);
        return constants;
    }

    /**
     * Resolves with one map per file giving its absolute path, name and last-modified time in
     * milliseconds; putDouble carries the long value because the bridge passes numbers as doubles.
     */
    @ReactMethod
    public void getLogs(final Promise promise) {
        File logsFolder = new File(getReactApplicationContext().getExternalFilesDir(null),"logs");
        File[] logFiles = logsFolder.listFiles();
        // A missing folder holds no logs.
        if (logFiles == null) {
            logFiles = new File[0];
        }

        WritableArray files = new WritableNativeArray();
        for (File log:logFiles) {
            if (log.isDirectory()) {
                continue;
            }

            WritableMap entryMap = new WritableNativeMap();
            entryMap.putString("path", log.getAbsolutePath());
            entryMap.putString("name", log.getName());
            entryMap.putDouble("createDate", log.lastModified());
            files.pushMap(entryMap);
        }

        promise.resolve(files);
    }

    @ReactMethod
    public void uploadLogs(final Promise promise) {
        // The zip and file reads run on a new thread, not the calling bridge thread, and the
        // promise is settled from that thread or from the network callback.
        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                File logsFolder = new File(getReactApplicationContext().getExternalFilesDir(null),"logs");
                File[] logFiles = logsFolder.listFiles();
                // A missing folder holds no logs, so an empty archive is uploaded.
                if (logFiles == null) {
                    logFiles = new File[0];
                }

                File cacheDir = getReactApplicationContext().getCacheDir();
                try {
                    // createTempFile adds a random part between the prefix and the suffix "zip",
                    // so each upload writes its own archive.
                    File out = File.createTempFile("logs","zip",cacheDir);

                    FileOutputStream dest = new FileOutputStream(out);
                    ZipOutputStream data_out = new ZipOutputStream(new BufferedOutputStream(dest));
                    int BUFFER = 2048;
                    byte data[] = new byte[BUFFER];

                    for (File log:logFiles) {
                        if (log.isDirectory()) {
                            continue;
                        }
                        String temp = log.getAbsolutePath();
                        FileInputStream fi = new FileInputStream(log.getAbsolutePath());
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                        // The entry name is the text after the last slash, which is the bare file
                        // name, so /…/logs/app.log becomes app.log and the archive stays flat.
                        ZipEntry entry = new ZipEntry((temp.substring(temp.lastIndexOf("/")+1)));
                        data_out.putNextEntry(entry);
                        int count;

                        // Copies in chunks of up to 2048 bytes; read returns -1 at end of file.
                        while((count = origin.read(data, 0, BUFFER))
                                != -1) {
                            data_out.write(data, 0, count);
                        }

                        origin.close();
                    }

                    // finish writes the zip's central directory, and the archive must be complete
                    // and closed before OkHttp reads the file.
                    data_out.finish();
                    data_out.close();


                    // A new client is built through React Native's OkHttpClientProvider for each
                    // upload.
                    final OkHttpClient client = OkHttpClientProvider.createClient();
                    // RequestBody.create with a File reads the file when the request is written,
                    // so the temp file must still exist while the upload runs; it is deleted once
                    // the upload ends.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("image", "your file name.png",
                                    RequestBody.create(MediaType.get("application/zip"), out))
                            .build();


                    // The server base comes from the bunny.server system property, or from a
                    // built-in host when the property is unset, with /api/logs/ appended.
                    Request.Builder requestBuilder = new Request.Builder()
                            .url(System.getProperty("bunny.server", "https://www.logs-service.example") + "/api/logs/")
                            .post(requestBody);
                    // With no account or no token value, the request goes out without an
                    // Authorization header.
                    Model.LocalToken lcToken = AccountManager.getInstance().getAccount();

                    if (lcToken != null) {
                        String oAuthToken = lcToken.getValue();
                        if (oAuthToken != null) {
                            String authHeader = "Bearer " + oAuthToken;
                            requestBuilder.header("Authorization", authHeader);
                        }
                    }


                    // enqueue returns at once, so the worker thread ends here and the promise is
                    // settled in one of the callbacks below.
                    client.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            L.e(e, "Log upload failure");
                            out.delete();
                            if (call.isCanceled()) {
                                promise.reject(e);
                                return;
                            }

                            promise.reject(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            out.delete();
                            // bytes() reads and closes the body, which frees the connection before
                            // the status is checked. A connection dropped while it is read rejects.
                            try {
                                response.body().bytes();
                            } catch (IOException e) {
                                promise.reject(e);
                                return;
                            }

                            // Any non-2xx status rejects with BunnyException code 1001, even when
                            // the body was read without error.
                            if (!response.isSuccessful()) {
                                promise.reject(new BunnyException(1001, "invalid server response"));
                                return;
                            }
                            promise.resolve(null);
                        }
                    });



                } catch (IOException e) {
                    // Failures while creating, writing or zipping files reject the promise before
                    // any request is made.
                    e.printStackTrace();
                    promise.reject(e);
                }
            }
        };
        new Thread(uploadRunnable).start();
    }

}
