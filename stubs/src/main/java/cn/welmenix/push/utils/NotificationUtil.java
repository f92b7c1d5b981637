// Stand-in for the push core's notification helpers.
package cn.welmenix.push.utils;

import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationUtil {

  /** The core's message id: "msg_id", or "_j_msgid" in older payloads. */
  public static String getMessageId(JSONObject json) {
    String id = json.optString("msg_id");
    return id.isEmpty() ? json.optString("_j_msgid") : id;
  }

  /** Each value as its text; an empty bundle for null. */
  public static Bundle convertJsonToBundle(JSONObject json) {
    Bundle bundle = new Bundle();
    if (json != null) {
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        bundle.putString(key, json.optString(key));
      }
    }
    return bundle;
  }

  public static Intent parseUri(String uri) {
    try {
      return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    } catch (Throwable e) {
      return null;
    }
  }
}
