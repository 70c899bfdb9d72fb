package com.dalmeria.inevent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.expoapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generatingFlavor";
  public static final int VERSION_CODE = 312;
  public static final String VERSION_NAME = "3.2.12p9";
  // Fields from build type: release
  public static final boolean INSTRUMENTATION = false;
}
