package com.calvitia.positioning.core.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The SDK's one OkHttp client, with an HTTP cache in the app's cache dir once initialized. */
public class WebApiClient {

    private static final long CACHE_SIZE_BYTES = 10L * 1024 * 1024;

    private static WebApiClient instance;

    private final OkHttpClient okHttpClient;
    private final Cache cache;

    private WebApiClient(Cache cache) {
        this.cache = cache;
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (cache != null) {
            // A client kept past closeCache (PostUserPosition's, across an SDK restart) sends its
            // calls through the current client.
            builder.cache(cache).addInterceptor(chain -> cache.isClosed()
                    ? getInstance().okHttpClient.newCall(chain.request()).execute()
                    : chain.proceed(chain.request()));
        }
        this.okHttpClient = builder.build();
    }

    /**
     * Replaces the client with one that caches under "<cacheDir>/http".
     */
    public static synchronized void initialize(Context context) {
        instance = new WebApiClient(new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE_BYTES));
    }

    /**
     * Before initialize, this makes a client without a cache.
     */
    public static synchronized WebApiClient getInstance() {
        if (instance == null) {
            instance = new WebApiClient(null);
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * The next getInstance makes a fresh client (without a cache until initialize runs again); this
     * one's calls go through it from then on.
     */
    public void closeCache() {
        if (cache == null) return;

        synchronized (WebApiClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
        try {
            cache.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Blocking POST of an already GZIP-compressed body. The response body is returned as msg, or
     * the status message when the body is empty.
     */
    public ByteResponse postCompressedBytes(String url, byte[] gzipped) throws IOException {
        final Request request = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .post(RequestBody.create(gzipped, MediaTypes.OCTET_STREAM))
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            final ResponseBody body = response.body();
            final String text = body != null ? body.string() : "";
            return new ByteResponse(response.code(), text.isEmpty() ? response.message() : text);
        }
    }

    public static class ByteResponse {
        public int httpCode;
        public String msg;

        public ByteResponse(int httpCode, String msg) {
            this.httpCode = httpCode;
            this.msg = msg;
        }
    }

    public static class MediaTypes {
        public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    }
}
