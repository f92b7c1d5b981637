package cn.welmenix.push.platform.honor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.welmenix.push.platform.honor";
  public static final String BUILD_TYPE = "standard";
  public static final String honor_sdk_version_name = "8.0.12.307";
}
