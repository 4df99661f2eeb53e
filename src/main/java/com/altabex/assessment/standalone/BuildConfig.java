package com.altabex.assessment.standalone;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.altabex.assessment.standalone";
    public static final String BUILD_TYPE = "debug";
    public static final String UPDATE_ORIGIN = "https://app-updates.example";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.7";
}
