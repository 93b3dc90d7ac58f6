package com.pingan.datalib.util;

import com.pingan.datalib.CookieStore;
import com.pingan.datalib.EventParams;
import com.pingan.datalib.HardwareInfo;
import com.pingan.datalib.JsonElement;
import com.pingan.datalib.JsonParser;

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
    public static EventParams parseJson(String data){
        JsonParser jsonParser = new JsonParser();
        JsonElement element = jsonParser.parse(data);
        return element.asObject();
    }

    public static <T> T jsonToBean(String json, Class<T> classOfT){
        CookieStore builder = new CookieStore();
        // Each call builds its own instance, so no state is shared between calls.
        builder.setDatePattern("yyyy/MM/dd");
        T t = builder.create().fromJson(json, classOfT);
        return t;
    }

    public static Map<String, Object> toMap(String data){
        return toMap(parseJson(data));
    }

    /**
     * Recursive. HardwareInfo values become Lists and EventParams values become nested Maps. Any
     * other value is stored as the JsonElement itself, not unwrapped. Key order is lost in the
     * HashMap. Each nesting level adds a stack frame, so very deep input can overflow the stack.
     */
    public static Map<String, Object> toMap(EventParams eventParams) {
        Map<String, Object> mps = new HashMap<>();
        for (Map.Entry<String, JsonElement> s : eventParams.entrySet()){
            String key = s.getKey();
            JsonElement value = s.getValue();
            if (value instanceof HardwareInfo) {
                mps.put(key, toList(((HardwareInfo)value)));
            }else if (value instanceof EventParams){
                mps.put(key, toMap((EventParams) value));
            }else {
                mps.put(key, value);
            }
        }

        return mps;
    }

    /**
     * Same conversion rules as toMap. Element order is kept by index.
     */
    public static List<Object> toList(HardwareInfo hardwareInfo) {
        List<Object> childList = new ArrayList<>();
        for (int i=0;i<hardwareInfo.size();i++){
            JsonElement jsonPrimitive = hardwareInfo.get(i);
            if (jsonPrimitive instanceof HardwareInfo){
                childList.add(toList((HardwareInfo)jsonPrimitive));
            }else if (jsonPrimitive instanceof EventParams){
                childList.add(toMap((EventParams) jsonPrimitive));
            }else {
                childList.add(jsonPrimitive);
            }
        }
        return childList;
    }

}
