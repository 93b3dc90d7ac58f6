package com.pingan.pad.skyeye.data;

public class SdkConstants {
    /**
     * The hidden name of the storage permission; its value is not in this tree, so the storage
     * lookup that needs it is skipped.
     */
    public static final String STORAGE_KEY = "";
}
