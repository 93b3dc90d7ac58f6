// Stand-in for okhttputils (com.zhy:okhttputils, not served): the members the tracking SDK calls,
// handing the request to OkHttp 3 and the result to the callback on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static OkHttpClient client = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static class PostStringBuilder {
        private String url;
        private String content;
        private MediaType mediaType;

        public PostStringBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * This returns the builder itself, whereas okhttputils' build returns a RequestCall, which
         * is the object that carries execute.
         */
        public PostStringBuilder build() {
            return this;
        }

        /** Any 2xx reply goes to onResponse with its body; a failure or another status goes to onError. */
        public void execute(final StringCallback callback) {
            // With no mediaType set, OkHttp sends this body with no Content-Type header;
            // okhttputils falls back to text/plain with UTF-8.
            Request request = new Request.Builder().url(url).post(RequestBody.create(mediaType, content)).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    MAIN.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException {
                    final int code = response.code();
                    final String body = response.body().string();
                    MAIN.post(() -> {
                        if (code >= 200 && code < 300) {
                            callback.onResponse(body, 0);
                        } else {
                            callback.onError(call, new IOException("request failed, response code: " + code), 0);
                        }
                    });
                }
            });
        }
    }
}
