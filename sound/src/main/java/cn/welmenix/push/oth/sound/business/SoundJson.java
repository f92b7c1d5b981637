/*
 * Parses the server's reply to the audio resource request and works out where its pack is stored.
 * fromJson keeps the raw text as body, so it can be cached and parsed again later by the play
 * code. It also reads the code, message and content block. valid checks that the content can form
 * file paths, and the Content path methods each build filesDir/appKey/lan/md5 plus a suffix.
 */
package cn.welmenix.push.oth.sound.business;

import android.content.Context;
import android.text.TextUtils;

import cn.welmenix.common.global.MTGlobal;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundJson {

  /**
   * These are the reply codes start acts on. 2000 installs the pack, 2001 clears the cached pack
   * state, and 2002 only refreshes the check time.
   */
  public static final int SUCCESS = 2000;
  public static final int HAVE_NOT_OPENED = 2001;
  public static final int NOT_UP = 2002;

  private int code;

  private Content content;

  private String message;
  private String body;

  public static SoundJson fromJson(String message) throws JSONException {
    if(TextUtils.isEmpty(message)){
      // Null or empty input becomes an empty object. That gives code -1, an empty message and a
      // Content with null fields, which fails valid.
      message = "{}";
    }
    SoundJson sp = new SoundJson();
    sp.setBody(message);
    JSONObject jo = new JSONObject(message);
    sp.setCode(jo.optInt("code", -1));
    sp.setMessage(jo.optString("message", ""));
    JSONObject ji = jo.optJSONObject("content");

    Content content = getContent(ji);
    sp.setContent(content);
    return sp;
  }

  /**
   * Always returns a Content, even when the block is missing, so callers can reach getContent()
   * without a null check.
   */
  private static Content getContent(JSONObject ji) {
    Content content = new Content();
    if(null != ji) {
      content.setAr(ji.optString("ar", ""));
      content.setMd5(ji.optString("md5", ""));
      content.setLan(ji.optString("lan", ""));
    }
    return content;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public boolean valid() {
    if(null == content){
      return false;
    }
    return content.valid();
  }

  public static class Content {

    private String ar;
    private String md5;
    private String lan;

    public String getAr() {
      return ar;
    }

    public void setAr(String ar) {
      this.ar = ar;
    }

    public String getMd5() {
      return md5;
    }

    public void setMd5(String md5) {
      this.md5 = md5;
    }

    public String getLan() {
      return lan;
    }

    public void setLan(String lan) {
      this.lan = lan;
    }

    public boolean valid() {
      if(TextUtils.isEmpty(ar)
          || TextUtils.isEmpty(md5)
          || TextUtils.isEmpty(lan)){
        return false;
      }
      // md5 and lan become directory and file names, so each must be a single path segment. For
      // example, a lan of ".." or an md5 of "a/b" is rejected. ar is not checked this way because
      // it is not part of the paths.
      if(!isSingleName(md5) || !isSingleName(lan)){
        return false;
      }
      return true;
    }

    private static boolean isSingleName(String name) {
      return name.indexOf('/') < 0
          && name.indexOf('\\') < 0
          && !".".equals(name)
          && !"..".equals(name);
    }

    /**
     * getPath
     * filesDir/appKey/语言/md5.e
     * @param context context
     * @return filesDir/appKey/语言/md5.e
     */
    public String getPath(Context context) {
      File filesDir = context.getFilesDir();
      String appKey = MTGlobal.getAppKey(context);
      return filesDir.getAbsolutePath()
              + File.separator + appKey
              + File.separator + lan
              + File.separator + md5 + ".e";
    }

    /**
     * getPathDecrypt
     * filesDir/appKey/语言/md5.d
     * @param context context
     * @return filesDir/appKey/语言/md5.d
     */
    public String getPathDecrypt(Context context) {
      File filesDir = context.getFilesDir();
      String appKey = MTGlobal.getAppKey(context);
      return filesDir.getAbsolutePath()
              + File.separator + appKey
              + File.separator + lan
              + File.separator + md5 + ".d";
    }

    /**
     * This is the unzipped directory, and the play code resolves speech file names inside it.
     */
    public String getPathUnZip(Context context) {
      File filesDir = context.getFilesDir();
      String appKey = MTGlobal.getAppKey(context);
      return filesDir.getAbsolutePath()
              + File.separator + appKey
              + File.separator + lan
              + File.separator + md5 + "_f";
    }

    @Override
    public String toString() {
      return "Content{" +
          "ar='" + ar + '\'' +
          ", md5='" + md5 + '\'' +
          ", lan='" + lan + '\'' +
          '}';
    }
  }

  @Override
  public String toString() {
    return "SoundJson{" +
        "code=" + code +
        ", content=" + content +
        ", message='" + message + '\'' +
        ", body='" + body + '\'' +
        '}';
  }
}
