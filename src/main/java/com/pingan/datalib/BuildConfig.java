package com.pingan.datalib;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.pingan.datalib";
    public static final String BUILD_TYPE = "debug";
}
