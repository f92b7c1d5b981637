// Stand-in for the push core's application context holder.
package cn.welmenix.push.utils;

import android.content.Context;

public class ApplicationContextUtil {

  private static volatile Context appContext;

  public static void setAppContext(Context context) {
    appContext = context;
  }

  public static Context getAppContext() {
    return appContext;
  }
}
