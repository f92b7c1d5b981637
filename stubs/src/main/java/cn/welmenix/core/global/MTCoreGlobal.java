// Stand-in for the push core's sign-in state (a sign-in service): the host's sign-in writes it.
package cn.welmenix.core.global;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MTCoreGlobal {

  private static volatile long userId;
  private static volatile String password = "";
  private static volatile List<String> httpAddress = new ArrayList<>();

  /** What the core keeps after it signs in; user id 0 means not signed in. */
  public static void signIn(long uid, String pwd, List<String> addresses) {
    userId = uid;
    password = pwd;
    httpAddress = new ArrayList<>(addresses);
  }

  public static List<String> getHttpAddress(Context context) {
    return httpAddress;
  }

  public static long getUserId(Context context) {
    return userId;
  }

  public static String getPassword(Context context) {
    return password;
  }
}
