package com.garrero.wecast;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garrero.wecast.paid";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "paid";
    public static final int VERSION_CODE = 1230;
    public static final String VERSION_NAME = "1.230";
}
