/*
 * Copies the enable flag for spoken notifications from a message bundle into OTHSoundConfig, which
 * the download and play paths both check first.
 */
package cn.welmenix.push.oth.sound.business;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.oth.sound.cache.OTHSoundConfig;

public class OTHSoundBusiness {

  private static final String TAG = "OTHSoundBusiness";

  public static void start(Context context) {
  }

  public static void setEnablePushTextToSpeech(Context context, Bundle bundle) {
    if(null == bundle){
      return;
    }
    boolean hasKey = bundle.containsKey("oth_sound_enable_set");

    // The stored flag changes only when the key is present, so a bundle without the key keeps the
    // current value.
    if(hasKey) {
      boolean soundEnable = bundle.getBoolean("oth_sound_enable_set");

      MTCommonLog.d(TAG, "soundEnable:" + soundEnable);
      OTHSoundConfig.setEnablePushTextToSpeech(context, soundEnable);
    }
  }
}
