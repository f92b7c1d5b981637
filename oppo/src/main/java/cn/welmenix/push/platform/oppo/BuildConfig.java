package cn.welmenix.push.platform.oppo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.welmenix.push.platform.oppo";
  public static final String BUILD_TYPE = "standard";
  public static final String oppo_sdk_version_name = "3.5.3";
}
