package com.pingan.pad.skyeye.data;

/**
 * The name SkyEyeTracker2 and DeviceIdLogTask use for DeviceIdHelper2.
 */
public class DeviceUtil2 extends DeviceIdHelper2 {
}
