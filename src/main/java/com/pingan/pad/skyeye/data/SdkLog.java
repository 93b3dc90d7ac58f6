package com.pingan.pad.skyeye.data;

/**
 * The name DeviceIdHelper and DnsHttpClient use for Logger.
 */
public class SdkLog extends Logger {
}
