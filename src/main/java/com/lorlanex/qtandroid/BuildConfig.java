package com.lorlanex.qtandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.lorlanex.qtandroid";
  public static final String FLAVOR = "goog";
  public static final int VERSION_CODE = 2022070200;
  public static final String VERSION_NAME = "2022.7.2";
}
