package com.quadatec.futurehistory;

/**
 * The build's constants, as the Android build would generate them (this build is the main flavor).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadatec.futurehistory";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "futureHistory";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
