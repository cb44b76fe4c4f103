// Stand-in for React Native's OkHttpClientProvider: the HTTP client the app's requests use, a
// plain OkHttp client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    public static OkHttpClient createClient() {
        return new OkHttpClient();
    }
}
