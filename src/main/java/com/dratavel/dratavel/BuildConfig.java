package com.dratavel.dratavel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dratavel.app_dratavel_school";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app_dratavel_school";
  public static final int VERSION_CODE = 531;
  public static final String VERSION_NAME = "6.5.174";
}
