package com.milaren.minetap;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.milaren.minetap";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21100;
    public static final String VERSION_NAME = "2.11.0";
}
