package com.obletor.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obletor.chat";
  public static final String BUILD_TYPE = "release";
  public static final String OBLETOR_IDENTIFIER = "com.obletor.chat,com.obletor.sampleapplication";
  public static final String OBLETOR_SDK_VERSION = "1.29.2";
}
