/*
 * Sets up OPPO push through the HeytapPushManager SDK and relays its results to the main process
 * as Bundles. init resolves the app id, key and secret, each first from the caller's Bundle and
 * then from manifest metadata, initialises the SDK, checks device support and registers. A
 * register id read back goes through onToken; otherwise a status node goes through onNode. onToken
 * wraps the token and a region derived from it in a PlatformTokenMessage with platform byte 4. The
 * isSupport flag written by init is shared state: turnOnPush, turnOffPush and
 * requestNotificationPermission do nothing until an init call has set it true.
 */
package cn.welmenix.push.platform.oppo.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.platform.oppo.callback.MTOppoCallback;

import com.heytap.msp.push.HeytapPushManager;

/**
 * OPPO业务逻辑类。
 * 封装OPPO推送的主要逻辑。
 */
public class MTOppoBusiness {
    private static final String TAG = "MTOppoBusiness";
    /**
     * Starts false and is written only by init: true when the SDK reports support, false when it
     * does not or when init throws. The three push toggles read it.
     */
    private boolean isSupport;
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully constructed
     * instance.
     */
    private static volatile MTOppoBusiness instance = null;
    /**
     * Each key is looked up both in the Bundle passed to init and in the app's manifest metadata
     * via MTGlobal.getMetaData, so one name serves both sources.
     */
    private static final String OPPO_APPID = "OPPO_APPID";
    private static final String OPPO_APPKEY = "OPPO_APPKEY";
    private static final String OPPO_APPSECRET = "OPPO_APPSECRET";

    /**
     * Lazily creates the single shared instance. The second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static MTOppoBusiness getInstance() {
        if (instance == null) {
            synchronized (MTOppoBusiness.class) {
                if (instance == null) {
                    instance = new MTOppoBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化OPPO。
     */
    public void init(Context context, Bundle dataBundle) {
        try {
            // Credentials are checked in order id, key, secret, and the first empty one logs and
            // returns before the SDK is touched. Such a return leaves isSupport at whatever value
            // an earlier call gave it.
            String appId = getAppId(context, dataBundle);
            if (TextUtils.isEmpty(appId)) {
                MTCommonLog.e(TAG, "not support oppo push, oppo appId is empty");
                return;
            }
            String appKey = getAppKey(context, dataBundle);
            if (TextUtils.isEmpty(appKey)) {
                MTCommonLog.e(TAG, "not support oppo push, oppo appKey is empty");
                return;
            }
            String appSecret = getAppSecret(context, dataBundle);
            if (TextUtils.isEmpty(appSecret)) {
                MTCommonLog.e(TAG, "not support oppo push, oppo appSecret is empty");
                return;
            }
            // The SDK is initialised before support is queried and before registration starts, in
            // that order, with true as the second argument.
            HeytapPushManager.init(context, true);
            // Registration is attempted only when the SDK reports push support on this device.
            isSupport = HeytapPushManager.isSupportPush(context);
            if (isSupport) {
                MTCommonLog.d(TAG, "support oppo push");
                // Registration results also arrive through the callback object that MTOppoCallback
                // builds for this context.
                HeytapPushManager.register(context, appKey, appSecret, MTOppoCallback.getICallBackResultServiceRegister(context));
                // 获取token
                String token = HeytapPushManager.getRegisterID();
                if (TextUtils.isEmpty(token)) {
                    MTCommonLog.d(TAG, "onTokenFailed:get token is empty");
                    onNode(context, 3003, 0, 3900, 1);
                } else {
                    MTCommonLog.d(TAG, "onTokenSuccess:get token is " + token);
                    onToken(context, token, 1);
                }
            } else {
                MTCommonLog.d(TAG, "not support oppo push");
                // Unsupported devices report node 3002 and never register.
                onNode(context, 3002, 0, 3900, 1);
            }
        } catch(Throwable throwable){
            // Any failure, including one thrown by the SDK, disables the later push toggles.
            isSupport = false;
            MTCommonLog.e(TAG, "init failed " + throwable.getMessage());
        }

    }


    /**
     * 读取AppId。
     *
     * @param context    上下文
     * @param dataBundle 参数
     * @return AppId
     */
    private String getAppId(Context context, Bundle dataBundle) {
        // A non-empty Bundle entry wins and has its first three characters dropped, so "abcXYZ"
        // becomes "XYZ". A missing, null or empty entry falls through to the manifest lookup,
        // whose value is trimmed the same way. Any throwable is logged, and whatever appId holds
        // at that point is returned, which is null if nothing was read.
        String appId = null;
        try {
            if (null != dataBundle && dataBundle.containsKey(OPPO_APPID)) {
                appId = dataBundle.getString(OPPO_APPID);
                if (TextUtils.isEmpty(appId)) {
                    MTCommonLog.w(TAG, "api config : " + OPPO_APPID + " - not empty !");
                } else {
                    appId = appId.substring(3);
                }
            }
            // 如果调用方没有传appid则解析配置文件
            if (TextUtils.isEmpty(appId)) {
                appId = MTGlobal.getMetaData(context, OPPO_APPID);
                if (!TextUtils.isEmpty(appId)){
                    appId = appId.substring(3);
                }
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, " config info error: " + OPPO_APPID + " - " + e);
        }
        return appId;
    }

    /**
     * 读取AppKey
     * @param context    上下文
     * @param dataBundle 参数
     * @return AppKey
     */
    private String getAppKey(Context context, Bundle dataBundle){
        // Uses the same two-source lookup and three-character trim as getAppId, applied to
        // OPPO_APPKEY.
        String appKey = null;
        try {
            if (null != dataBundle && dataBundle.containsKey(OPPO_APPKEY)) {
                appKey = dataBundle.getString(OPPO_APPKEY);
                if (TextUtils.isEmpty(appKey)) {
                    MTCommonLog.w(TAG, "api config : " + OPPO_APPKEY + " - not empty !");
                } else {
                    appKey = appKey.substring(3);
                }
            }
            // 如果调用方没有传appKey则解析配置文件
            if (TextUtils.isEmpty(appKey)) {
                appKey = MTGlobal.getMetaData(context, OPPO_APPKEY);
                if (!TextUtils.isEmpty(appKey)){
                    appKey = appKey.substring(3);
                }
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, " config info error: " + OPPO_APPKEY + " - " + e);
        }
        return appKey;
    }

    /**
     * 读取appSecret
     * @param context    上下文
     * @param dataBundle 参数
     * @return appSecret
     */
    private String getAppSecret(Context context, Bundle dataBundle){
        // Uses the same two-source lookup and three-character trim as getAppId, applied to
        // OPPO_APPSECRET.
        String appSecret = null;
        try {
            if (null != dataBundle && dataBundle.containsKey(OPPO_APPSECRET)) {
                appSecret = dataBundle.getString(OPPO_APPSECRET);
                if (TextUtils.isEmpty(appSecret)) {
                    MTCommonLog.w(TAG, "api config : " + OPPO_APPSECRET + " - not empty !");
                } else {
                    appSecret = appSecret.substring(3);
                }
            }
            // 如果调用方没有传appSecret则解析配置文件
            if (TextUtils.isEmpty(appSecret)) {
                appSecret = MTGlobal.getMetaData(context, OPPO_APPSECRET);
                if (!TextUtils.isEmpty(appSecret)){
                    appSecret = appSecret.substring(3);
                }
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, " config info error: " + OPPO_APPSECRET + " - " + e);
        }
        return appSecret;
    }

    /**
     * 处理Token上报。
     *
     * @param context 上下文
     * @param token   通知Token
     * @param source  来源
     */
    public void onToken(Context context, String token, int source) {
        // Empty tokens are dropped without a node report, so a caller that wants a failure node
        // sends its own, as init does with 3003.
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onToken:token is empty");
            return;
        }
        String region = getRegion(token);
        PlatformTokenMessage message = new PlatformTokenMessage()
                .setPlatform((byte) 4)
                .setRegion(region)
                .setToken(token);
        Bundle data = new Bundle();
        data.putParcelable("message", message);
        // MTPushPrivatesApi.init runs before the token is sent. The token message goes out with
        // the application context, while onNode uses the context it is given.
        MTPushPrivatesApi.init(context);
        // Token messages go to the main process as 3021, node reports as 3022.
        MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3021, data);
        // 回调节点
        onNode(context, 3008, 0, 3901, source);
    }

    /**
     * 获取token注册区域
     *
     * @param token 通知Token
     * @return String
     */
    private String getRegion(String token) {
        // The region stays null for a null or empty token; onToken never passes one, because it
        // returns on empty first.
        String region = null;
        try {
            if (!TextUtils.isEmpty(token)) {
                // Matches "CN_" anywhere in the token, not only at the start. "CN_123" and
                // "x_CN_1" both give CN, and "EU_123" gives GLOBAL.
                if (token.contains("CN_")) {
                    region = "CN";
                } else {
                    region = "GLOBAL";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return region;
    }

    /**
     * 上报节点。
     *
     * @param context 上下文
     * @param code    错误码
     * @param mCode   附加错误码
     * @param type    类型
     * @param from    来源
     */
    public void onNode(Context context, int code, int mCode, int type, int from) {
        // Every node report carries platform byte 4 plus the four ints under fixed keys. The code
        // and type pairs sent are 3003/3900 and 3002/3900 from init, 3008/3901 from onToken, and
        // 3101/3902 and 3102/3903 from the toggles.
        Bundle data = new Bundle();
        data.putByte("platform", (byte) 4);
        data.putInt("code", code);
        data.putInt("mCode", mCode);
        data.putInt("type", type);
        data.putInt("from", from);
        MTCommonPrivatesApi.sendMessageToMainProcess(context, 3022, data);
    }

    /**
     * 开启推送。
     *
     * @param context 上下文
     */
    public void turnOnPush(Context context) {
        try {
            // Ignored, with no node report, until init has found push supported.
            if (!isSupport) {
                return;
            }
            // The resume and its 3101 report happen only after a supported init. An exception from
            // the SDK is logged as a warning and skips the report.
            HeytapPushManager.resumePush();
            // 开启推送
            onNode(context, 3101, 0, 3902, 0);
        } catch (Throwable throwable){
            MTCommonLog.w(TAG, "turnOnPush failed " + throwable.getMessage());
        }

    }

    /**
     * 关闭推送。
     *
     * @param context 上下文
     */
    public void turnOffPush(Context context) {
        try {
            // Same guard as turnOnPush; a pause before a successful init does nothing.
            if (!isSupport) {
                return;
            }
            // Pauses the SDK and then reports 3102 with type 3903 and source 0. A throwing
            // pausePush skips the report.
            HeytapPushManager.pausePush();
            // 关闭推送
            onNode(context, 3102, 0, 3903, 0);
        } catch (Throwable throwable){
            MTCommonLog.w(TAG, "turnOffPush failed " + throwable.getMessage());
        }
    }


    /**
     * 请求调起“通知权限设置弹框”的指令
     */
    public void requestNotificationPermission(Context context){
        // Unlike the toggles, this method has no try block and sends no node, so an exception from
        // the SDK reaches the caller.
        if (!isSupport){
            return;
        }
        HeytapPushManager.requestNotificationPermission();
    }

}
