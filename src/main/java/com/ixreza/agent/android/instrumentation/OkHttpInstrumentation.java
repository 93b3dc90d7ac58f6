/*
 * Wraps URL-opening and call-creation entry points of OkHttp 2, OkHttp 3 and Retrofit 2. Each
 * wrapper first records the target URL through TraceSettings.recordUrl under a fixed label, then
 * makes the original call and returns its result. Only execute guards the recording step against
 * failure.
 */
package com.ixreza.agent.android.instrumentation;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.ixreza.logging.LogManager;
import com.ixreza.trace.TraceSettings;

import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Callback;
import retrofit2.Response;

public class OkHttpInstrumentation {

    public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL url){
        TraceSettings.recordUrl(null,"okhttp-urlconnection/open",url);
        return okUrlFactory.open(url);
    }


    /**
     * The URL is recorded before newCall runs, so it is recorded even if newCall then throws.
     */
    public static Call newCall(OkHttpClient okHttpClient, Request request){
        TraceSettings.recordUrl(null,"okhttp/newCall",request.url());
        return okHttpClient.newCall(request);
    }

    /**
     * The okhttp3 HttpUrl is turned into a java.net.URL before recording.
     */
    public static okhttp3.Call newCall3(okhttp3.OkHttpClient okHttpClient, okhttp3.Request request){
        TraceSettings.recordUrl(null,"okhttp3/newCall",request.url().url());
        return okHttpClient.newCall(request);
    }

    /**
     * The callback is passed on untouched, so recording covers only the moment of enqueueing.
     */
    public static <T> void enqueue(retrofit2.Call<T> call, Callback<T> callback){
        TraceSettings.recordUrl(null,"retrofit2/enqueue",call.request().url().url());
         call.enqueue(callback);
    }

    /**
     * thrown starts true and is cleared only after recording succeeds, which lets the catch tell
     * the two kinds of failure apart.
     */
    public static  <T> Response<T> execute(retrofit2.Call<T> call) throws Exception {
       boolean thrown = true;
        try {
            TraceSettings.recordUrl(null,"retrofit2/execute",call.request().url().url());
            thrown = false;
           return call.execute();
        }catch (Exception throwable){
            LogManager.getLogger().logError("retrofit2.Call.execute() error",throwable);
            // a failure of execute() itself is rethrown; a failure while recording retries the call
            if(!thrown){
                throw throwable;
            }else{
                return call.execute();
            }
        }
    }



}
