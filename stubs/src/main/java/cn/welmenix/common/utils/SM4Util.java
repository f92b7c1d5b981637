// Stand-in for the push core's SM4 (CBC, PKCS7 padding) through BouncyCastle.
package cn.welmenix.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SM4Util {

  /** The core's key and IV for push payloads. */
  private static final String MESSAGE_KEY = "wMx7PushMsgKey16";
  private static final String MESSAGE_IV = "wMx7PushMsgIv_16";

  public static byte[] encryptBytes(byte[] data, String key, String iv) throws Exception {
    return crypt(true, data, key, iv);
  }

  public static byte[] decryptBytes(byte[] data, String key, String iv) throws Exception {
    return crypt(false, data, key, iv);
  }

  /** Base64 text, SM4-decrypted with the message key, to UTF-8; null when it does not decode. */
  public static String decodeMessage(String message) {
    try {
      byte[] plain = decryptBytes(Base64.decode(message, Base64.DEFAULT), MESSAGE_KEY, MESSAGE_IV);
      return new String(plain, StandardCharsets.UTF_8);
    } catch (Throwable e) {
      return null;
    }
  }

  /** What the push server does to a payload: the reverse of decodeMessage. */
  public static String encodeMessage(String message) throws Exception {
    byte[] secret = encryptBytes(message.getBytes(StandardCharsets.UTF_8), MESSAGE_KEY, MESSAGE_IV);
    return Base64.encodeToString(secret, Base64.NO_WRAP);
  }

  private static byte[] crypt(boolean encrypt, byte[] data, String key, String iv) throws Exception {
    PaddedBufferedBlockCipher cipher =
        new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
    cipher.init(encrypt, new ParametersWithIV(
        new KeyParameter(key.getBytes(StandardCharsets.UTF_8)), iv.getBytes(StandardCharsets.UTF_8)));
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    int length = cipher.processBytes(data, 0, data.length, out, 0);
    length += cipher.doFinal(out, length);
    byte[] result = new byte[length];
    System.arraycopy(out, 0, result, 0, length);
    return result;
  }
}
