/*
 * Fetches and installs the audio resource pack used for spoken notifications. start checks the
 * enable flag, a once-per-24-hours limit per user language and a non-zero user id. It then posts
 * an SM4-encrypted JSON request with a Basic authorization header to each known address in turn,
 * until one returns status 200. A successful reply with a changed sign goes to download, which
 * fetches the encrypted archive, decrypts it and unzips it under the app's files directory. Only
 * after that are the reply body, time and md5 sign cached in OTHSoundConfig. If a failure happens
 * while the network is connecting, message 3400 is re-queued after 5 seconds.
 */
package cn.welmenix.push.oth.sound.business;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.common.utils.AESUtil;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.common.utils.StringUtil;
import cn.welmenix.common.utils.SystemUtil;
import cn.welmenix.core.global.MTCoreGlobal;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.global.MTJpushGlobal;
import cn.welmenix.push.oth.sound.OTHSound;
import cn.welmenix.push.oth.sound.cache.OTHSoundConfig;
import cn.welmenix.push.oth.sound.util.FileUtil;
import cn.welmenix.push.oth.sound.util.HttpUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OTHDownloadBusiness {

  private static final String TAG = "OTHDownloadBusiness";

  /**
   * This is 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). start does nothing while
   * less than this has passed since the time stored for the current user language.
   */
  private static final long INTERVAL_TIME = 24 * 60 * 60 * 1000L;
  private static final String API_SOUND = "/api/dl_audio_res";

  /**
   * Holds the addresses from the last bundle that carried get_http_address. They are kept across
   * calls so that bundle-less retries still use them, and they are replaced only by a non-null
   * list.
   */
  private static List<String> httpAddress = null;

  /**
   * Synchronized on the class, so two runs never overlap their requests and cache writes.
   */
  public static synchronized void start(Context context, Bundle bundle){
    try {
      // delayed retries arrive without a bundle
      ArrayList<String> get_http_address = null == bundle ? null : bundle.getStringArrayList("get_http_address");
      if(null != get_http_address){
        httpAddress = get_http_address;
      }
      boolean enableSound = OTHSoundConfig.getEnablePushTextToSpeech(context);
      if(!enableSound){
        MTCommonLog.d(TAG, "enableSound:" + enableSound);
        return;
      }
      long lastTime = OTHSoundConfig.getLastTime(context, MTJpushGlobal.getUserLanguage(context));
      long currentTimeMillis = System.currentTimeMillis();
      // Example: with a stored time of 1,000,000 and a current time of 50,000,000, the gap is
      // 49,000,000, which is less than 86,400,000, so nothing is sent.
      if((currentTimeMillis - lastTime) < INTERVAL_TIME){
        MTCommonLog.d(TAG, "last time currentTimeMillis:" + currentTimeMillis);
        MTCommonLog.d(TAG, "last time lastTime:" + lastTime);
        MTCommonLog.d(TAG, "last time no interval:" + INTERVAL_TIME);
        return;
      }

      List<String> http = httpAddress;
      // With no cached list, the run falls back to the core addresses. If the fallback is also
      // empty, the run ends without scheduling a retry.
      if(null == httpAddress || httpAddress.isEmpty()){
        MTCommonLog.d(TAG, "is empty");
        http = MTCoreGlobal.getHttpAddress(context);
        if(http.isEmpty()){
          MTCommonLog.d(TAG, "there are no report url");
          return;
        }
      }

      long uid = MTCoreGlobal.getUserId(context);
      // A zero user id ends the run without a retry. The id is part of both the request body and
      // the authorization token.
      if(uid == 0){
        MTCommonLog.d(TAG, "uid is 0");
        return;
      }
      String requestBody = getRequestBody(context);

      MTCommonLog.d(TAG, "requestBody:" + requestBody);

      //body
      byte[] body = requestBody.getBytes(MTCommonConstants.UTF_8);
      //转换密钥
      int seed = AESUtil.generateSeed();
      // A fresh seed on each run gives a fresh key string. The same string encrypts the body and
      // is placed at the end of the token.
      String md5AesKey = AESUtil.getMd5AesKey(seed);
      //iv
      String iv = AESUtil.getIv(
          new String(new byte[] {
              11, 13, 18, 80,
              82, 81, 82, 86,
              82, 87, 82, 84,
              3, 50, 9, 67
          }, Charset.forName("UTF-8")),
          'b');

      //sm4
      byte[] sm4 = SM4Util.encryptBytes(
          body,
          md5AesKey,
          iv);
      //authorizationBasic
      String password = MTCoreGlobal.getPassword(context);
      // The token has the form uid:sha1:key. Here sha1 hashes the concatenation of the decimal
      // uid, the MD5 of the password and the SHA-1 of the encrypted body, in that order. The token
      // is encoded as URL-safe Base64 without line wraps.
      String md5 = StringUtil.getMD5Utf8(password);
      String sha1Body = StringUtil.getBytesSHA1(sm4);
      String sha1 = StringUtil.getBytesSHA1(uid + md5 + sha1Body);
      String tokenKey = uid + ":" + sha1 + ":" + md5AesKey;
      String authorizationBasic = "Basic " + Base64.encodeToString(tokenKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

      MTCommonLog.d(TAG, "authorizationBasic created");

      // Each address is repeated three times, so with addresses A and B the attempts run A, B, A,
      // B, A, B. The loop stops at the first status 200.
      List<String> httpAddressCopy = new ArrayList<String>();
      for(int i = 0; i < 3; i++){
        httpAddressCopy.addAll(http);
      }
      for(String addressSound : httpAddressCopy){
        String url = addressSound;
        // The API path is appended only when the address does not already contain it, so both bare
        // hosts and full URLs work.
        if(!(url.contains(API_SOUND))){
          url += API_SOUND;
        }
        MTCommonLog.d(TAG, "requestUrl:" + url);

        Pair<Integer, String> post = HttpUtil.post(context, url, authorizationBasic, sm4);
        // A status other than 200 is logged and the loop moves to the next address. Any 200 reply
        // ends the loop by returning, whatever its code field holds.
        if(200 == post.first ){
          MTCommonLog.d(TAG, "requestUrl responseBody:" + post.second);
          SoundJson responseBody = SoundJson.fromJson(post.second);
          MTCommonLog.d(TAG, "responseBody soundJson:" + responseBody);
          if(SoundJson.SUCCESS == responseBody.getCode()){
            // A success code is treated as a failure and retried when the content block is
            // unusable, that is, when ar, md5 or lan is empty or md5 or lan is not a single path
            // segment.
            if(!responseBody.valid()){
              MTCommonLog.e(TAG, "responseBody soundJson valid fail:" + responseBody);
              if(SystemUtil.isNetworkConnecting(context)){
                //延时5秒
                MTCommonPrivatesApi.sendMessageDelayed(
                    context, OTHSound.THREAD_OTH,
                    3400, null, 5 * 1000L);
              }
              return;
            }
            String lastSign = OTHSoundConfig.getLastSignSound(context);
            // The stored sign is the md5 of the last installed pack. If it matches, only the
            // timestamp is refreshed, so the next check waits another 24 hours.
            if(lastSign.equals(responseBody.getContent().getMd5())){
              MTCommonLog.w(TAG, "responseBody succeed not has up data");
              OTHSoundConfig.setLastTime(context, MTJpushGlobal.getUserLanguage(context), System.currentTimeMillis());
              return ;
            }

            // Cache writes happen only after the download, decrypt and unzip all succeed. After a
            // failure the previous body, time and sign stay in place, and a later run tries again.
            boolean download = download(context, responseBody);
            if(download){
              MTCommonLog.d(TAG, "responseBody succeed");
              // The body is keyed by the lan from the server reply, while the timestamp is keyed
              // by the user's language.
              OTHSoundConfig.setResponseBody(context, responseBody.getContent().getLan(), responseBody.getBody());
              OTHSoundConfig.setLastTime(context, MTJpushGlobal.getUserLanguage(context), System.currentTimeMillis());
              OTHSoundConfig.setLastSignSound(context, responseBody.getContent().getMd5());
            }else{
              MTCommonLog.e(TAG, "responseBody fail");
              if(SystemUtil.isNetworkConnecting(context)){
                //延时5秒
                MTCommonPrivatesApi.sendMessageDelayed(
                    context, OTHSound.THREAD_OTH,
                    3400, null, 5 * 1000L);
              }
            }
            return ;
          }else if(SoundJson.NOT_UP == responseBody.getCode()) {
            MTCommonLog.d(TAG, "not has up data :" + responseBody.getCode());
          }else if(SoundJson.HAVE_NOT_OPENED == responseBody.getCode()) {
            MTCommonLog.d(TAG, "not has opened :" + responseBody.getCode());
            //服务器未开启，也要更新
            OTHSoundConfig.setResponseBody(context, responseBody.getContent().getLan(), "");
            OTHSoundConfig.setLastTime(context, MTJpushGlobal.getUserLanguage(context), System.currentTimeMillis());
            OTHSoundConfig.setLastSignSound(context, "");
          }else{
            MTCommonLog.w(TAG, "responseBody code:" + responseBody.getCode());
          }
          // Every 200 reply that is not a success, including unknown codes, stamps the time, so
          // the server is not asked again for 24 hours.
          OTHSoundConfig.setLastTime(context, MTJpushGlobal.getUserLanguage(context), System.currentTimeMillis());
          return;
        }else{
          MTCommonLog.e(TAG, "start fail code:" + post.first + ", msg:" + post.second);
        }
      }

      // Reached only after every attempt got a status other than 200.
      if(SystemUtil.isNetworkConnecting(context)){
        //延时5秒
        MTCommonPrivatesApi.sendMessageDelayed(
            context, OTHSound.THREAD_OTH,
            3400, null, 5 * 1000L);
      }
    } catch (Throwable e) {
      // Any throwable is logged and ends the run without scheduling a retry. One example is a JSON
      // parse error on a 200 reply.
      MTCommonLog.e(TAG, "start fail:" + e);
    }
  }

  /**
   * Builds the plaintext request with the app key, the user id as a string, fixed values for p and
   * av, the user language, the last installed sign and the SDK version. A JSONException is only
   * logged, and the object is returned with whatever keys were added before it.
   */
  public static String getRequestBody(Context context) {
    JSONObject jo = new JSONObject();
    try {
      jo.put("ak", MTGlobal.getAppKey(context));
      jo.put("uid", MTCoreGlobal.getUserId(context) + "");
      jo.put("p", "a");
      jo.put("av", "1");
      jo.put("lan", MTJpushGlobal.getUserLanguage(context));
      jo.put("sign", OTHSoundConfig.getLastSignSound(context));
      jo.put("push_ver", MTPushPrivatesApi.SDK_VERSION_NAME);
    } catch (JSONException e) {
      MTCommonLog.w(TAG, "getRequestBody JSONException:" + e);
    }
    return jo.toString();
  }

  /**
   * Handles an already parsed reply. Unlike start, it stores the body before downloading and never
   * updates the time or sign, and it returns the download result. Non-success codes return false.
   */
  public static boolean responseBody(Context context, SoundJson soundJson) {
    if(SoundJson.SUCCESS == soundJson.getCode()){
      if(!soundJson.valid()){
        MTCommonLog.e(TAG, "responseBody soundJson valid fail:" + soundJson);
        return false;
      }
      OTHSoundConfig.setResponseBody(context, soundJson.getContent().getLan(), soundJson.getBody());
      return download(context, soundJson);
    }else{
      MTCommonLog.w(TAG, "responseBody code:" + soundJson.getCode());
      MTCommonLog.d(TAG, "responseBody soundJson:" + soundJson);
    }
    return false;
  }

  /**
   * All files live under filesDir/appKey/lan. md5.e holds the downloaded archive, md5.d the
   * decrypted copy and md5_f the unzipped directory.
   */
  public static boolean download(Context context, SoundJson soundJson) {
    if(!soundJson.valid()){
      MTCommonLog.e(TAG, "download invalid soundJson:" + soundJson);
      return false;
    }

    SoundJson.Content content = soundJson.getContent();
    String path = content.getPath(context);

    // Downloads ar into path, passing 10 * 1000 as the timeout argument. A null file means the
    // download failed.
    File ef = HttpUtil.download(content.getAr(), 10 * 1000, path);
    if(null == ef){
      MTCommonLog.e(TAG, "download fail");
      return false;
    }
    MTCommonLog.d(TAG, "download ef:" + ef.getAbsolutePath());

    try {
      File df = new File(content.getPathDecrypt(context));
      // The reply's md5 is passed as the decryption argument, and the returned file replaces df
      // for the unzip step.
      df = FileUtil.aesDecrypt(ef, df, content.getMd5());

      MTCommonLog.d(TAG, "download df:" + df.getAbsolutePath());
      File ff = new File(content.getPathUnZip(context));
      FileUtil.unzip(df, ff);

      MTCommonLog.d(TAG, "download ff:" + ff.getAbsolutePath());

    } catch (Throwable e) {
      // A decrypt or unzip error returns false, so start skips its cache writes and may schedule a
      // retry.
      MTCommonLog.e(TAG, "download fail:" + e);
      return false;
    }

    return true;
  }

}
