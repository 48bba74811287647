package com.gallenia.community;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallenia.community";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE = "${community.apiBase}";
  public static final String STATIC_BASE = "${community.staticBase}";
}
