package com.teltetec.taaweel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltetec.taaweel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean UPDATER = true;
  public static final String UPDATE_URL = "https://updates.example/app/latest.json";
}
