// Stand-in for the push core's key helpers.
package cn.welmenix.common.utils;

import java.security.SecureRandom;

public class AESUtil {

  private static final SecureRandom RANDOM = new SecureRandom();

  public static int generateSeed() {
    return RANDOM.nextInt(Integer.MAX_VALUE);
  }

  /** 16 hex characters of the seed's MD5: an SM4 key of 16 bytes. */
  public static String getMd5AesKey(int seed) {
    return StringUtil.getMD5Utf8(String.valueOf(seed)).substring(0, 16);
  }

  /** Gives its string back as it is. */
  public static String getIv(String iv, char type) {
    return iv;
  }
}
