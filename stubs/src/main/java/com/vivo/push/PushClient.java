// Stand-in for the vivo push SDK's client: no vivo push service runs here.
package com.vivo.push;

import android.content.Context;
import android.os.Build;

import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.utils.StringUtil;

import com.vivo.push.listener.IPushActionListener;
import com.vivo.push.listener.IPushQueryActionListener;

public class PushClient {

  private static volatile PushClient instance;
  private final Context context;
  private volatile PushConfig config;
  private volatile boolean pushOn;

  private PushClient(Context context) {
    this.context = context.getApplicationContext();
  }

  public static PushClient getInstance(Context context) {
    if (instance == null) {
      synchronized (PushClient.class) {
        if (instance == null) {
          instance = new PushClient(context);
        }
      }
    }
    return instance;
  }

  public boolean isSupport() {
    return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public void initialize(PushConfig config) {
    this.config = config;
  }

  /** The reg id is made from the app id and the package; before initialize, code 10001. */
  public void getRegId(IPushQueryActionListener listener) {
    if (config == null) {
      listener.onFail(10001);
      return;
    }
    String appId = MTGlobal.getMetaData(context, "com.vivo.push.app_id");
    // A local hash at once; the real client gets the id from the vivo service.
    listener.onSuccess("vivo-" + StringUtil.getBytesSHA1(appId + ":" + context.getPackageName()));
  }

  public void turnOnPush(IPushActionListener listener) {
    // Reports 0 at once, unlike the real SDK, which asks the vivo service.
    pushOn = true;
    if (listener != null) {
      listener.onStateChanged(0);
    }
  }

  public void turnOffPush(IPushActionListener listener) {
    pushOn = false;
    if (listener != null) {
      listener.onStateChanged(0);
    }
  }

  public boolean isPushOn() {
    return pushOn;
  }
}
