package com.alvonia.insight.rssapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvonia.insight.pcmagazin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pcmagazin";
  public static final int VERSION_CODE = 2022031601;
  public static final String VERSION_NAME = "1.3.5";
}
