package com.pingan.pad.skyeye.data;

/**
 * The name DeviceIdHelper and DnsHttpClient use for IoUtil.
 */
public class IoUtils extends IoUtil {
}
