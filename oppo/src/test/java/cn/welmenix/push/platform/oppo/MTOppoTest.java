/*
 * Tests MTOppo and its callbacks through the bus. A static queue receives every 3021 and 3022 from
 * an observer registered once beside MTOppo. init sends 3101 with a fixed app id and key and an
 * optional secret. A supported init yields a token and a 3008/3901 report twice, first from the
 * registration callback (from 2) and then from the init itself (from 1), with the region taken
 * from the locale.
 */
package cn.welmenix.push.platform.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.platform.oppo.business.MTOppoBusiness;
import cn.welmenix.push.platform.oppo.callback.MTOppoCallback;
import cn.welmenix.push.platform.oppo.callback.MTOppoCallbackImp;

import com.heytap.msp.push.HeytapPushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MTOppoTest {

  private static BlockingQueue<Bundle> main;
  private Application app;

  @Before
  public void setUp() {
    if (main == null) {
      main = new LinkedBlockingQueue<>();
      MTCommonPrivatesApi.register(new MTOppo());
      // The core in the main process: what reaches it, with "what" added to the bundle.
      MTCommonPrivatesApi.register(new MTObserver() {
        public String[] getThreadName() { return new String[0]; }
        public boolean isSupport(int what) { return what == 3021 || what == 3022; }
        public void dispatchMessage(Context context, int what, Bundle bundle) {
          bundle.putInt("what", what);
          main.add(bundle);
        }
      });
    }
    main.clear();
    // Cleared before each test, because initBranches installs its own callback factory.
    MTOppoCallback.setICallBackResultServiceRegister(null);
    app = RuntimeEnvironment.getApplication();
  }

  private void init(String maker, String secret) {
    ShadowBuild.setManufacturer(maker);
    Bundle bundle = new Bundle();
    bundle.putString("OPPO_APPID", "op-3021");
    bundle.putString("OPPO_APPKEY", "op-key");
    if (secret != null) {
      bundle.putString("OPPO_APPSECRET", secret);
    }
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, bundle);
  }

  private static Bundle next() throws InterruptedException {
    return main.poll(5, TimeUnit.SECONDS);
  }

  private static void assertNothing() throws InterruptedException {
    assertNull(main.poll(300, TimeUnit.MILLISECONDS));
  }

  /**
   * Takes the next message itself and checks platform byte 4 together with code, mCode, type and
   * from.
   */
  private static void assertNode(int code, int mCode, int type, int from) throws InterruptedException {
    Bundle node = next();
    assertEquals(3022, node.getInt("what"));
    assertEquals(4, node.getByte("platform"));
    assertEquals(Arrays.asList(code, mCode, type, from), Arrays.asList(node.getInt("code"),
        node.getInt("mCode"), node.getInt("type"), node.getInt("from")));
  }

  private static void assertToken(String region, int from) throws InterruptedException {
    Bundle token = next();
    assertEquals(3021, token.getInt("what"));
    PlatformTokenMessage message = token.getParcelable("message");
    assertEquals(4, message.getPlatform());
    // The token equals the id HeytapPushManager last registered. The region is "GLOBAL" by default
    // and "CN" after the zh-rCN qualifier.
    assertEquals(HeytapPushManager.getRegisterID(), message.getToken());
    assertEquals(region, message.getRegion());
    assertNode(3008, 0, 3901, from);
  }

  @Test
  public void initRegistersAndSendsTheToken() throws Exception {
    init("oppo", "op-secret");
    // The callback's pair (from 2) comes before the init's own pair (from 1).
    assertToken("GLOBAL", 2);
    assertToken("GLOBAL", 1);
    RuntimeEnvironment.setQualifiers("zh-rCN");
    init("OPPO", "op-secret");
    assertToken("CN", 2);
    assertToken("CN", 1);
    // After the locale change, the register id carries the region as its prefix.
    assertTrue(HeytapPushManager.getRegisterID().startsWith("CN_"));
  }

  @Test
  public void initBranches() throws Exception {
    List<String> registered = new ArrayList<>();
    // Overriding onRegister without calling the parent drops the from-2 token and report, so only
    // the init's own pair follows.
    MTOppoCallback.setICallBackResultServiceRegister(context -> new MTOppoCallbackImp(context) {
      @Override
      public void onRegister(int code, String id, String appPackage, String callBackPkgName) {
        registered.add(id);
      }
    });
    Bundle metaData = new Bundle();
    metaData.putString("OPPO_APPSECRET", "op-from-manifest");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
    // With no secret in the bundle, the secret is read from meta-data.
    init("OPPO", null);
    assertToken("GLOBAL", 1);
    assertEquals(Arrays.asList(HeytapPushManager.getRegisterID()), registered);

    // The wrong maker gets 3002/3900 and starts no new registration.
    init("Xiaomi", "op-secret");
    assertNode(3002, 0, 3900, 1);
    assertEquals(1, registered.size());

    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = null;
    // With neither meta-data nor a secret, nothing is reported.
    init("OPPO", null);
    assertNothing();
  }

  @Test
  public void resumePauseAndPermissionNeedASupportedInit() throws Exception {
    init("vivo", "op-secret");
    assertNode(3002, 0, 3900, 1);
    // Before a supported init, pausing and requesting permission do nothing, and the request count
    // stays 0.
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3103, null);
    MTOppoBusiness.getInstance().requestNotificationPermission(app);
    assertNothing();
    assertEquals(0, HeytapPushManager.getPermissionRequests());

    init("OPPO", "op-secret");
    assertToken("GLOBAL", 2);
    assertToken("GLOBAL", 1);
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3103, null);
    // The pause is reported as 3102/3903 from 0, and the resume as 3101/3902.
    assertNode(3102, 0, 3903, 0);
    assertTrue(HeytapPushManager.isPaused());
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3102, null);
    assertNode(3101, 0, 3902, 0);
    assertFalse(HeytapPushManager.isPaused());
    MTOppoBusiness.getInstance().requestNotificationPermission(app);
    assertEquals(1, HeytapPushManager.getPermissionRequests());
  }

  @Test
  public void callbackErrorsAreReported() throws Exception {
    MTOppoCallbackImp callback = new MTOppoCallbackImp(app);
    // A register failure of -3 gives mCode -3, and onError passes its own code through. Result 0
    // with an empty id is still a 3004 with mCode 0.
    callback.onRegister(-3, null, "p", "p");
    assertNode(3004, -3, 3900, 2);
    callback.onError(14, "bad", "p", "p");
    assertNode(3004, 14, 3900, 2);
    callback.onRegister(0, "", "p", "p");
    assertNode(3004, 0, 3900, 2);
  }
}
