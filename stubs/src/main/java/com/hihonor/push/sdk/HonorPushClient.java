// Stand-in for the Honor push SDK's client: no Honor push service runs here.
package com.hihonor.push.sdk;

import android.content.Context;
import android.os.Build;

import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.utils.StringUtil;

public class HonorPushClient {

  private static final HonorPushClient INSTANCE = new HonorPushClient();
  private volatile Context context;

  public static HonorPushClient getInstance() {
    return INSTANCE;
  }

  public void init(Context context, boolean autoInit) {
    this.context = context.getApplicationContext();
  }

  public boolean checkSupportHonorPush(Context context) {
    return "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** The token is made from the app id and the package, the same on each call. */
  public void getPushToken(HonorPushCallback<String> callback) {
    if (context == null) {
      callback.onFailure(8001002, "not initialized");
      return;
    }
    // Answers at once from a local hash; the real client asks the Honor push service for the
    // token.
    String appId = MTGlobal.getMetaData(context, "com.hihonor.push.app_id");
    callback.onSuccess("honor-" + StringUtil.getBytesSHA1(appId + ":" + context.getPackageName()));
  }
}
