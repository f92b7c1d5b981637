// Stand-in for the sound pack server, which can't be had: a small HTTP server on 127.0.0.1 that
// serves a pack made from a folder of sound files for one language.
package cn.welmenix.stub.server;

import android.util.Base64;

import cn.welmenix.common.utils.AESUtil;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.common.utils.StringUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SoundServer {

  private final HttpServer server;
  private final String lan;
  private final String md5;
  private final byte[] pack;
  private final AtomicInteger requests = new AtomicInteger();

  /** Zips the folder's files, encrypts the zip and serves it on a free port. */
  public SoundServer(File folder, String lan) throws Exception {
    this.lan = lan;
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (File file : folder.listFiles()) {
        out.putNextEntry(new ZipEntry(file.getName()));
        out.write(Files.readAllBytes(file.toPath()));
        out.closeEntry();
      }
    }
    md5 = StringUtil.digest("MD5", zip.toByteArray());
    // The pack's cipher: AES/CBC, key the md5's first 16 characters, IV its last 16.
    byte[] text = md5.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(text, 0, 16, "AES"), new IvParameterSpec(text, 16, 16));
    pack = cipher.doFinal(zip.toByteArray());

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/dl_audio_res", this::request);
    server.createContext("/pack/", exchange -> answer(exchange, pack));
    server.start();
  }

  public String getAddress() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public String getMd5() {
    return md5;
  }

  public int getRequestCount() {
    return requests.get();
  }

  public void stop() {
    server.stop(0);
  }

  private void request(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    try {
      // Basic base64url("uid:sha1:key"); the body is SM4 with that key and the client's IV.
      String basic = exchange.getRequestHeaders().getFirst("Authorization").substring("Basic ".length());
      String token = new String(Base64.decode(basic, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
      String key = token.split(":")[2];
      String iv = AESUtil.getIv(
          new String(new byte[] {
              11, 13, 18, 80,
              82, 81, 82, 86,
              82, 87, 82, 84,
              3, 50, 9, 67
          }, StandardCharsets.UTF_8),
          'b');
      byte[] body = SM4Util.decryptBytes(exchange.getRequestBody().readAllBytes(), key, iv);
      JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String requestLan = request.optString("lan");
      JSONObject response = new JSONObject();
      if (!lan.equals(requestLan)) {
        response.put("code", 2001).put("content", new JSONObject().put("lan", requestLan));
      } else if (md5.equals(request.optString("sign"))) {
        response.put("code", 2002);
      } else {
        response.put("code", 2000).put("content", new JSONObject()
            .put("ar", getAddress() + "/pack/" + md5 + ".e").put("md5", md5).put("lan", lan));
      }
      answer(exchange, response.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
    }
  }

  private static void answer(HttpExchange exchange, byte[] data) throws IOException {
    exchange.sendResponseHeaders(200, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }
}
