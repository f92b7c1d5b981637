/*
 * Drives the whole chain in one Robolectric test. It fakes the maker and the app meta-data, signs
 * in, and starts a SoundServer over the given folder. It registers the sound part, four platform
 * parts and an observer that prints every message. It then sends 3101 and waits for four distinct
 * 3022 reports, sends 3400 to install the server's pack, and sends 3402 asking to speak the named
 * files in order. Each stage waits on the previous one through await, and the played list is
 * filled by the MediaPlayer shadow while the fake clock is stepped so that each file ends.
 */
package cn.welmenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.core.global.MTCoreGlobal;
import cn.welmenix.push.global.MTJpushGlobal;
import cn.welmenix.push.oth.sound.OTHSound;
import cn.welmenix.push.oth.sound.cache.OTHSoundConfig;
import cn.welmenix.push.platform.honor.MTHonor;
import cn.welmenix.push.platform.mi.MTMi;
import cn.welmenix.push.platform.oppo.MTOppo;
import cn.welmenix.push.platform.vivo.MTVivo;
import cn.welmenix.stub.server.SoundServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The host's part: device, app meta-data, sign-in, sound server, bus, then the parts' starts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HostedRun {

  @Test
  public void run() throws Exception {
    // Index 0 is the maker, index 1 the sound folder, and the rest are the files to speak. For
    // example, "honor dir a.e b.e" gives the phrase [a.e, b.e].
    String[] args = System.getProperty(Example.ARGS).split("\n");
    List<String> phrase = Arrays.asList(args).subList(2, args.length);
    Application app = RuntimeEnvironment.getApplication();
    ShadowBuild.setManufacturer(args[0]);
    Bundle metaData = new Bundle();
    metaData.putString("WELMENIX_APPKEY", "example-app-key");
    metaData.putString("com.hihonor.push.app_id", "104400001");
    metaData.putString("XIAOMI_APPID", "mi-2882303761");
    metaData.putString("XIAOMI_APPKEY", "mi-5412345678");
    metaData.putString("OPPO_APPID", "op-30211");
    metaData.putString("OPPO_APPKEY", "op-example-key");
    metaData.putString("OPPO_APPSECRET", "op-example-secret");
    metaData.putString("com.vivo.push.app_id", "105500001");
    metaData.putString("com.vivo.push.api_key", "example-vivo-key");
    // Placed on the package's application info, where the parts that read meta-data look for these
    // keys. It is set before any message is sent.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
    // Signs in before the download starts, since OTHSoundTest shows that with user 0 no request
    // reaches the server.
    MTCoreGlobal.signIn(1001, "example-password", Collections.emptyList());
    SoundServer server = new SoundServer(new File(args[1]), MTJpushGlobal.getUserLanguage(app));

    // Synchronized because observers may be called off the test thread. Being a set, it counts
    // each platform byte once, however many 3022 reports that platform sends.
    Set<Byte> reported = Collections.synchronizedSet(new HashSet<>());
    for (MTObserver part : new MTObserver[] {new OTHSound(), new MTHonor(), new MTMi(), new MTOppo(), new MTVivo()}) {
      MTCommonPrivatesApi.register(part);
    }
    // Accepts every message in isSupport, so it prints all traffic and collects the platform byte
    // of each 3022.
    MTCommonPrivatesApi.register(new MTObserver() {
      public String[] getThreadName() { return new String[0]; }
      public boolean isSupport(int what) { return true; }
      public void dispatchMessage(Context context, int what, Bundle bundle) {
        System.out.println(what + " " + bundle);
        if (what == 3022) {
          reported.add(bundle.getByte("platform"));
        }
      }
    });

    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, new Bundle());
    // Each platform part answers 3101 with a 3022 even when the maker does not match (the tests'
    // 3002 case), so four distinct bytes are expected whatever the maker is.
    await(() -> reported.size() == 4);

    Bundle download = new Bundle();
    download.putBoolean("oth_sound_enable_set", true);
    // The server's address is the only download address.
    download.putStringArrayList("get_http_address", new ArrayList<>(Arrays.asList(server.getAddress())));
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3400, download);
    // Installation is done once the stored sign equals the md5 of the pack the server serves.
    await(() -> server.getMd5().equals(OTHSoundConfig.getLastSignSound(app)));

    // The install folder is files dir / app key / user language / md5 followed by "_f". This is
    // the same layout OTHSoundTest's pack() expects.
    File pack = new File(app.getFilesDir(), "example-app-key/" + MTJpushGlobal.getUserLanguage(app)
        + "/" + server.getMd5() + "_f");
    List<String> played = Collections.synchronizedList(new ArrayList<>());
    // What a device's decoder would tell of each file: a one-second sound.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      for (String name : phrase) {
        if (source.equals(DataSource.toDataSource(new File(pack, name).getAbsolutePath()))) {
          played.add(name);
          break;
        }
      }
      // The MediaInfo duration is 1000 ms, so one 1000 ms step of the fake clock ends a file.
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });
    Bundle speak = new Bundle();
    speak.putString("message", new JSONObject().put("m_content", new JSONObject().put("n_is_speech", 1)
        .put("n_lan", MTJpushGlobal.getUserLanguage(app)).put("n_speech_order", new JSONArray(phrase))).toString());
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3402, speak);
    // A soft wait: if nothing plays, the run does not fail and the loop below is skipped.
    if (!waitFor(() -> !played.isEmpty())) {
      System.out.println("nothing was played");
    }
    // Waits for each file in turn. For example, three names need played sizes of 1, 2 and 3.
    for (int i = 0; i < phrase.size() && !played.isEmpty(); i++) {
      final int count = i + 1;
      // A step taken before the player starts its file is lost, so the clock steps on each look.
      await(() -> {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        return played.size() >= count;
      });
      // await has ensured that index i exists. It is the i-th file the player was given.
      System.out.println("played: " + played.get(i));
    }
    server.stop();
  }

  /**
   * Fails the run on timeout, whereas waitFor, used for the soft check, only returns false.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    if (!waitFor(condition)) {
      throw new AssertionError("timed out");
    }
  }

  private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms up to 200 times, about ten seconds. A condition with a side effect, such
    // as the clock step, runs once per look.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    // Checks once more, so a condition met during the last sleep still counts.
    return condition.getAsBoolean();
  }
}
