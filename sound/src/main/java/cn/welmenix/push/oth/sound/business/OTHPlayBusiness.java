/*
 * Plays a spoken notification from the resource pack installed by the download code. onMessage
 * parses the bundle's message and looks up the cached server reply for the message's language. It
 * resolves every name in the speech order to a file in that pack's unzipped directory. The files
 * are played in order, and only if all of them exist and lie inside that directory.
 */
package cn.welmenix.push.oth.sound.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.oth.sound.cache.OTHSoundConfig;
import cn.welmenix.push.oth.sound.util.SoundPlayUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OTHPlayBusiness {

  private static final String TAG = "OTHPlayBusiness";

  public static void onMessage(Context context, Bundle bundle){
    try {
      boolean enableSound = OTHSoundConfig.getEnablePushTextToSpeech(context);
      if(!enableSound){
        MTCommonLog.d(TAG, "enableSound:" + enableSound);
        return;
      }
      // A null bundle throws here, and the outer handler catches it, so nothing plays.
      String message = bundle.getString("message");
      if(TextUtils.isEmpty(message)){
        return;
      }

      MTCommonLog.debugOnly(TAG, "onMessage message:" + message);

      SoundMessageJson smp;
      try {
        smp = SoundMessageJson.fromJson(message);
        if(smp == null) {
          MTCommonLog.debugOnly(TAG, "onMessage failed, message:" + message);
          return;
        }

        MTCommonLog.debugOnly(TAG, "onMessage soundMessageJson:" + smp);

        if(smp.valid()) {
          List<String> soundFiles = new ArrayList<>();

          String lan = smp.getnLan();
          List<String> nsf = smp.getnSpeechOrder();
          // An empty cached body parses as an empty object whose content is invalid, so nothing
          // plays for a language with no installed pack.
          String responseBody = OTHSoundConfig.getResponseBody(context, lan);
          try {
            SoundJson responseJson = SoundJson.fromJson(responseBody);
            if(responseJson.valid()) {
              String fs = responseJson.getContent().getPathUnZip(context);
              File baseDir = new File(fs);
              for(int i = 0; i < nsf.size(); i++){
                File sf = new File(fs, nsf.get(i));
                // A single bad name aborts the whole message rather than playing a partial
                // sequence.
                if(!isInside(baseDir, sf)){
                  MTCommonLog.d(TAG, "soundFile outside dir:" + sf.getAbsolutePath());
                  return;
                }
                if(!sf.exists() || !sf.isFile()){
                  MTCommonLog.d(TAG, "soundFile no has:" + sf.getAbsolutePath());
                  return;
                }
                soundFiles.add(sf.getAbsolutePath());
              }
              //playFile
              SoundPlayUtil.startPlay(soundFiles);
            }
          } catch (JSONException e) {
            MTCommonLog.d(TAG, "responseBody:" + responseBody + ",e:" + e);
          }
        }
      } catch (JSONException e) {
        MTCommonLog.d(TAG, "message:" + message + ",e:" + e);
      }
    } catch (Exception e) {
      MTCommonLog.d(TAG, "onMessage: fail:,e:" + e);
    }
  }

  /**
   * Compares canonical paths with a trailing separator. For a base of /x/abc_f, the name ../y
   * resolves to /x/y and fails. A path under /x/abc_fz also fails, because the base check requires
   * the separator right after abc_f.
   */
  private static boolean isInside(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

}
