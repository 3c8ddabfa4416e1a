package com.evsania.hhkm.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsania.hhkm.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pa";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.9";
  public static final String WEB_HOST = "https://hmsapp.example";
  public static final boolean IS_PRODUCTION = true;
  public static final String PACKAGE_NAME_ENG = "com.evsania.hemm.app";
  public static final String APK_SAVE_FILE_NAME = "housekeeping_pa.apk";
}
