/*
 * Builds OkHttp 3 clients with tracing interceptors added and, where the library version allows,
 * an Ok3EventFactory that wraps the client's own event-listener factory. init starts from a fresh
 * builder and builderInit from the caller's builder, and both go through configureClient. If setup
 * throws, both log the error and fall back: init returns a default client, and builderInit builds
 * the caller's builder as it then stands. configureClient relies on isEventListenerSupported,
 * which reads the library version by reflection from up to three places in turn and compares its
 * first two numbers. The remaining static methods pass calls through to OkUrlFactory.open and the
 * builder's sslSocketFactory setter.
 */
package com.ixreza.agent.android.instrumentation;

import android.os.Build;

import com.squareup.okhttp.OkUrlFactory;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.logging.LogManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/**
 * Holds only static helpers; the public constructor does nothing.
 */
public class OkHttp3Instrumentation {

    public OkHttp3Instrumentation(){

    }

    /**
     * The builder comes from a throwaway default client, so the result never shares settings with
     * a caller's client.
     */
    public static OkHttpClient init() {
        try {
            return configureClient(new OkHttpClient().newBuilder());
        }catch (Throwable throwable){
            LogManager.getLogger().logError(" OkHttpClient init:",throwable);
        }
        return new OkHttpClient();
    }

    /**
     * A temporary client is built from the builder only to read its current eventListenerFactory,
     * which is then handed to the wrapping factory through setFactory.
     */
    private static OkHttpClient configureClient(OkHttpClient.Builder builder){
        Ok3Interceptor interceptor = new Ok3Interceptor();
        try {
            if (isEventListenerSupported()) {
                Ok3EventFactory factory = new Ok3EventFactory();
                OkHttpClient client = builder.build();
                EventListener.Factory baseFactory = client.eventListenerFactory();
                factory.setFactory(baseFactory);
                // The wrapping factory is installed only when the Android release string is
                // exactly "11" or "12". On any other release, or with an unsupported library, the
                // builder gets only the two interceptors.
                if("11".equals(Build.VERSION.RELEASE) || "12".equals(Build.VERSION.RELEASE)){
                    builder.eventListenerFactory(factory);
                }  
            }else{
                LogManager.getLogger().logWarn("Current okhttp3 version not support EventListener!");
            }
        }catch (Throwable throwable){
            // A reflection or build failure in the listener step is logged, and setup still goes
            // on to add the interceptors.
            LogManager.getLogger().logError("Current okhttp3 version not support EventListener!", throwable);
        }
        // The application interceptor is added before the network interceptor, and each call
        // appends a new pair to the builder.
        return builder.addInterceptor(interceptor).addNetworkInterceptor(new Ok3NetworkInterceptor()).build();
    }

    /**
     * Tries three version sources in order, and each one runs only while versionStr is still
     * empty: the Version.userAgent() method, the Version.userAgent field, then OkHttp.VERSION. For
     * a user agent the part after the first '/' is kept, so "okhttp/3.12.1" gives "3.12.1". Every
     * failure is logged and then moves on to the next source.
     */
    private static boolean isEventListenerSupported() {
        String versionStr = "";
        boolean support = false;
        if (StringUtils.isEmpty(versionStr)){
            try {
                Class<?> versionClass = Class.forName("okhttp3.internal.Version");
                Method getName = versionClass.getDeclaredMethod("userAgent");
                getName.setAccessible(true);
                String userAgent = (String) getName.invoke(null);
                if (!StringUtils.isEmpty(userAgent)){
                    LogManager.getLogger().logInfo("Current okhttp3 version is method: %s" + userAgent);
                    String[] versionSplit = userAgent.split("/");
                    if (versionSplit.length >= 2) {
                        versionStr = versionSplit[1];
                    }
                }
            }catch (Throwable throwable){
                LogManager.getLogger().logWarn("Okhttp3 version parse Version.userAgent():error %s!" + throwable.getMessage ());
            }
        }

        if (StringUtils.isEmpty(versionStr)) {
            try {
                Class<?> versionClass = Class.forName("okhttp3.internal.Version");
                Field field = versionClass.getDeclaredField("userAgent");
                field.setAccessible(true);
                String userAgent = (String) field.get(null);
                if (!StringUtils.isEmpty(userAgent)) {
                    LogManager.getLogger().logInfo("Current okhttp3 version is field: %s" + userAgent);
                    String[] versionSplit = userAgent.split("/");
                    if (versionSplit.length >= 2) {
                        versionStr = versionSplit[1];
                    }
                }
            } catch (Throwable throwable) {
                LogManager.getLogger().logWarn("Okhttp3 version parse Version.userAgent:error %s!" + throwable.getMessage());
            }
        }

        if (StringUtils.isEmpty(versionStr)) {
            try {
                Class<?> versionClass = Class.forName("okhttp3.OkHttp");
                Field field = versionClass.getDeclaredField("VERSION");
                field.setAccessible(true);
                versionStr = (String) field.get(null);
                LogManager.getLogger().logInfo("Current okhttp3 version is VERSION: %s" + versionStr);
            }catch (Throwable throwable){
                LogManager.getLogger().logWarn("Okhttp3 version parse  okhttp3.OkHttp.VERSION:error %s!" + throwable.getMessage ());
            }
        }
        try {
            // Traced examples: "3.12.1" gives 3 and 12, which passes because 3 >= 3 and 12 >= 11;
            // "3.10.0" fails; "4.0.0" passes on the first number alone. A string with fewer than
            // two parts returns false, and a non-numeric part or a null string ends in the catch
            // with support still false.
            String[] versionSplit = versionStr.split("\\.");
            if (versionSplit.length < 2){
                return false;
            }
            int first = Integer.parseInt(versionSplit[0]);
            int second = Integer.parseInt(versionSplit[1]);
            if (first >= 4 || (first >= 3 && second >= 11)){
                support = true;
                LogManager.getLogger().logInfo("Current okhttp3 version support eventListener,versionStr %s ,first: %s ,second: %s " + versionStr);
            }
        }catch (Throwable throwable){
            LogManager.getLogger().logInfo("Current okhttp3 version not support EventListener supportVersion ,versionStr %s parse:error %s!" + versionStr);
        }
        return support;
    }



    /**
     * The finally block runs whether configuration returned or threw. On success the client has
     * already been built, so removing nulls only affects later builds from this builder. On
     * failure the cleanup runs before the fallback build below.
     */
    public static OkHttpClient builderInit(OkHttpClient.Builder builder) {
        try {
            return configureClient(builder);
        }catch (Throwable throwable){
            LogManager.getLogger().logError("OkHttpClient open:",throwable);
        }finally {
            removeNullInterceptors(builder);
        }
        return builder.build();
    }

    /**
     * List.remove(null) drops only the first null entry in each list. The two lists are cleaned in
     * separate try blocks so a failure on one does not skip the other.
     */
    private static synchronized void removeNullInterceptors(OkHttpClient.Builder builder) {
        try {
            if (builder!=null && builder.networkInterceptors() != null)
                builder.networkInterceptors().remove(null);
        }catch (Throwable throwable){

        }
        try {
            if (builder!=null  && builder.interceptors() != null)
                builder.interceptors().remove(null);
        }catch (Throwable throwable){

        }
    }

    /**
     * The connection is returned whether or not it is null. If the first open throws, the error is
     * logged and open is tried once more, and a second failure propagates to the caller.
     */
    public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL url){
        try{
            HttpURLConnection conn = okUrlFactory.open(url);
            if(conn == null){
                return null;
            }else{
                return conn;
            }
        }catch(Throwable throwable){
            LogManager.getLogger().logError("OkHttpClient open:",throwable);
            return okUrlFactory.open(url);
        }
    }

    /**
     * The SSL factory argument is not applied here, and the builder is returned as given.
     */
    public static OkHttpClient.Builder sslSocketFactory(OkHttpClient.Builder okhttpBuilder, SSLSocketFactory sslSocketFactory){
        return okhttpBuilder;
    }

    /**
     * Forwards both arguments to the builder's two-argument setter and returns the builder that
     * setter returns.
     */
    public static OkHttpClient.Builder sslSocketFactory(OkHttpClient.Builder okhttpBuilder, SSLSocketFactory sslSocketFactory, X509TrustManager manager){
        okhttpBuilder = okhttpBuilder.sslSocketFactory(sslSocketFactory, manager);
        return okhttpBuilder;
    }

}
