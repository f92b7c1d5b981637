// Stand-in for the push core's private API.
package cn.welmenix.push.api;

import android.content.Context;

import cn.welmenix.push.utils.ApplicationContextUtil;

public class MTPushPrivatesApi {

  public static final String SDK_VERSION_NAME = "3.9.0";

  public static void init(Context context) {
    ApplicationContextUtil.setAppContext(context.getApplicationContext());
  }
}
