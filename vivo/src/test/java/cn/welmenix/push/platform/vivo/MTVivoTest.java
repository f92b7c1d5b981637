/*
 * Tests drive the vivo module through the common message bus under Robolectric. Each test sets the
 * device maker and vivo meta-data, sends a command to the main process, then reads reports from a
 * queue that a test observer fills. Token reports arrive as what 3021, state nodes as 3022 and
 * foreground messages as 3303.
 */
package cn.welmenix.push.platform.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.common.utils.StringUtil;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.platform.vivo.callback.MTVivoCallback;

import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;

import java.util.Arrays;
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
public class MTVivoTest {

  private static BlockingQueue<Bundle> main;
  private Application app;
  private final MTVivoCallback receiver = new MTVivoCallback();

  @Before
  public void setUp() {
    // The module and observer are registered only on the first setUp, and the static queue
    // outlives each test, so clear drops whatever an earlier test left behind.
    if (main == null) {
      main = new LinkedBlockingQueue<>();
      MTCommonPrivatesApi.register(new MTVivo());
      // The core in the main process: what reaches it, with "what" added to the bundle.
      MTCommonPrivatesApi.register(new MTObserver() {
        public String[] getThreadName() { return new String[0]; }
        public boolean isSupport(int what) { return what == 3021 || what == 3022 || what == 3303; }
        public void dispatchMessage(Context context, int what, Bundle bundle) {
          bundle.putInt("what", what);
          main.add(bundle);
        }
      });
    }
    main.clear();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * The app id is always 105, which feeds the expected token, and the API key may be null, which
   * initBranches uses.
   */
  private void init(String maker, String apiKey) {
    ShadowBuild.setManufacturer(maker);
    Bundle metaData = new Bundle();
    metaData.putString("com.vivo.push.app_id", "105");
    metaData.putString("com.vivo.push.api_key", apiKey);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, null);
  }

  private static Bundle next() throws InterruptedException {
    // Gives null after five seconds with no report, so a missing report fails in the caller on the
    // null bundle.
    return main.poll(5, TimeUnit.SECONDS);
  }

  private static void assertNothing() throws InterruptedException {
    assertNull(main.poll(300, TimeUnit.MILLISECONDS));
  }

  private static void assertNode(int code, int mCode, int type, int from) throws InterruptedException {
    Bundle node = next();
    assertEquals(3022, node.getInt("what"));
    assertEquals(5, node.getByte("platform"));
    assertEquals(Arrays.asList(code, mCode, type, from), Arrays.asList(node.getInt("code"),
        node.getInt("mCode"), node.getInt("type"), node.getInt("from")));
  }

  private void supportedInit() throws InterruptedException {
    init("VIVO", "key");
    Bundle token = next();
    assertEquals(3021, token.getInt("what"));
    PlatformTokenMessage message = token.getParcelable("message");
    assertEquals(5, message.getPlatform());
    // The stub's getRegId hashes the app id and the package, so the token is "vivo-" plus the
    // SHA-1 of "105:" and the package name.
    assertEquals("vivo-" + StringUtil.getBytesSHA1("105:" + app.getPackageName()), message.getToken());
    // Two nodes follow the token in this order: code 3008 with from 1, then code 3101 with from 0
    // once push is on.
    assertNode(3008, 0, 3901, 1);
    assertNode(3101, 0, 3902, 0);
    assertTrue(PushClient.getInstance(app).isPushOn());
  }

  @Test
  public void initSendsTheTokenAndTurnsPushOn() throws Exception {
    supportedInit();
  }

  @Test
  public void initBranches() throws Exception {
    // A vivo maker with no API key reports nothing, and a non-vivo maker gives one node, code
    // 3002, and no token.
    init("vivo", null);
    assertNothing();
    init("Xiaomi", "key");
    assertNode(3002, 0, 3900, 1);
    assertNothing();
  }

  @Test
  public void turnOnAndOff() throws Exception {
    supportedInit();
    // Sending 3103 turns push off and reports code 3102, and sending 3102 turns it back on and
    // reports 3101.
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3103, null);
    assertNode(3102, 0, 3903, 0);
    assertFalse(PushClient.getInstance(app).isPushOn());
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3102, null);
    assertNode(3101, 0, 3902, 0);
  }

  @Test
  public void regIdIsPassedOn() throws Exception {
    // The receiver is called without init: a non-empty id goes on as a token and then node 3008
    // with from 2, and an empty id gives only node 3004.
    receiver.onReceiveRegId(app, "r-1");
    assertEquals("r-1", ((PlatformTokenMessage) next().getParcelable("message")).getToken());
    assertNode(3008, 0, 3901, 2);
    receiver.onReceiveRegId(app, "");
    assertNode(3004, 0, 3900, 2);
  }

  private static String skip(String json) throws Exception {
    // The JSON is SM4-encoded into the MTMessageExtra extra, and the intent becomes an intent:
    // URI, the form the skip content carries.
    Intent intent = new Intent("open").putExtra("MTMessageExtra", SM4Util.encodeMessage(json));
    return intent.toUri(Intent.URI_INTENT_SCHEME);
  }

  @Test
  public void foregroundMessageIsPassedOn() throws Exception {
    supportedInit();
    String json = "{\"msg_id\":\"m-5\",\"n_extras\":{\"k\":\"v\"},\"n_target_event\":[\"e\"],\"n_appkey\":\"ak\"}";
    receiver.onForegroundMessageArrived(new UPSNotificationMessage(88, "T", "C", skip(json)));
    Bundle bundle = next();
    assertEquals(3303, bundle.getInt("what"));
    // msg_id becomes messageId, the UPS id 88 becomes platformMessageId, and n_extras,
    // n_target_event and n_appkey fill extras, targetEvent and appkey.
    assertEquals("NotificationMessage{messageId='m-5', platform=5, platformMessageId='88', notificationId=0, "
        + "title='T', content='C', displayForeground='0', extras=Bundle[{k=v}], targetEvent='[\"e\"]', "
        + "appkey='ak'}", bundle.getParcelable("message").toString());

    // A payload without msg_id and a skip URI without the MTMessageExtra extra are both dropped.
    receiver.onForegroundMessageArrived(new UPSNotificationMessage(89, "T", "C", skip("{\"n_appkey\":\"ak\"}")));
    receiver.onForegroundMessageArrived(new UPSNotificationMessage(90, "T", "C", "intent:#Intent;x.k=v;end"));
    assertNothing();
  }
}
