/*
 * Tests the honor part through the message bus. A static queue holds every 3001, 3021 and 3022
 * that reaches the main process, tagged with its what, and is filled by an observer registered
 * once beside MTHonor. Tests set the maker and meta-data with device, then trigger either 3101 or
 * the MTHonorCallback service. They read the queue in order with next and check each 3022 report
 * with assertNode.
 */
package cn.welmenix.push.platform.honor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.platform.honor.callback.MTHonorCallback;

import com.hihonor.push.sdk.HonorPushDataMsg;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MTHonorTest {

  /**
   * Static and created only once, so both observers are registered a single time across all tests.
   * setUp clears the queue so leftovers never reach the next test.
   */
  private static BlockingQueue<Bundle> main;
  private Application app;

  @Before
  public void setUp() {
    if (main == null) {
      main = new LinkedBlockingQueue<>();
      MTCommonPrivatesApi.register(new MTHonor());
      // The core in the main process: what reaches it, with "what" added to the bundle.
      MTCommonPrivatesApi.register(new MTObserver() {
        public String[] getThreadName() { return new String[0]; }
        // Only these three message numbers reach the queue. A silence check therefore covers just
        // them.
        public boolean isSupport(int what) { return what == 3001 || what == 3021 || what == 3022; }
        public void dispatchMessage(Context context, int what, Bundle bundle) {
          // Tags the received bundle itself, so a test reads the payload and the message number
          // from one object.
          bundle.putInt("what", what);
          main.add(bundle);
        }
      });
    }
    main.clear();
    app = RuntimeEnvironment.getApplication();
  }

  private void device(String maker, String appId) {
    ShadowBuild.setManufacturer(maker);
    Bundle metaData = new Bundle();
    metaData.putString("com.hihonor.push.app_id", appId);
    // Replaces the meta-data whole. A null appId stores a null value under the key, which the part
    // treats as having no app id.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
  }

  private static Bundle next() throws InterruptedException {
    // Waits up to five seconds and returns null on timeout. A missing message then makes the
    // following getInt throw instead of hanging.
    return main.poll(5, TimeUnit.SECONDS);
  }

  /**
   * Every report checked here carries platform byte 7. For example, a successful 3101 gives code
   * 3008, type 3901 and from 1.
   */
  private static void assertNode(Bundle node, int code, int type, int from) {
    assertEquals(3022, node.getInt("what"));
    assertEquals(7, node.getByte("platform"));
    assertEquals(code, node.getInt("code"));
    assertEquals(type, node.getInt("type"));
    assertEquals(from, node.getInt("from"));
  }

  @Test
  public void initSendsTheToken() throws Exception {
    device("honor", "104418");
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, null);
    Bundle token = next();
    assertEquals(3021, token.getInt("what"));
    PlatformTokenMessage message = token.getParcelable("message");
    assertEquals(7, message.getPlatform());
    assertTrue(message.getToken().startsWith("honor-"));
    // The token message comes first, then its success report.
    assertNode(next(), 3008, 3901, 1);
  }

  @Test
  public void initWithoutAppIdOrOnAnotherMakerIsNotSupported() throws Exception {
    // An upper-case maker with no app id, and then the wrong maker with an app id, both get only
    // 3002/3900.
    device("HONOR", null);
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, null);
    assertNode(next(), 3002, 3900, 1);
    device("Xiaomi", "104418");
    MTCommonPrivatesApi.sendMessageToMainProcess(app, 3101, null);
    assertNode(next(), 3002, 3900, 1);
    // 300 ms of silence shows that neither rejected init produced a token.
    assertNull(main.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void newTokenIsPassedOn() throws Exception {
    MTHonorCallback service = Robolectric.setupService(MTHonorCallback.class);
    service.onNewToken("t-1");
    assertEquals("t-1", ((PlatformTokenMessage) next().getParcelable("message")).getToken());
    // From 2 marks reports raised by the callback service, as opposed to from 1 for 3101.
    assertNode(next(), 3008, 3901, 2);
    service.onNewToken("");
    // An empty token gives a 3004/3900 report and no token message.
    assertNode(next(), 3004, 3900, 2);
  }

  @Test
  public void dataMessageIsPassedOnAsCustomMessage() throws Exception {
    MTHonorCallback service = Robolectric.setupService(MTHonorCallback.class);
    String payload = SM4Util.encodeMessage("{\"msg_id\":\"m-9\",\"title\":\"T\",\"message\":\"hello\","
        + "\"content_type\":\"text\",\"extras\":{\"k\":\"v\"}}");
    String other = SM4Util.encodeMessage("{\"msg_id\":\"m-8\"}");
    // Both extras are SM4-encoded JSON. The expected CustomMessage shows that the JMessageExtra
    // payload (m-9) is used rather than MTMessageExtra (m-8), with the data message id 77 as the
    // platformMessageId.
    service.onMessageReceived(new HonorPushDataMsg(77, "{\"MTMessageExtra\":\"" + other
        + "\",\"JMessageExtra\":\"" + payload + "\"}"));
    Bundle custom = next();
    assertEquals(3001, custom.getInt("what"));
    assertEquals("CustomMessage{messageId='m-9', platform=7, platformMessageId='77', title='T', "
        + "content='hello', contentType='text', extras=Bundle[{k=v}]}", custom.getParcelable("message").toString());

    // With only an MTMessageExtra holding a literal string and no JMessageExtra, nothing reaches
    // the queue.
    service.onMessageReceived(new HonorPushDataMsg(78, "{\"MTMessageExtra\":\"bm90IHNtNA==\"}"));
    assertNull(main.poll(300, TimeUnit.MILLISECONDS));
  }
}
