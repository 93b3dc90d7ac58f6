package com.pingan.pad.skyeye.data;

/**
 * The name DeviceIdHelper uses for SkyEyePrefs.
 */
public class SdkSettings extends SkyEyePrefs {
}
