// Stand-in for the Mi push SDK's client: no Mi push service runs here.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.welmenix.common.utils.StringUtil;

public class MiPushClient {

  private static volatile String regId;
  private static volatile boolean paused;

  public static boolean shouldUseMIUIPush(Context context) {
    return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static void registerPush(Context context, String appId, String appKey) {
    // A local hash set at once; the real client registers with the Mi server asynchronously.
    regId = "mi-" + StringUtil.getBytesSHA1(appId + ":" + appKey + ":" + context.getPackageName());
  }

  public static String getRegId(Context context) {
    return regId;
  }

  public static void resumePush(Context context, String category) {
    paused = false;
  }

  public static void pausePush(Context context, String category) {
    paused = true;
  }

  public static boolean isPaused() {
    return paused;
  }

  public static void clearNotification(Context context, int notifyId) {
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
  }
}
