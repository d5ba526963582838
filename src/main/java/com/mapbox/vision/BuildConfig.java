package com.mapbox.vision;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.mapbox.vision";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "0.13.0";
  public static final boolean BUILD_DEVELOP = Boolean.parseBoolean("false");
  public static final boolean DISABLE_TELEMETRY = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.mapbox.vision";
}
