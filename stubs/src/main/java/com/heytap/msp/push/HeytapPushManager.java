// Stand-in for the OPPO push SDK's manager: no OPPO push service runs here.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import cn.welmenix.common.utils.StringUtil;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Locale;

public class HeytapPushManager {

  private static volatile Context context;
  private static volatile String registerId;
  private static volatile boolean paused;
  private static volatile int permissionRequests;

  public static void init(Context context, boolean debug) {
    HeytapPushManager.context = context.getApplicationContext();
  }

  public static boolean isSupportPush(Context context) {
    return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** The id is made from the key, the secret and the package; "CN_" first on a Chinese device. */
  public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    if (HeytapPushManager.context == null) {
      callback.onError(-2, "not initialized", context.getPackageName(), context.getPackageName());
      return;
    }
    Locale locale = context.getResources().getConfiguration().getLocales().get(0);
    String region = "CN".equals(locale.getCountry()) ? "CN_" : "GL_";
    // Answers at once with a locally hashed id, where the real SDK registers with the OPPO push
    // service and calls back later.
    registerId = region + StringUtil.getBytesSHA1(appKey + ":" + appSecret + ":" + context.getPackageName());
    callback.onRegister(0, registerId, context.getPackageName(), context.getPackageName());
  }

  public static String getRegisterID() {
    return registerId;
  }

  public static void resumePush() {
    paused = false;
  }

  public static void pausePush() {
    paused = true;
  }

  public static boolean isPaused() {
    return paused;
  }

  /** Would show the POST_NOTIFICATIONS prompt; the stand-in counts the requests. */
  public static void requestNotificationPermission() {
    permissionRequests++;
  }

  public static int getPermissionRequests() {
    return permissionRequests;
  }
}
