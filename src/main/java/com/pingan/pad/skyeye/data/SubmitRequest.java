package com.pingan.pad.skyeye.data;

import java.util.HashMap;

/**
 * The endpoint of a submission and the encoding of its body.
 */
public abstract class SubmitRequest {
    public String host;
    public String token;
    public String url;
    public int version;

    public abstract byte[] encode(HashMap<String, Object> retList);
}
