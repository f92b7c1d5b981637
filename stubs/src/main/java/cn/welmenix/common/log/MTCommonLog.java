// Stand-in for the push core's log, written to android.util.Log.
package cn.welmenix.common.log;

import android.util.Log;

import cn.welmenix.common.constants.MTCommonConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class MTCommonLog {

  /** The core's debug build logs what debugOnly is given; this stand-in is one. */
  private static final boolean DEBUG = true;

  public static void d(String tag, String msg) {
    Log.d(MTCommonConstants.getLogTag() + tag, msg);
  }

  public static void w(String tag, String msg) {
    Log.w(MTCommonConstants.getLogTag() + tag, msg);
  }

  public static void e(String tag, String msg) {
    Log.e(MTCommonConstants.getLogTag() + tag, msg);
  }

  public static void debugOnly(String tag, String msg) {
    if (DEBUG) {
      d(tag, msg);
    }
  }

  public static String toLogString(JSONObject json) {
    try {
      return json == null ? "null" : json.toString(2);
    } catch (JSONException e) {
      return json.toString();
    }
  }
}
