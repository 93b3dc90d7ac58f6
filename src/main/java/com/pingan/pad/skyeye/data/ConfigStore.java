package com.pingan.pad.skyeye.data;

/**
 * Type of AnalyticsSubmitter's unused statsStore field.
 */
public class ConfigStore {
}
