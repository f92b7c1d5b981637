/*
 * Tests OTHSound's download and playback through the bus against a SoundServer serving two small
 * files from the cache folder. OTHSound and an observer recording each 3400 that reaches the main
 * process are registered once. Each test gets a fresh app key, so preferences and the pack folder
 * start empty, signs in, and starts a new server that tearDown stops. A download is triggered by
 * 3400 with the enable flag and an address list, and the pack lands in filesDir/key/en/md5_f.
 * Playback is watched through ShadowMediaPlayer's media info provider, with the clock stepped to
 * end each one-second file.
 */
package cn.welmenix.push.oth.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.core.global.MTCoreGlobal;
import cn.welmenix.push.oth.sound.business.OTHDownloadBusiness;
import cn.welmenix.push.oth.sound.business.SoundJson;
import cn.welmenix.push.oth.sound.cache.OTHSoundConfig;
import cn.welmenix.stub.server.SoundServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OTHSoundTest {

  private static final List<Integer> mainProcess = Collections.synchronizedList(new ArrayList<>());
  /**
   * Counts setUp calls. It is zero only before the first call, where registration happens, and
   * then names the test's key; for example, the third test uses "key3".
   */
  private static int appKeys;
  private Application app;
  private SoundServer server;

  @Before
  public void setUp() throws Exception {
    if (appKeys++ == 0) {
      MTCommonPrivatesApi.register(new OTHSound());
      // The core's own observer in the main process: sees what OTHSound sends there.
      MTCommonPrivatesApi.register(new MTObserver() {
        public String[] getThreadName() { return new String[0]; }
        public boolean isSupport(int what) { return what == 3400; }
        public void dispatchMessage(Context context, int what, Bundle bundle) {
          // Records what for a null bundle and -what otherwise, so tests can tell whether 3400
          // carried a bundle.
          mainProcess.add(bundle == null ? what : -what);
        }
      });
    }
    app = RuntimeEnvironment.getApplication();
    // A new app key each test: OTHSoundConfig keeps its preferences per key.
    Bundle metaData = new Bundle();
    metaData.putString("WELMENIX_APPKEY", "key" + appKeys);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
    // Signed in as user 42, since noUserSendsNothing shows that user 0 stops the request.
    MTCoreGlobal.signIn(42, "secret", Collections.emptyList());
    File folder = new File(app.getCacheDir(), "sounds");
    folder.mkdirs();
    Files.write(new File(folder, "a.e").toPath(), "first".getBytes());
    Files.write(new File(folder, "b.e").toPath(), "second".getBytes());
    // The md5 of the pack built from these two files is the sign the download stores.
    server = new SoundServer(folder, "en");
    // As on a device: a call in the wrong state throws.
    ShadowMediaPlayer.setCreateListener(
        (player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Bundle download(String address) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("oth_sound_enable_set", true);
    bundle.putStringArrayList("get_http_address", new ArrayList<>(Arrays.asList(address)));
    return bundle;
  }

  private File pack() {
    // Follows appKeys and the server's md5, so each test looks in its own folder.
    return new File(app.getFilesDir(), "key" + appKeys + "/en/" + server.getMd5() + "_f");
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times at 50 ms intervals, then asserts the condition.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void messagesReachOTHSound() throws Exception {
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3796, new Bundle());
    // A positive 3400 entry means 3796 made OTHSound send 3400 with no bundle.
    await(() -> mainProcess.contains(3400));

    Bundle enable = new Bundle();
    enable.putBoolean("oth_sound_enable_set", true);
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3401, enable);
    await(() -> OTHSoundConfig.getEnablePushTextToSpeech(app));
    // 3401 without the flag leaves the setting as it was, so it is still true after the wait.
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3401, new Bundle());
    Thread.sleep(300);
    assertTrue(OTHSoundConfig.getEnablePushTextToSpeech(app));
  }

  @Test
  public void downloadInstallsThePackOncePerDay() throws Exception {
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3400, download(server.getAddress()));
    await(() -> new File(pack(), "b.e").isFile());
    assertEquals("first", new String(Files.readAllBytes(new File(pack(), "a.e").toPath())));
    await(() -> server.getMd5().equals(OTHSoundConfig.getLastSignSound(app)));
    assertTrue(OTHSoundConfig.getResponseBody(app, "en").contains(server.getMd5()));
    assertTrue(OTHSoundConfig.getLastTime(app, "en") > 0);

    // A second 3400 on the same day sends no new request, so the server counts one.
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3400, download(server.getAddress()));
    Thread.sleep(300);
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void answersWithoutAPackLeaveNoneAndWaitADay() throws Exception {
    OTHSoundConfig.setEnablePushTextToSpeech(app, true);
    // 2002: the installed sign is the server's md5.
    OTHSoundConfig.setLastSignSound(app, server.getMd5());
    // Called directly, and the asserts follow with no wait.
    OTHDownloadBusiness.start(app, download(server.getAddress()));
    assertFalse(pack().exists());
    assertTrue(OTHSoundConfig.getLastTime(app, "en") > 0);

    // 2001: no pack for the device's language.
    RuntimeEnvironment.setQualifiers("fr");
    OTHSoundConfig.setResponseBody(app, "fr", "old");
    OTHDownloadBusiness.start(app, download(server.getAddress()));
    // For a language with no pack, the stored body and sign are emptied but the time is still set.
    // That makes two requests in this test, one per language.
    assertEquals("", OTHSoundConfig.getResponseBody(app, "fr"));
    assertEquals("", OTHSoundConfig.getLastSignSound(app));
    assertTrue(OTHSoundConfig.getLastTime(app, "fr") > 0);
    assertEquals(2, server.getRequestCount());
  }

  @Test
  public void noUserSendsNothing() {
    OTHSoundConfig.setEnablePushTextToSpeech(app, true);
    MTCoreGlobal.signIn(0, "", Collections.emptyList());
    OTHDownloadBusiness.start(app, download(server.getAddress()));
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void failedAddressesRetryIn5Seconds() throws Exception {
    // A server that is started and then stopped gives an address where nothing answers.
    SoundServer down = new SoundServer(new File(app.getCacheDir(), "sounds"), "en");
    down.stop();
    MTCoreGlobal.signIn(42, "secret", Arrays.asList(down.getAddress()));
    Bundle bundle = download(down.getAddress());
    // An empty list in the bundle, so the addresses come from signIn's list.
    bundle.putStringArrayList("get_http_address", new ArrayList<>());
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3400, bundle);
    // Lets the failed attempt finish before the sign-in address is changed.
    Thread.sleep(1000);
    // The core's address now answers; the retry takes it and installs the pack.
    MTCoreGlobal.signIn(42, "secret", Arrays.asList(server.getAddress()));
    assertFalse(pack().exists());
    // The retry waits on the fake clock, and five seconds of it trigger the retry.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    await(() -> new File(pack(), "a.e").isFile());
  }

  @Test
  public void responseBodyStoresAndUnpacks() throws Exception {
    // A code 2000 answer whose content names the pack url, md5 and language. responseBody stores
    // it under "en" and installs the pack.
    String answer = "{\"code\":2000,\"content\":{\"ar\":\"" + server.getAddress() + "/pack/x.e\",\"md5\":\""
        + server.getMd5() + "\",\"lan\":\"en\"}}";
    assertTrue(OTHDownloadBusiness.responseBody(app, SoundJson.fromJson(answer)));
    assertEquals(answer, OTHSoundConfig.getResponseBody(app, "en"));
    assertTrue(new File(pack(), "b.e").isFile());
  }

  /** Installs the pack through message 3400, and records what the MediaPlayer is given; it fails to read the files named. */
  private List<String> installAndPlay(String... unreadable) throws InterruptedException {
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3400, download(server.getAddress()));
    await(() -> !OTHSoundConfig.getLastSignSound(app).isEmpty());
    List<String> played = Collections.synchronizedList(new ArrayList<>());
    // Records each source that matches a pack file. A null MediaInfo for a listed name makes
    // reading that file fail, and every other file lasts 1000 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      for (String name : new String[] {"a.e", "b.e"}) {
        if (source.equals(DataSource.toDataSource(new File(pack(), name).getAbsolutePath()))) {
          played.add(name);
          if (Arrays.asList(unreadable).contains(name)) {
            return null;
          }
        }
      }
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });
    return played;
  }

  private void speak(String message) {
    Bundle bundle = new Bundle();
    bundle.putString("message", message);
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3402, bundle);
  }

  /**
   * Builds the 3402 message JSON. For example, speech(1, "b.e", "a.e") gives n_is_speech 1, n_lan
   * en and n_speech_order ["b.e","a.e"].
   */
  private static String speech(int isSpeech, String... names) {
    return "{\"m_content\":{\"n_is_speech\":" + isSpeech + ",\"n_lan\":\"en\",\"n_speech_order\":[\""
        + String.join("\",\"", names) + "\"]}}";
  }

  @Test
  public void speaksTheFilesInOrder() throws Exception {
    List<String> played = installAndPlay();
    speak(speech(1, "b.e", "a.e"));
    await(() -> played.size() == 1);
    assertEquals("b.e", played.get(0));
    // 1100 ms passes the first file's 1000 ms, so the second file starts.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
    await(() -> played.size() == 2);
    assertEquals(Arrays.asList("b.e", "a.e"), played);
  }

  @Test
  public void speaksAgainAfterAFileFails() throws Exception {
    List<String> played = installAndPlay("b.e");
    // Each failure releases the player; ending on one leaves the queue empty for the next test.
    speak(speech(1, "b.e"));
    speak(speech(1, "a.e", "b.e"));
    // The clock steps on each look, so a.e's end comes whenever its start does.
    await(() -> {
      ShadowSystemClock.advanceBy(Duration.ofMillis(100));
      return played.size() == 3;
    });
    // The failed b.e from the first message is recorded, followed by a.e and b.e from the second.
    assertEquals(Arrays.asList("b.e", "a.e", "b.e"), played);
  }

  @Test
  public void speaksNothingForBadMessages() throws Exception {
    List<String> played = installAndPlay();
    // An unknown file, a name containing "..", speech flag 0, and speech turned off each stop the
    // whole message, so not even a.e is played.
    speak(speech(1, "a.e", "c.e"));
    speak(speech(1, "a.e", "../x"));
    speak(speech(0, "a.e"));
    OTHSoundConfig.setEnablePushTextToSpeech(app, false);
    speak(speech(1, "a.e"));
    Thread.sleep(500);
    assertTrue(played.isEmpty());
  }
}
