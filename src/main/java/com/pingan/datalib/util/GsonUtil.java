package com.pingan.datalib.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 转换工具类 json 数据到bean bean转成json
 */
public class GsonUtil {

    /**
     * 字符串数据转成json
     */
    public static JsonObject parseJson(String data){
        JsonParser jsonParser = new JsonParser();
        JsonElement element = jsonParser.parse(data);
        return element.getAsJsonObject();
    }

    public static <T> T jsonToBean(String json, Class<T> classOfT){
        GsonBuilder builder = new GsonBuilder();
        // Each call builds its own instance, so no state is shared between calls.
        builder.setDateFormat("yyyy/MM/dd");
        T t = builder.create().fromJson(json, classOfT);
        return t;
    }

    public static Map<String, Object> toMap(String data){
        return toMap(parseJson(data));
    }

    /**
     * Recursive. JsonArray values become Lists and JsonObject values become nested Maps. Any
     * other value is stored as the JsonElement itself, not unwrapped. Key order is lost in the
     * HashMap. Each nesting level adds a stack frame, so very deep input can overflow the stack.
     */
    public static Map<String, Object> toMap(JsonObject eventParams) {
        Map<String, Object> mps = new HashMap<>();
        for (Map.Entry<String, JsonElement> s : eventParams.entrySet()){
            String key = s.getKey();
            JsonElement value = s.getValue();
            if (value instanceof JsonArray) {
                mps.put(key, toList(((JsonArray)value)));
            }else if (value instanceof JsonObject){
                mps.put(key, toMap((JsonObject) value));
            }else {
                mps.put(key, value);
            }
        }

        return mps;
    }

    /**
     * Same conversion rules as toMap. Element order is kept by index.
     */
    public static List<Object> toList(JsonArray hardwareInfo) {
        List<Object> childList = new ArrayList<>();
        for (int i=0;i<hardwareInfo.size();i++){
            JsonElement jsonPrimitive = hardwareInfo.get(i);
            if (jsonPrimitive instanceof JsonArray){
                childList.add(toList((JsonArray)jsonPrimitive));
            }else if (jsonPrimitive instanceof JsonObject){
                childList.add(toMap((JsonObject) jsonPrimitive));
            }else {
                childList.add(jsonPrimitive);
            }
        }
        return childList;
    }

}
