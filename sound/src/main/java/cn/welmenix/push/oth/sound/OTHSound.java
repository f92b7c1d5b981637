/*
 * Routes numbered messages for push sound features. isSupport claims 3400, 3401, 3402 and 3796.
 * dispatchMessage forwards 3796 to the main process as 3400 with no bundle, and queues every other
 * code onto the THREAD_OTH thread, where handleMessage runs. Codes 3400 and 3401 first apply any
 * enable flag carried in the bundle and then start the resource download. Code 3402 plays a spoken
 * notification.
 */
package cn.welmenix.push.oth.sound;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.oth.sound.business.OTHDownloadBusiness;
import cn.welmenix.push.oth.sound.business.OTHPlayBusiness;
import cn.welmenix.push.oth.sound.business.OTHSoundBusiness;

public class OTHSound extends MTObserver {

  private static final String TAG = "OTHSound";
  public static final String THREAD_OTH =
      MTCommonConstants.getLogTag() + "OTH-Sound";

  @Override
  public String[] getThreadName() {
    return new String[] { THREAD_OTH };
  }

  @Override public boolean isSupport(int what) {
    switch (what){
      case 3400:
      case 3401:
      case 3402:
      case 3796: {
        return true;
      }
    }
    return false;
  }

  @Override public void dispatchMessage(Context context, int what, Bundle bundle) {
    switch (what){
      case 3796: {
        //IPC到主进程
        MTCommonPrivatesApi.sendMessageToMainProcess(
            context,
            3400,
            null
        );
        break;
      }
      default:{
        MTCommonPrivatesApi.sendMessage(context, THREAD_OTH, what, bundle);
      }
    }
  }

  @Override
  public void handleMessage(Context context, int what, Bundle bundle) {
    switch (what){
      case 3400:
      case 3401: {
        OTHSoundBusiness.setEnablePushTextToSpeech(context, bundle);
        OTHDownloadBusiness.start(context, bundle);
        break;
      }
      case 3402: {
        OTHPlayBusiness.onMessage(context, bundle);
        break;
      }
    }

  }

  /**
   * Delayed messages go through the same switch as immediate ones. These include the 5-second 3400
   * retries that the download code queues with a null bundle.
   */
  @Override
  public void handleDelayMessage(Context context, int what, Bundle bundle) {
    MTCommonLog.d(TAG, "handleDelayMessage:" + what);
    handleMessage(context, what,bundle);
  }
}
