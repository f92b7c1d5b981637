/*
 * Sets up this push channel once and reports the outcome to the main process. init needs a
 * non-empty app id in the manifest meta-data and a positive device check; it then initialises
 * HonorPushClient and requests a token asynchronously. A non-empty token goes through onToken,
 * which sends a PlatformTokenMessage as message 3021. Failures and successes are each reported by
 * onNode as message 3022. The service callback also calls onToken and onNode for later tokens.
 */
package cn.welmenix.push.platform.honor.business;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.api.PlatformTokenMessage;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

/**
 * 荣耀推送业务处理
 */
public class MTHonorBusiness {

    private static final String TAG = "MTHonorBusiness";
    private static final String HONOR_APPID = "com.hihonor.push.app_id";

    private boolean isSupport;


    /**
     * 单例模式
     */
    private static volatile MTHonorBusiness instance = null;

    public static MTHonorBusiness getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (MTHonorBusiness.class) {
                if (instance == null) {
                    instance = new MTHonorBusiness();
                }
            }
        }
        return instance;
    }


    /**
     * 初始化
     */
    public void init(final Context context) {
        try {

            //判断是否支持荣耀推送
            isSupport = isSupportHonorPush(context);
            if (!isSupport) {
                MTCommonLog.e(TAG, "not support honor push");
                onNode(context, 3002, 0, 3900, 1);
                return;
            }

            MTCommonLog.d(TAG, "support honor push");
            //开始集成，获取PushToken
            HonorPushClient.getInstance().init(context, false);
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String pushToken) {
                    // from is 1 on this init path and 2 from the service's onNewToken; an empty
                    // token and an SDK failure both report code 3003.
                    if (!TextUtils.isEmpty(pushToken)) {
                        MTCommonLog.d(TAG, "onTokenSuccess:get token is " + pushToken);
                        onToken(context, pushToken, 1);
                    } else {
                        MTCommonLog.d(TAG, "onTokenFailed:get token is empty");
                        onNode(context, 3003, 0, 3900, 1);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorString) {
                    MTCommonLog.d(TAG, "onTokenFailed:get token fail code: " + errorCode);
                    onNode(context, 3003, 0, 3900, 1);
                }
            });
        } catch (Throwable throwable) {
            // Any Throwable, such as a linkage error from the SDK, leaves isSupport false and
            // sends no node report.
            isSupport = false;
            MTCommonLog.e(TAG, "init failed " + throwable.getMessage());
        }
    }


    /**
     * 判断是否支持荣耀推送
     */
    private boolean isSupportHonorPush(Context context) {

        // Support needs a non-empty com.hihonor.push.app_id meta-data value and a true device
        // check; an empty id skips the device check, and any exception counts as unsupported.
        try {
            //获取AppId
            String appId = MTGlobal.getMetaData(context, HONOR_APPID);
            //检查AppId合法性
            if (TextUtils.isEmpty(appId)) {
                MTCommonLog.e(TAG, "not support honor push, honor appId is empty");
                return false;
            }

            //判断当前设备是否支持荣耀
            boolean honorAvailable = HonorPushClient.getInstance().checkSupportHonorPush(context.getApplicationContext());
            MTCommonLog.d(TAG, "honor available :" + honorAvailable);
            return honorAvailable;
        } catch (Throwable throwable) {
            MTCommonLog.d(TAG, "isSupportHonorPush error:" + throwable);
            return false;
        }
    }


    /**
     * 获取token
     */
    public void onToken(Context context, String token, int from) {
        // Callers in this code already filter out empty tokens; this guard only logs and returns,
        // sending no report.
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onToken:token is empty");
            return;
        }

        //构造token消息
        PlatformTokenMessage platformTokenMessage = new PlatformTokenMessage()
                .setPlatform((byte) 7)
                .setToken(token);

        Bundle bundle = new Bundle();
        bundle.putParcelable("message", platformTokenMessage);
        // The push API is initialised before token message 3021 is sent, and that is followed by
        // node report 3008 with type 3901 and the caller's from value.
        MTPushPrivatesApi.init(context);
        MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3021, bundle);

        //通知上报 - 获取Token成功
        onNode(context, 3008, 0, 3901, from);
    }


    /**
     * 节点上报
     *
     * @param mCode 详细编码
     * @param type  类型
     * @param from  来自哪里
     */
    public void onNode(Context context, int code, int mCode, int type, int from) {
        // Packs platform byte 7 and the four values into a Bundle for message 3022; mCode is 0 at
        // every call in this code.
        Bundle bundle = new Bundle();
        bundle.putByte("platform", (byte) 7);
        bundle.putInt("code", code);
        bundle.putInt("mCode", mCode);
        bundle.putInt("type", type);
        bundle.putInt("from", from);
        MTCommonPrivatesApi.sendMessageToMainProcess(context, 3022, bundle);
    }


}
