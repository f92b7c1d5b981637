/*
 * Makes the two HTTP calls for the sound pack with HttpURLConnection. post sends a body with an
 * Authorization header and returns the status with the response text, while download saves a GET
 * response to a file. Neither throws: post reports failure as status -1 with the exception text,
 * and download as null. copy is the shared 8 KB stream pump, which FileUtil also uses.
 */
package cn.welmenix.push.oth.sound.util;

import android.content.Context;
import android.util.Pair;

import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.log.MTCommonLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection calls for the sound pack: the request and the pack download.
 */
public class HttpUtil {

  private static final String TAG = "HttpUtil";
  /**
   * Ten seconds, used for both connect and read in post. download takes its own timeout.
   */
  private static final int TIMEOUT = 10 * 1000;

  /**
   * POSTs the body with the Authorization header. An I/O failure gives status -1, so the caller
   * moves on to the next address.
   */
  public static Pair<Integer, String> post(Context context, String url, String authorization, byte[] body) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", authorization);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int status = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null. The text is
      // then empty, for example (500, "").
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream stream = in) {
          copy(stream, text);
        }
      }
      // The status is returned as it is, and the caller decides what counts as success.
      return new Pair<>(status, new String(text.toByteArray(), MTCommonConstants.UTF_8));
    } catch (Throwable e) {
      MTCommonLog.w(TAG, "post fail:" + e);
      // Catches Throwable, so anything that fails during the call becomes (-1, exception text).
      return new Pair<>(-1, String.valueOf(e));
    } finally {
      // Runs on every path, so the connection is closed after both success and failure.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * GETs the url into path, making its folders. Null on any failure.
   */
  public static File download(String url, int timeoutMs, String path) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      // Any status other than 200, for example 206, returns null before a file is created.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        MTCommonLog.w(TAG, "download code:" + connection.getResponseCode());
        return null;
      }
      File file = new File(path);
      File parent = file.getParentFile();
      // Creates a missing parent folder. If that fails, download returns null without writing.
      if (parent != null && !parent.exists() && !parent.mkdirs()) {
        return null;
      }
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      return file;
    } catch (Throwable e) {
      MTCommonLog.w(TAG, "download fail:" + e);
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Copies until the end of the stream. Neither stream is closed here, because the callers own
   * them.
   */
  static void copy(InputStream in, OutputStream out) throws java.io.IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
