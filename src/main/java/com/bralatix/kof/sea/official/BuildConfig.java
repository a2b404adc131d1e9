package com.bralatix.kof.sea.official;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bralatix.kof.sea.official";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.4";
  public static final int VERSION_CODE = 2;
}
