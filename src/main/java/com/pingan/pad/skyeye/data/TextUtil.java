package com.pingan.pad.skyeye.data;

/**
 * Reads the SDK's hidden strings. Their decoding is not part of this tree, so each method hands
 * back the text it was given, unchanged; the values that reach it from ApiConstants are settings
 * of this app, and the hidden literals stay as they are.
 */
public class TextUtil {

    public static String decode(String text) {
        return text;
    }

    public static String decodeConstant(String text) {
        return text;
    }

    public static String decodeKey(String text) {
        return text;
    }
}
