package com.calvetro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvetro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.1.11";
  public static final String API_BASE_URL = "https://game-server.example/calvetro/";
  public static final String HUB_URL = "https://game-server.example/calvetro/";
}
