/*
 * Turns a log entity into the JSON string used for upload, using a new Gson instance on each call.
 */
package com.pingan.datalib;

import com.google.gson.Gson;
import com.pingan.datalib.database.entity.LogEntity;

/**
 * 日志实体转成上传用的json
 */
public class EntityJsonConverter
{
    public String convert(LogEntity logEntity)
    {
        return new Gson().toJson(logEntity);
    }
}
