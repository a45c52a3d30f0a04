/*
 * Compile-time constants for a release build: application id, channel, database schema version,
 * version name, server base URL, and flags that switch off debug, analytics and crash reporting.
 */
package com.evvifen.enterprise;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvifen.enterprise";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "yingyongbao";
    public static final int DB_VERSION = 3;
    public static final String VERSION_NAME = "1.2.0";

    public static final String BASE_URL = "https://app.example";
    public static final boolean ENABLE_ANALYTICS = false;
    public static final boolean ENABLE_CRASH_REPORT = false;
}
