package com.selveno.tsvb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.selveno.tsvb";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION = "2.12.0.000000";
  public static final String BUILD_DATE = "2025-07-15";
}
