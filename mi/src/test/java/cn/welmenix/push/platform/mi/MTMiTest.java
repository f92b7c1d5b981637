/*
 * Tests MTMi and its MTMiCallback receiver over the bus. An observer registered once beside MTMi
 * copies every 3002, 3003, 3021, 3022, 3303 and 3500 into a static queue, tagged with its what.
 * Init is driven by 3101 with the keys in the bundle, or from meta-data when the bundle lacks
 * them. Tests check the token, which the test derives from app id, key and package, and the 3022
 * reports by code, mCode, type and from. Further cases cover 3102 to 3104 after a supported init,
 * register results, and notification messages.
 */
package cn.welmenix.push.platform.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.common.utils.StringUtil;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.platform.mi.callback.MTMiCallback;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Arrays;
import java.util.Collections;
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
public class MTMiTest {

  private static BlockingQueue<Bundle> main;
  private Application app;
  /**
   * A new receiver per test instance, whose methods the tests call directly.
   */
  private final MTMiCallback receiver = new MTMiCallback();

  @Before
  public void setUp() {
    if (main == null) {
      main = new LinkedBlockingQueue<>();
      MTCommonPrivatesApi.register(new MTMi());
      // The core in the main and remote process: what reaches it, with "what" added to the bundle.
      MTCommonPrivatesApi.register(new MTObserver() {
        public String[] getThreadName() { return new String[0]; }
        public boolean isSupport(int what) {
          return Arrays.asList(3002, 3003, 3021, 3022, 3303, 3500).contains(what);
        }
        public void dispatchMessage(Context context, int what, Bundle bundle) {
          // Copied before tagging, so the sender's bundle gets no "what" key and the queued bundle
          // is not the sender's object.
          Bundle copy = new Bundle(bundle);
          copy.putInt("what", what);
          main.add(copy);
        }
      });
    }
    main.clear();
    app = RuntimeEnvironment.getApplication();
  }

  private void init(String maker, String appId, String appKey) {
    ShadowBuild.setManufacturer(maker);
    Bundle bundle = new Bundle();
    // When appId is null the bundle carries no keys, and the part falls back to meta-data, as
    // initBranches shows.
    if (appId != null) {
      bundle.putString("XIAOMI_APPID", appId);
      bundle.putString("XIAOMI_APPKEY", appKey);
    }
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, bundle);
  }

  private void send(int what) {
    MTCommonPrivatesApi.sendMessageToMainProcess(app, what, new Bundle());
  }

  private static Bundle next() throws InterruptedException {
    return main.poll(5, TimeUnit.SECONDS);
  }

  private static void assertNothing() throws InterruptedException {
    assertNull(main.poll(300, TimeUnit.MILLISECONDS));
  }

  private static void assertNode(Bundle node, int code, int mCode, int type, int from) {
    assertEquals(3022, node.getInt("what"));
    assertEquals(1, node.getByte("platform"));
    // Comparing one list gives a single failure message that shows all four values.
    assertEquals(Arrays.asList(code, mCode, type, from), Arrays.asList(node.getInt("code"),
        node.getInt("mCode"), node.getInt("type"), node.getInt("from")));
  }

  private void assertToken(String appId, String appKey, int from) throws InterruptedException {
    Bundle token = next();
    assertEquals(3021, token.getInt("what"));
    PlatformTokenMessage message = token.getParcelable("message");
    assertEquals(1, message.getPlatform());
    // The expected token is "mi-" plus the SHA1 of appId:appKey:package, with the ids already
    // stripped of their "mi-" prefix. For example, init with "mi-2882303" and "mi-5412" expects
    // the SHA1 of "2882303:5412:" followed by the package name.
    assertEquals("mi-" + StringUtil.getBytesSHA1(appId + ":" + appKey + ":" + app.getPackageName()),
        message.getToken());
    // Each token is followed by its 3008/3901 report.
    assertNode(next(), 3008, 0, 3901, from);
  }

  @Test
  public void initSendsTheToken() throws Exception {
    init("xiaomi", "mi-2882303", "mi-5412");
    assertToken("2882303", "5412", 1);
  }

  @Test
  public void initBranches() throws Exception {
    Bundle metaData = new Bundle();
    metaData.putString("XIAOMI_APPID", "mi-300");
    metaData.putString("XIAOMI_APPKEY", "mi-400");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
    // With no keys in the bundle, the values come from meta-data, giving the token for 300 and
    // 400.
    init("Xiaomi", null, null);
    assertToken("300", "400", 1);

    // The wrong maker with keys still gets only 3002/3900.
    init("OPPO", "mi-1", "mi-2");
    assertNode(next(), 3002, 0, 3900, 1);

    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = null;
    // With neither meta-data nor bundle keys, nothing is reported at all, not even 3002.
    init("Xiaomi", null, null);
    assertNothing();
  }

  @Test
  public void resumePauseAndClearNeedASupportedInit() throws Exception {
    init("vivo", "mi-1", "mi-2");
    assertNode(next(), 3002, 0, 3900, 1);
    // Before a supported init, 3102 and 3103 produce nothing.
    send(3102);
    send(3103);
    assertNothing();

    init("Xiaomi", "mi-1", "mi-2");
    assertToken("1", "2", 1);
    // 3103 pauses the client, reported as code 3102, type 3903, from 0. Then 3102 resumes it,
    // reported as code 3101, type 3902.
    send(3103);
    assertNode(next(), 3102, 0, 3903, 0);
    assertTrue(MiPushClient.isPaused());
    send(3102);
    assertNode(next(), 3101, 0, 3902, 0);
    assertFalse(MiPushClient.isPaused());

    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Notification notification = new Notification.Builder(app, "push")
        .setSmallIcon(android.R.drawable.ic_dialog_info).build();
    // Two notifications, with ids 5 and 6. 3104 with notification_id 5 removes only 5, and the
    // sleep allows for its handling on another thread.
    manager.notify(5, notification);
    manager.notify(6, notification);
    Bundle clear = new Bundle();
    clear.putInt("notification_id", 5);
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3104, clear);
    Thread.sleep(300);
    assertNull(shadowOf(manager).getNotification(5));
    assertEquals(1, shadowOf(manager).size());
  }

  @Test
  public void registerResults() throws Exception {
    // Both entry points take a register command with result 0 and use its first argument as the
    // token. Their reports come from 2.
    receiver.onReceiveRegisterResult(app, new MiPushCommandMessage("register", Arrays.asList("tk-1"), 0));
    assertEquals("tk-1", ((PlatformTokenMessage) next().getParcelable("message")).getToken());
    assertNode(next(), 3008, 0, 3901, 2);
    receiver.onCommandResult(app, new MiPushCommandMessage("register", Arrays.asList("tk-2"), 0));
    assertEquals("tk-2", ((PlatformTokenMessage) next().getParcelable("message")).getToken());
    assertNode(next(), 3008, 0, 3901, 2);

    // The failure code 70000001 is carried as mCode. An empty argument list with result 0 reports
    // mCode 2, and a command other than register reports nothing.
    receiver.onCommandResult(app, new MiPushCommandMessage("register", null, 70000001));
    assertNode(next(), 3004, 70000001, 3900, 2);
    receiver.onReceiveRegisterResult(app, new MiPushCommandMessage("register", Collections.emptyList(), 0));
    assertNode(next(), 3004, 2, 3900, 2);
    receiver.onCommandResult(app, new MiPushCommandMessage("set-alias", Arrays.asList("a"), 0));
    assertNothing();
  }

  private static MiPushMessage message(String json, boolean notified) throws Exception {
    // The payload is the SM4-encoded JSON. 12 becomes the notificationId, "sdk-1" the
    // platformMessageId, and the flag chooses which message follows 3002.
    return new MiPushMessage("sdk-1", 12, SM4Util.encodeMessage(json), notified);
  }

  @Test
  public void notificationsArePassedOn() throws Exception {
    String json = "{\"msg_id\":\"m-1\",\"m_content\":{\"n_title\":\"T\",\"n_content\":\"C\","
        + "\"n_extras\":{\"k\":\"v\"},\"n_target_event\":[\"e\"],\"n_appkey\":\"ak\"}}";
    String expected = "NotificationMessage{messageId='m-1', platform=1, platformMessageId='sdk-1', "
        + "notificationId=12, title='T', content='C', displayForeground='0', extras=Bundle[{k=v}], "
        + "targetEvent='[\"e\"]', appkey='ak'}";
    // When not notified, 3002 is followed by 3303. When notified, 3002 is followed by 3500
    // carrying the same message.
    receiver.onNotificationMessageArrived(app, message(json, false));
    Bundle arrived = next();
    assertEquals(3002, arrived.getInt("what"));
    assertEquals(expected, arrived.getParcelable("message").toString());
    assertEquals(3303, next().getInt("what"));

    receiver.onNotificationMessageArrived(app, message(json, true));
    assertEquals(3002, next().getInt("what"));
    Bundle remote = next();
    assertEquals(3500, remote.getInt("what"));
    assertEquals(expected, remote.getParcelable("message").toString());

    // A click gives 3003 and nothing else.
    receiver.onNotificationMessageClicked(app, message(json, true));
    assertEquals(3003, next().getInt("what"));
    assertNothing();

    // A message with no msg_id, or with no m_content, is not passed on.
    receiver.onNotificationMessageArrived(app, message("{\"m_content\":{\"n_title\":\"T\"}}", false));
    receiver.onNotificationMessageArrived(app, message("{\"msg_id\":\"m-2\"}", false));
    assertNothing();
  }
}
