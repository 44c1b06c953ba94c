package com.zendavel.qmusic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zendavel.qmusic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPublish";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "3.0.1.1228";
}
