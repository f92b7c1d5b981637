/*
 * Connects the MiPush SDK to the push module: it reads the MiPush app id and key, registers with
 * MiPush, and turns tokens, status nodes and incoming notifications into Bundles sent to the main
 * process through MTCommonPrivatesApi. MTMi and MTMiCallback share one lazily created instance.
 * init must run before turnOnPush, turnOffPush or clearNotification do anything, because only init
 * sets isSupport and those three return at once while it is false. Tokens come either from init
 * (from = 1) or from the register callbacks (from = 2), and both paths pass through onToken, which
 * then reports a node via onNode.
 */
package cn.welmenix.push.platform.mi.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.api.NotificationMessage;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.utils.NotificationUtil;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTMiBusiness {
    private static final String TAG = "MTMiBusiness";

    //小米 从主工程中获取 XIAOMI_APPID = mi-AppId ,XIAOMI_APPKEY = mi-AppKey
    private static final String XIAOMI_APPID = "XIAOMI_APPID";
    private static final String XIAOMI_APPKEY = "XIAOMI_APPKEY";

    //是否支持小米推送
    private boolean isSupport;

    /**
     * Volatile so that a thread reading a non-null reference outside the lock in getInstance also
     * sees the fully built object.
     */
    private static volatile MTMiBusiness instance = null;

    /**
     * 配置实例
     *
     * @return 配置实例
     */
    public static MTMiBusiness getInstance() {
        // Double-checked locking: the unlocked check keeps later calls lock-free, and the second
        // check inside the lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (MTMiBusiness.class) {
                if (instance == null) {
                    instance = new MTMiBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * 功用描述:初始化并获取Token
     *
     * @param context 上下文
     */
    public void init(Context context, Bundle data) {
        // A missing id or key returns before isSupport is touched, so it keeps its previous value;
        // any Throwable, including one from the MiPush SDK, sets it to false and is only logged.
        try {
            //获取小米厂商APPID
            String appId = getAppId(context, data);

            if (TextUtils.isEmpty(appId)) {
                MTCommonLog.e(TAG, "not support xiaomi push, xiaomi appId is empty");
                return;
            }

            //获取小米厂商APPKEY
            String appKey = getAppKey(context, data);

            if (TextUtils.isEmpty(appKey)) {
                MTCommonLog.e(TAG, "not support xiaomi push, xiaomi appKey is empty");
                return;
            }

            // The MiPush SDK decides here whether the device can use MIUI push; this result gates
            // the later resume, pause and clear calls.
            isSupport = MiPushClient.shouldUseMIUIPush(context);

            if (!isSupport) {
                MTCommonLog.e(TAG, "not support xiaomi push");
                // An unsupported device is reported with node code 3002, vendor code 0, type 3900
                // and from = 1, and no registration is attempted.
                onNode(context, 3002, 0, 3900, 1);
                return;
            }

            MTCommonLog.d(TAG, "support xiaomi push");
            // getRegId reads the id the SDK holds right after registerPush is called. When that id
            // is empty, this path reports failure (3003, type 3900), and a token can still reach
            // onToken later through the register callbacks in MTMiCallback.
            MiPushClient.registerPush(context, appId, appKey);
            String token = MiPushClient.getRegId(context);

            if (TextUtils.isEmpty(token)) {
                MTCommonLog.d(TAG, "onTokenFailed:get token is empty");
                onNode(context, 3003, 1, 3900, 1);
                return;
            }
            MTCommonLog.d(TAG, "onTokenSuccess:get token is " + token);
            onToken(context, token, 1);
        } catch (Throwable throwable) {
            isSupport = false;
            MTCommonLog.e(TAG, "init failed " + throwable.getMessage());
        }
    }


    /**
     * 功用描述:获取小米厂商APPID
     *
     * @param context 上下文
     * @param data Bundle [传入的参数，如果没有则置null]
     * @return 小米厂商APPID，未配置时为null
     */
    private String getAppId(Context context, Bundle data) {
        // The Bundle value wins; manifest meta-data is read only when the Bundle is null, lacks
        // the key or gives an empty value. Both sources drop the first three characters, so a
        // value shorter than three throws, the catch logs it, and null is returned without trying
        // the manifest.
        String appId = null;
        try {
            //先尝试从Api接口的配置文件中取
            if (null != data && data.containsKey(XIAOMI_APPID)) {
                String value = data.getString(XIAOMI_APPID);
                if (TextUtils.isEmpty(value)) {
                    MTCommonLog.w(TAG, "api config : " + XIAOMI_APPID + " - not empty !");
                } else {
                    //例如: 待配置的值为mi-xxxxxxxxxx, 则realValue = xxxxxxxxxx
                    appId = value.substring(3);
                }
            }
            //如果配置文件中未取到，尝试从主工程清单文件中获取
            if (TextUtils.isEmpty(appId)) {
                String value = MTGlobal.getMetaData(context, XIAOMI_APPID);
                //例如: 待配置的值为mi-xxxxxxxxxx, 则realValue = xxxxxxxxxx
                if (!TextUtils.isEmpty(value)) {
                    appId = value.substring(3);
                }
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, " config info error: " + XIAOMI_APPID + " - " + e);
        }
        return appId;
    }

    /**
     * 功用描述:获取小米厂商APPKEY
     *
     * @param context 上下文
     * @param data Bundle [传入的参数，如果没有则置null]
     * @return 小米厂商APPKEY，未配置时为null
     */
    private String getAppKey(Context context, Bundle data) {
        // Same lookup order and three-character strip as getAppId, applied to the XIAOMI_APPKEY
        // key.
        String appKey = null;
        try {
            //先尝试从Api接口的配置文件中取
            if (null != data && data.containsKey(XIAOMI_APPKEY)) {
                String value = data.getString(XIAOMI_APPKEY);
                if (TextUtils.isEmpty(value)) {
                    MTCommonLog.w(TAG, "api config : " + XIAOMI_APPKEY + " - not empty !");
                } else {
                    //例如: 待配置的值为mi-xxxxxxxxxx, 则realValue = xxxxxxxxxx
                    appKey = value.substring(3);
                }
            }
            //如果配置文件中未取到，尝试从主工程清单文件中获取
            if (TextUtils.isEmpty(appKey)) {
                String value = MTGlobal.getMetaData(context, XIAOMI_APPKEY);
                //例如: 待配置的值为mi-xxxxxxxxxx, 则realValue = xxxxxxxxxx
                if (!TextUtils.isEmpty(value)) {
                    appKey = value.substring(3);
                }
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, " config info error: " + XIAOMI_APPKEY + " - " + e);
        }
        return appKey;
    }

    /**
     * 功用描述:Token
     *
     * @param context 上下文
     * @param token   厂商推送token
     * @param from    来源 1:初始化 2:回调
     */
    public void onToken(Context context, String token, int from) {
        // An empty token is dropped before anything is sent, so no node is reported for it; both
        // callers report their own failure node instead of calling with an empty token.
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onToken:token is empty");
            return;
        }

        // Platform byte 1 is the same value that onNode and onNotificationMessage put in their
        // Bundles, so every message from this class carries it.
        PlatformTokenMessage platformTokenMessage = new PlatformTokenMessage()
                .setPlatform((byte) 1)
                .setToken(token);

        Bundle dataPlatformToken = new Bundle();
        dataPlatformToken.putParcelable("message", platformTokenMessage);

        //初始化事件中心
        MTPushPrivatesApi.init(context);
        //向主进程发送Token消息
        MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3021, dataPlatformToken);
        //上报节点信息
        getInstance().onNode(context, 3008, 0, 3901, from);
    }

    /**
     * 功用描述:上报节点信息
     *
     * @param context   上下文
     * @param code      节点代码
     * @param mCode     厂商Code，厂商自己定义的Code值
     * @param type      上报的接口，时间节点
     * @param from      来源
     */
    public void onNode(Context context, int code, int mCode, int type, int from) {
        // Packs the five values into a fresh Bundle under fixed keys and sends it to the main
        // process as message 3022. For example, init's unsupported case yields platform 1, code
        // 3002, mCode 0, type 3900, from 1.
        Bundle data = new Bundle();
        data.putByte("platform", (byte) 1);
        data.putInt("code", code);
        data.putInt("mCode", mCode);
        data.putInt("type", type);
        data.putInt("from", from);

        MTCommonPrivatesApi.sendMessageToMainProcess(context, 3022, data);
    }

    /**
     * 功用描述:消息回调
     *
     * @param context 上下文
     * @param code    是接收到消息(3002)还是点击了消息(3003)
     * @param message MTPush的消息
     */
    public void onNotificationMessage(Context context, int code, MiPushMessage message) {
        // The whole method sits in one try, so a null message, bad JSON or a failed decode is
        // logged as a warning and nothing is sent.
        try {
            String jsonMessage = message.getContent();
            boolean notified = message.isNotified();
            MTCommonLog.d(TAG, "onNotificationMessage:" + message.toString());
            if (TextUtils.isEmpty(jsonMessage)) {
                return;
            }

            // The content is decoded by SM4Util before parsing; an empty result ends processing
            // silently, just like empty raw content.
            jsonMessage = SM4Util.decodeMessage(jsonMessage);//解密

            if (TextUtils.isEmpty(jsonMessage)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonMessage);
            JSONObject jsonObjectMessage = null;

            // The id is logged for every code (arrival, click or other) before the empty-id check
            // below ends processing.
            String msgId = NotificationUtil.getMessageId(jsonObject);
            switch (code) {
                case 3002:
                    MTCommonLog.debugOnly(TAG, "onNotificationMessageArrived:" + MTCommonLog.toLogString(jsonObject));
                    MTCommonLog.d(TAG, "onNotificationMessageArrived messageId:" + msgId);
                    break;
                case 3003:
                    MTCommonLog.debugOnly(TAG, "onNotificationMessageClicked:" + MTCommonLog.toLogString(jsonObject));
                    MTCommonLog.d(TAG, "onNotificationMessageClicked messageId:" + msgId);
                    break;
                default:
                    MTCommonLog.debugOnly(TAG, "onNotificationMessage:" + MTCommonLog.toLogString(jsonObject));
                    MTCommonLog.d(TAG, "onNotificationMessage messageId:" + msgId);
                    break;
            }

            if (TextUtils.isEmpty(msgId)) {
                return;
            }

            jsonObjectMessage = jsonObject.optJSONObject("m_content");
            if (jsonObjectMessage == null) {
                return;
            }

            // optString yields an empty string for a missing key, so title, content and appKey are
            // never null.
            String title = jsonObjectMessage.optString("n_title");
            String content = jsonObjectMessage.optString("n_content");
            Bundle extras = NotificationUtil.convertJsonToBundle(jsonObjectMessage.optJSONObject("n_extras"));
            JSONArray jsonArrayEvent = jsonObjectMessage.optJSONArray("n_target_event");

            // targetEvent stays empty unless n_target_event holds at least one element; then it is
            // the array's JSON text, e.g. an array with the single entry "a" becomes ["a"].
            String targetEvent = "";
            if (jsonArrayEvent != null && jsonArrayEvent.length() > 0) {
                targetEvent = jsonArrayEvent.toString();
            }

            String appKey = jsonObjectMessage.optString("n_appkey");// 应用appKey

            NotificationMessage notificationMessage = new NotificationMessage()
                    .setMessageId(msgId)
                    .setPlatform((byte) 1)
                    .setPlatformMessageId(message.getMessageId())
                    .setNotificationId(message.getNotifyId())
                    .setTitle(title)
                    .setDisplayForeground("0") //前台展示 0为不展示，1展示
                    .setContent(content)
                    .setExtras(extras)
                    .setTargetEvent(targetEvent)
                    .setAppkey(appKey);

            Bundle data = new Bundle();
            //传递一个普通的Parcelable对象
            data.putParcelable("message", notificationMessage);

            //初始化事件中心
            MTPushPrivatesApi.init(context);
            // Whatever code was received (3002, 3003 or any other) is forwarded unchanged to the
            // main process, with the built message under the key "message".
            MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), code, data);


            /*
             * 如果小米未展示该通知,则通知SDK处理后续该消息的通知回调
             */
            if (!notified) {
                MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3303, data);
            } else {
                // A notification that MiPush already showed adds a message only on arrival: 3500
                // goes to the remote process in a separate Bundle holding the same
                // NotificationMessage, while a click sends nothing more.
                if (code == 3002) {
                    Bundle dataMessageArrive = new Bundle();
                    //传递一个普通的Parcelable对象
                    dataMessageArrive.putParcelable("message", notificationMessage);
                    MTCommonPrivatesApi.sendMessageToRemoteProcess(context, 3500, dataMessageArrive);
                }
            }
        } catch (Throwable throwable) {
            MTCommonLog.w(TAG, "onNotificationMessage failed " + throwable.getMessage());
        }
    }

    /**
     * 功用描述:恢复推送服务
     *
     * @param context 上下文
     */
    public void turnOnPush(Context context) {
        try {
            // isSupport stays false until init succeeds, so before that this call does nothing and
            // reports no node.
            if (!isSupport) {
                return;
            }
            // After resumePush returns, node 3101 with type 3902 is reported with from = 0;
            // turnOffPush mirrors this with 3102 and 3903.
            MiPushClient.resumePush(context, null);
            onNode(context, 3101, 0, 3902, 0);
        } catch (Throwable throwable) {
            MTCommonLog.w(TAG, "turnOnPush failed " + throwable.getMessage());
        }
    }

    /**
     * 功用描述:停止推送服务
     *
     * @param context 上下文
     */
    public void turnOffPush(Context context) {
        try {
            if (!isSupport) {
                return;
            }
            MiPushClient.pausePush(context, null);
            onNode(context, 3102, 0, 3903, 0);
        } catch (Throwable throwable) {
            MTCommonLog.w(TAG, "turnOffPush failed " + throwable.getMessage());
        }
    }

    /**
     * 功用描述:清除通知
     *
     * @param context 上下文
     */
    public void clearNotification(Context context, Bundle data) {
        try {
            // Does nothing before init has set isSupport. After that, a null data throws a
            // NullPointerException that is caught and logged, and a missing notification_id reads
            // as 0 from Bundle.getInt, so 0 is what gets cleared.
            if (!isSupport) {
                return;
            }
            // 清除状态栏的单条消息
            int notifyId = data.getInt("notification_id");
            MiPushClient.clearNotification(context, notifyId);
        } catch (Throwable throwable) {
            MTCommonLog.w(TAG, "clearNotification failed " + throwable.getMessage());
        }
    }
}
