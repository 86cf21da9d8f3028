package com.fenmetix.live;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenmetix.live";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.2.6";
    /** The backend; runs and tests point it elsewhere with -Dfenmetix.api.url. */
    public static final String API_URL = System.getProperty("fenmetix.api.url", "https://api.example");
}
