package cn.welmenix.push.platform.vivo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "cn.welmenix.push.platform.vivo";
  public static final String BUILD_TYPE = "standard";
  public static final String vivo_sdk_version_name = "4.1.0.0";
}
