/*
 * Stores sound-push settings in a private SharedPreferences file whose name ends with the app key
 * from MTGlobal, so each app key gets its own file. Each getter/setter pair opens that file
 * through a static cache and reads or writes one key. Writes use commit(), which blocks until the
 * value is written. Response body and last time are kept per language, under keys that carry the
 * language string with its spaces removed.
 */
package cn.welmenix.push.oth.sound.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.welmenix.common.global.MTGlobal;

import java.util.HashMap;
import java.util.Map;

public class OTHSoundConfig {

    private static final String NAME = "cn.welmenix.oth.sound";
    /**
     * Caches opened preference files by full file name, so later calls with the same app key reuse
     * the instance instead of calling getSharedPreferences again.
     */
    private static Map<String, SharedPreferences> mapSharedPreferences = new HashMap<>();

    private static final String LAST_SIGN_SOUND = "lss";

    private static final String RESPONSE_BODY = "rb";
    private static final String ENABLE_SOUND = "es";
    private static final String LAST_TIME = "lt";

    private static SharedPreferences getSharedPreferences(Context context) {
        // Example: app key "abc" gives the file name "cn.welmenix.oth.sound.abc".
        String name = NAME + "." + MTGlobal.getAppKey(context);
        SharedPreferences sharedPreferences = mapSharedPreferences.get(name);
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            mapSharedPreferences.put(name, sharedPreferences);
        }
        return sharedPreferences;
    }

    /**
     * put/get lastSignSound
     */
    public static String getLastSignSound(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Gives an empty string when nothing has been stored yet.
        return sharedPreferences.getString(LAST_SIGN_SOUND, "");
    }

    public static void setLastSignSound(Context context, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putString(LAST_SIGN_SOUND, value).commit();
    }

    /**
     * put/get response body by lan
     */
    public static String getResponseBody(Context context, String lan) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Language "zh CN" maps to key "rb_zhCN"; because spaces are dropped, "zh CN" and "zhCN"
        // share one entry. Gives an empty string if no body is stored.
        return sharedPreferences.getString(RESPONSE_BODY + "_" + withoutSpaces(lan), "");
    }

    public static void setResponseBody(Context context, String lan, String body) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putString(RESPONSE_BODY + "_" + withoutSpaces(lan), body).commit();
    }

    /**
     * put/get whether push text-to-speech is enabled
     */
    public static boolean getEnablePushTextToSpeech(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Disabled until a value has been set.
        return sharedPreferences.getBoolean(ENABLE_SOUND, false);
    }

    public static void setEnablePushTextToSpeech(Context context, boolean enablePushTextToSpeech) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLE_SOUND, enablePushTextToSpeech).commit();
    }

    /**
     * put/get last time by lan
     */
    public static long getLastTime(Context context, String lan) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Gives 0 when no time is stored for that language.
        return sharedPreferences.getLong(LAST_TIME + "_" + withoutSpaces(lan), 0);
    }

    public static void setLastTime(Context context, String lan, long lastTime) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putLong(LAST_TIME + "_" + withoutSpaces(lan), lastTime).commit();
    }


    /**
     * Null or empty input comes back unchanged; a null language then concatenates as "null",
     * giving keys such as "lt_null".
     */
    private static String withoutSpaces(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        return data.replace(" ", "");
    }
}
