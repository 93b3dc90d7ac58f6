package com.pingan.pad.skyeye.data;

/**
 * Reads a hidden string; like TextUtil, it hands back the text unchanged.
 */
public class TextCodec {
    public static String convert(String text) {
        return text;
    }
}
