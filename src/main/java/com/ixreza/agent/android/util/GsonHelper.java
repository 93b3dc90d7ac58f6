/*
 * Keeps one Gson in a static field, and the lazily created singleton's private constructor sets
 * it. getInstance must have run at least once before any static method here is called, or gson is
 * still null.
 */
package com.ixreza.agent.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class GsonHelper {
    private static GsonHelper instance = null;
    private static Gson gson;

    private GsonHelper() {
        gson = new Gson();
    }

    public static synchronized GsonHelper getInstance() {
        if (instance == null) {
            instance = new GsonHelper();
        }
        return instance;
    }

    /**
     * These methods are static but still read the field that only the constructor sets.
     */
    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return (T) gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static JsonElement toJsonTree(Object src) {
        return gson.toJsonTree(src);
    }

}
