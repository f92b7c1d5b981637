package cn.welmenix.push.oth.sound;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "cn.welmenix.push.oth.sound";
  public static final String BUILD_TYPE = "debug";
}
