// Stand-in for the Honor push SDK's message service: the SDK calls these hooks.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {

  public void onNewToken(String token) {
  }

  public void onMessageReceived(HonorPushDataMsg msg) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
