/*
 * Turns a downloaded sound pack into files. aesDecrypt streams the encrypted file through an
 * AES/CBC cipher keyed from the pack's md5 string and writes a plain zip. unzip then writes each
 * entry of that zip below a folder. Both copy through HttpUtil.copy.
 */
package cn.welmenix.push.oth.sound.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts and unpacks the sound pack.
 */
public class FileUtil {

  /**
   * The pack is AES/CBC/PKCS5Padding: the key is the first 16 characters of the pack's md5, the IV
   * the last 16.
   */
  private static Cipher packCipher(int mode, String md5) throws Exception {
    // md5 must give at least 32 bytes in UTF-8, which a hex md5 gives exactly. With fewer, the key
    // or IV spec throws IllegalArgumentException.
    byte[] text = md5.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(text, 0, 16, "AES"), new IvParameterSpec(text, 16, 16));
    return cipher;
  }

  public static File aesDecrypt(File in, File out, String md5) throws Exception {
    Cipher cipher = packCipher(Cipher.DECRYPT_MODE, md5);
    // CipherInputStream decrypts as it is read and removes the padding at the end. The out file is
    // overwritten.
    try (InputStream input = new CipherInputStream(new FileInputStream(in), cipher);
         OutputStream output = new FileOutputStream(out)) {
      HttpUtil.copy(input, output);
    }
    return out;
  }

  /**
   * Every entry into dir.
   */
  public static void unzip(File zip, File dir) throws IOException {
    try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        File file = new File(dir, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
          continue;
        }
        // Creates the parent folders, since an entry's folder may come later in the zip or have no
        // entry of its own.
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
          // The zip stream reads only the current entry and is left open for the next
          // getNextEntry.
          HttpUtil.copy(input, output);
        }
      }
    }
  }
}
