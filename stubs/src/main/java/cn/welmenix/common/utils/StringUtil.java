// Stand-in for the push core's digests: lower-case hex MD5 and SHA-1.
package cn.welmenix.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class StringUtil {

  public static String getMD5Utf8(String text) {
    return digest("MD5", text.getBytes(StandardCharsets.UTF_8));
  }

  public static String getBytesSHA1(byte[] data) {
    return digest("SHA-1", data);
  }

  public static String getBytesSHA1(String text) {
    return getBytesSHA1(text.getBytes(StandardCharsets.UTF_8));
  }

  public static String digest(String algorithm, byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
