package com.pingan.papush.push.service.pb;

/**
 * A pushed message: d is its JSON text.
 */
public class Msg {
    public String d;
}
