package com.pingan.pad.skyeye.data;

/**
 * The name DeviceIdHelper and DnsHttpClient use for SdkConfig.
 */
public class SdkContext extends SdkConfig {
}
