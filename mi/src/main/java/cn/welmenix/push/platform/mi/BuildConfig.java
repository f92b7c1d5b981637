package cn.welmenix.push.platform.mi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.welmenix.push.platform.mi";
  public static final String BUILD_TYPE = "standard";

  public static final String mi_sdk_version_name = "6.0.1";
}
