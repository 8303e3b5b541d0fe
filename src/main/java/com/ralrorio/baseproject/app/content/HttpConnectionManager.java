/*
 * Hands the caller the name of a cache file holding a URL's body, not the bytes themselves. The
 * name is md5 of the URL plus ".fil", so one URL always maps to one CacheManager file. With
 * useCache and an existing file, the listener fires at once on the calling thread. Otherwise
 * OkHttp downloads asynchronously, and its callback, on an OkHttp worker thread, stores the body
 * and reports the result.
 */
package com.ralrorio.baseproject.app.content;

import com.ralrorio.baseproject.util.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL into the CacheManager, under md5(url)+".fil".
 */
public class HttpConnectionManager {
    public interface ConnectionListener {
        void onDownloaded(String cachedFileName);

        void onDownloadError();
    }

    private static OkHttpClient client;

    public static void load(final String url, boolean useCache, final ConnectionListener listener) {
        final String cachedFileName = Util.md5(url) + ".fil";
        if (useCache && CacheManager.fileExists(cachedFileName)) {
            listener.onDownloaded(cachedFileName);
            return;
        }
        if (client == null) {
            client = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Both an unsuccessful HTTP status and a false result from CacheManager.add end in
                // onDownloadError, and the body is stored only when the status is successful.
                if (response.isSuccessful() && CacheManager.add(response.body().byteStream(), cachedFileName)) {
                    listener.onDownloaded(cachedFileName);
                } else {
                    listener.onDownloadError();
                }
                response.close();
            }
        });
    }
}
