package com.velnovik.ikwaza.sandbox;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnovik.ikwaza.sandbox";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 120300000;
  public static final String VERSION_NAME = "12030";
}
