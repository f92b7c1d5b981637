/*
 * Parses the push message that asks for speech: an m_content object with n_is_speech, n_lan and
 * n_speech_order. valid accepts it only when playback is requested, a language is given and the
 * order list is non-empty. The names in the list are checked against the pack directory by the
 * play code, not here.
 */
package cn.welmenix.push.oth.sound.business;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundMessageJson {

  /**
   * Only this n_is_speech value causes the language and order to be read. Any other value,
   * including the default 0, leaves them null, and valid then fails.
   */
  public static final int PLAY = 1;//播放

  /**
   * {
   *   "m_content": {
   *     "n_is_speech": 1,
   *     "n_lan": "128",
   *     "n_speech_order": ["方.e", "活.e", "加.e", "需.e"]
   *   }
   * }
   */

  private int nIsSpeech;
  private String nLan;
  private List<String> nSpeechOrder;
  private String body;

  public static SoundMessageJson fromJson(String message) throws JSONException {
    if(TextUtils.isEmpty(message)){
      message = "{}";
    }
    SoundMessageJson smp = new SoundMessageJson();
    smp.setBody(message);
    JSONObject jo = new JSONObject(message);
    JSONObject mContent = jo.optJSONObject("m_content");
    // Without m_content the result is null rather than an invalid object, so callers must check
    // for null before calling valid.
    if(mContent == null) {
      return null;
    }

    int nIsSpeech = mContent.optInt("n_is_speech", 0);
    smp.setnIsSpeech(nIsSpeech);

    if (PLAY == nIsSpeech) {
      smp.setnLan(mContent.optString("n_lan", ""));


      JSONArray arr = mContent.optJSONArray("n_speech_order");
      if(null != arr){
        List<String> ns = new ArrayList<>();
        // Entries keep their array order, and that is the order in which the files are played.
        for(int i = 0; i < arr.length(); i++){
          ns.add(arr.getString(i));
        }
        smp.setnSpeechOrder(ns);
      }
    }

    return smp;
  }

  public boolean valid() {
    if(PLAY != nIsSpeech){
      return false;
    }

    if(TextUtils.isEmpty(nLan)){
      return false;
    }

    if(null == nSpeechOrder || nSpeechOrder.size() == 0){
      return false;
    }

    return true;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public int getnIsSpeech() {
    return nIsSpeech;
  }

  public void setnIsSpeech(int nIsSpeech) {
    this.nIsSpeech = nIsSpeech;
  }

  public String getnLan() {
    return nLan;
  }

  public void setnLan(String nLan) {
    this.nLan = nLan;
  }

  public List<String> getnSpeechOrder() {
    return nSpeechOrder;
  }

  public void setnSpeechOrder(List<String> nSpeechOrder) {
    this.nSpeechOrder = nSpeechOrder;
  }

  @Override
  public String toString() {
    return "SoundMessageJson{" +
        "nIsSpeech=" + nIsSpeech +
        ", nLan='" + nLan + '\'' +
        ", nSpeechOrder=" + nSpeechOrder +
        ", body='" + body + '\'' +
        '}';
  }
}
