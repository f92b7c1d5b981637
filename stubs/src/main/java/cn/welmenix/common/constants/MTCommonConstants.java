// Stand-in for the push core's constants.
package cn.welmenix.common.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MTCommonConstants {

  public static final Charset UTF_8 = StandardCharsets.UTF_8;

  public static String getLogTag() {
    return "MTPush-";
  }
}
