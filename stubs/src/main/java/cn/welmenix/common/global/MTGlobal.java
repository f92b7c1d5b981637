// Stand-in for the push core's global settings: the app's manifest meta-data.
package cn.welmenix.common.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MTGlobal {

  private static final String APP_KEY = "WELMENIX_APPKEY";

  public static String getAppKey(Context context) {
    return getMetaData(context, APP_KEY);
  }

  public static String getMetaData(Context context, String name) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      if (metaData == null || metaData.get(name) == null) {
        return null;
      }
      return String.valueOf(metaData.get(name));
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
