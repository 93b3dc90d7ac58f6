/*
 * Starts the SDK's singletons and reaches the optional view-crawler and point modules only through
 * reflection, looking them up by class name at run time. Classes and methods are cached in two
 * static maps, one keyed by class name and one by class plus method name. Both optional paths are
 * gated by isViewCrawlerEnabled and isPointEnabled, which return false here. As a result, init
 * only touches the singletons, and trackPoint and loadPointModule do nothing.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectionBridge {
    /**
     * Stores whatever ReflectUtil.loadClass returns, null included. Because containsKey is then
     * true, a class that failed to load is not looked up again.
     */
    private static final HashMap<String, Class> classCache = new HashMap<String, Class>();
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>();

    public ReflectionBridge() {
    }

    private static Class<?> loadClass(String klassName){
        if(!classCache.containsKey(klassName)){
            classCache.put(klassName, ReflectUtil.loadClass(klassName));
        }
        return classCache.get(klassName);
    }

    private static Method loadMethod(String klassName, String methodName, Class<?> ... parameterTypes){
        // The key omits parameter types, so overloads of one method name share a single entry and
        // the first lookup's signature is the one kept.
        String key = klassName + "_"+ methodName;
        if(!methodCache.containsKey(key)){
            Class klass = loadClass(klassName);
            if(klass != null){
                methodCache.put(key, ReflectUtil.loadMethod(klass, methodName, parameterTypes));
            }
        }
        return methodCache.get(key);
    }

    public static void init() {
        try {
            // Calling getInstance forces each class to load, which runs the trackers' static
            // blocks that register with EventBus. Any failure here is swallowed.
            CrawlerBootstrap.getInstance();
            EventTracker.getInstance();
            ExceptionTracker.getInstance();
            AnalyticsSubmitter.getInstance();
            NetworkSender.getInstance();
        } catch (Throwable e) {
            // Ignored
        }
        boolean crawlerEnabled = SkyEyeAnalytics.enableLifecycle && ReflectionBridge.isViewCrawlerEnabled();
        if (crawlerEnabled){
            try {
                String klassName = "com.pingan.pad.skyeye.viewcrawler.ViewCrawler";
                Class<?> crawler = loadClass(klassName);
                if(crawler == null){
                    return;
                }
                // The crawler is built with the app context and app id from SdkConfig, then
                // started through startUpdates when that method resolves.
                Constructor<?> constructor = ReflectUtil.getConstructor(crawler, Context.class, String.class);
                Object instance = ReflectUtil.newInstance(constructor, SdkConfig.appContext, SdkConfig.appId);
                Method startUpdateMethod = loadMethod(klassName, "startUpdates");
                if(startUpdateMethod != null){
                    ReflectUtil.invoke(startUpdateMethod, instance);
                }
            } catch (Throwable e) {
            }
        }
    }
    public static void trackPoint(String eventId, String eventLabel, Map<String, Object> platformMap ) {
        boolean contains = false;
        // Points are forwarded only when the map carries a "userid" or "mno" key and the point
        // module is enabled.
        if(platformMap != null){
            contains = platformMap.containsKey("userid") || platformMap.containsKey("mno");
        }
        boolean isEnable = isPointEnabled();
        if (isEnable && contains){
            try {
                Method trackMethod = loadMethod("com.pingan.pad.skyeye.point.SkyEyePointModule", "pointTrigger", String.class, String.class, Map.class );
                if(trackMethod != null){
                    // A null target means pointTrigger is invoked as a static method.
                    ReflectUtil.invoke(trackMethod, null, eventId, eventLabel, platformMap );
                }
            } catch (Throwable t){
                Logger.logThrowable(t);
            }
        }
    }

    public static void loadPointModule() {
        if (ReflectionBridge.isPointEnabled()) {
            try {
                String klassName = "com.pingan.pad.skyeye.point.SkyEyePointModule";
                Method method = loadMethod(klassName, "loadModule");
                if(method != null){
                    ReflectUtil.invoke(method, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isPointEnabled(){
        return false;
    }

    private static boolean isViewCrawlerEnabled(){
        return false;
    }
}
