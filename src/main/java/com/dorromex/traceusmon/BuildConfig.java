package com.dorromex.traceusmon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorromex.traceusmon.alsa";
  public static final String BUILD_TYPE = "alsa";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "2.5.0";
  // Fields from build type: alsa
  public static final String APP_NAME = "alsa_mon";
  public static final String BASE_URL = "https://app.tracker-host.example";
  public static final boolean CUSTOMIZE = false;
  public static final boolean IMPLEMENTATION_ITI = true;
  public static final boolean SECONDARY_COLOR_ENABLED = true;
  public static final boolean SKIP_TUTORIAL = true;
}
