/*
 * Bridges the vivo push SDK to the host push library: it reads the app id and key from manifest
 * meta-data, initializes PushClient, fetches the registration id, and forwards tokens, status
 * reports and foreground notifications to the main process as Bundles. init has to run first,
 * because turnOnPush, turnOffPush and onForegroundMessageArrived return early while the shared
 * isSupport flag is false. Outcomes are reported through onNode, and onToken sends the token and
 * then its own success report. A static Application cache, filled from a context helper or by
 * reflection on ActivityThread, supplies the context for forwarded notifications.
 */
package cn.welmenix.push.platform.vivo.business;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.global.MTGlobal;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.api.NotificationMessage;
import cn.welmenix.push.api.PlatformTokenMessage;
import cn.welmenix.push.utils.ApplicationContextUtil;
import cn.welmenix.push.utils.NotificationUtil;

import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.model.UPSNotificationMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTVivoBusiness {
    private static final String VIVO_APPID = "com.vivo.push.app_id";
    private static final String VIVO_APPKEY = "com.vivo.push.api_key";
    private static final String TAG = "MTVivoBusiness";
    /**
     * Written only by init: false until the device check passes, and set back to false on missing
     * meta-data or any exception, which turns the later calls into no-ops.
     */
    private boolean isSupport;
    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile MTVivoBusiness instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each creating one.
     */
    public static MTVivoBusiness getInstance() {
        if (instance == null) {
            synchronized (MTVivoBusiness.class) {
                if (instance == null) {
                    instance = new MTVivoBusiness();
                }
            }
        }
        return instance;
    }

    public void init(final Context context) {
        try {
            // A missing or empty app id or app key ends init here with only a log line and no
            // onNode report.
            final String appId = MTGlobal.getMetaData(context, VIVO_APPID);
            if (TextUtils.isEmpty(appId)) {
                isSupport = false;
                MTCommonLog.e(TAG, "not support vivo push, vivo appId is empty");
                return;
            }
            final String appKey = MTGlobal.getMetaData(context, VIVO_APPKEY);
            if (TextUtils.isEmpty(appKey)) {
                isSupport = false;
                MTCommonLog.e(TAG, "not support vivo push, vivo appKey is empty");
                return;
            }

            // The device check runs only after both keys are present. An unsupported device is
            // reported with code 3002 and from 1.
            isSupport = PushClient.getInstance(context).isSupport();
            if (!isSupport) {
                //非vivo手机使用vivo厂商通道，不作为token上传
                MTCommonLog.e(TAG, "not support vivo push");
                onNode(context, 3002, 0, 3900, 1);
                return;
            }
            MTCommonLog.d(TAG, "support vivo push");
            // The privacy statement is agreed to in the config, and initialize runs before
            // getRegId asks for the id.
            PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
            PushClient.getInstance(context).initialize(pushConfig);
            // The listener is called later by the SDK. An empty id is reported as 3003 with mCode
            // 0, a failure as 3003 with the SDK error code as mCode, and a valid id goes to
            // onToken with from 1, which sets this path apart from the receiver callback that
            // passes 2.
            PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(String token) {
                    if (TextUtils.isEmpty(token)) {
                        MTCommonLog.d(TAG, "getRegId onTokenFailed:get token is empty");
                        onNode(context, 3003, 0, 3900, 1);
                        return;
                    }
                    MTCommonLog.d(TAG, "getRegId onTokenSuccess:get token is " + token);
                    onToken(context, token, 1);
                }

                @Override
                public void onFail(Integer errorCode) {
                    MTCommonLog.d(TAG, "getRegId onTokenFailed code:" + errorCode);
                    onNode(context, 3003, errorCode, 3900, 1);
                }
            });
        } catch (Throwable throwable) {
            // Catching Throwable also covers errors such as absent SDK classes, so they leave
            // isSupport false instead of escaping init.
            isSupport = false;
            MTCommonLog.e(TAG, "init failed " + throwable.getMessage());
        }
    }

    public void onToken(Context context, String token, int from) {
        // An empty token is dropped with only a log line and no report.
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onToken:token is empty");
            return;
        }
        // The token is wrapped with platform byte 5 and sent as action 3021 under the key
        // "message". MTPushPrivatesApi.init is called before each send, and the report that
        // follows carries the caller's from value unchanged.
        PlatformTokenMessage platformTokenMessage = new PlatformTokenMessage().setPlatform((byte) 5).setToken(token);
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", platformTokenMessage);
        MTPushPrivatesApi.init(context);
        MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3021, bundle);
//        token没有mCode
        onNode(context, 3008, 0, 3901, from);
    }

    /**
     * Every report goes to the main process as action 3022.
     */
    public void onNode(Context context, int code, int mCode, int type, int from) {
        // Example: init on an unsupported device sends platform 5, code 3002, mCode 0, type 3900,
        // from 1. Unlike onToken, this uses the given context as is rather than its application
        // context.
        Bundle data = new Bundle();
        data.putByte("platform", (byte) 5);
        data.putInt("code", code);
        data.putInt("mCode", mCode);
        data.putInt("type", type);
        data.putInt("from", from);
        MTCommonPrivatesApi.sendMessageToMainProcess(context, 3022, data);
    }

    public void turnOnPush(Context context) {
        try {
            if (!isSupport) {
                return;
            }
            // A null listener is passed, so the SDK result is never observed. The 3101 report with
            // type 3902 goes out as soon as the call returns.
            PushClient.getInstance(context).turnOnPush(null);
            onNode(context, 3101, 0, 3902, 0);
        } catch (Throwable throwable) {
            MTCommonLog.d(TAG, "turnOnPush failed " + throwable.getMessage());
        }
    }

    public void turnOffPush(Context context) {
        try {
            if (!isSupport) {
                return;
            }
            // Same pattern as turnOnPush, reporting code 3102 with type 3903 right after the call.
            PushClient.getInstance(context).turnOffPush(null);
            onNode(context, 3102, 0, 3903, 0);
        } catch (Throwable throwable) {
            MTCommonLog.d(TAG, "turnOffPush failed " + throwable.getMessage());
        }
    }

    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        try {
            if (!isSupport) {
                return;
            }
            // debugOnly prints the whole message, while the next line logs only the event.
            MTCommonLog.debugOnly(TAG, "onForegroundMessageArrived:" + message.toString());
            MTCommonLog.d(TAG, "onForegroundMessageArrived");

            // The payload is unwrapped in stages: skip content, then an Intent from
            // NotificationUtil.parseUri, its extras, the "MTMessageExtra" string, SM4 decoding,
            // JSON, and finally the message id. Any empty stage drops the message silently, and
            // parse errors end in the catch below.
            String skipContent = message.getSkipContent();
            if (TextUtils.isEmpty(skipContent)) {
                return;
            }
            Intent intent = NotificationUtil.parseUri(skipContent);
            if (intent == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras.size() <= 0) {
                return;
            }
            String msg = extras.getString("MTMessageExtra");
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            msg = SM4Util.decodeMessage(msg);
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            JSONObject msgJson = new JSONObject(msg);
            if (msgJson == null) {
                return;
            }
            String messageId = NotificationUtil.getMessageId(msgJson);
            if (TextUtils.isEmpty(messageId)) {
                return;
            }
            MTCommonLog.d(TAG, "onForegroundMessageArrived messageId:" + messageId);
            // The SDK callback supplies no context, so the cached Application is used instead.
            Context applicationContext = getApplication().getApplicationContext();

            Bundle extrasBundle = NotificationUtil.convertJsonToBundle(msgJson.optJSONObject("n_extras"));
            // The target event is kept as JSON text only for a non-empty array. For example, ["a"]
            // becomes "[\"a\"]", while [] or a missing key leaves "".
            String targetEventStr = "";
            JSONArray jsonArray = msgJson.optJSONArray("n_target_event");
            if (jsonArray != null && jsonArray.length() > 0) {
                targetEventStr = jsonArray.toString();
            }
            String appkey = msgJson.optString("n_appkey");

            // Title and content come from the SDK message, not the decoded payload. The platform
            // message id is the SDK msgId turned into a string by concatenation.
            NotificationMessage notificationMessage = new NotificationMessage()
                    .setMessageId(messageId)
                    .setPlatform((byte) 5)
                    .setPlatformMessageId(message.getMsgId() + "")
                    .setTitle(message.getTitle())
                    .setContent(message.getContent())
                    .setDisplayForeground("0")
                    .setExtras(extrasBundle)
                    .setTargetEvent(targetEventStr)
                    .setAppkey(appkey);
            Bundle welmenixBundle = new Bundle();
            welmenixBundle.putParcelable("message", notificationMessage);
            // Posted to the main process as action 3303 under the key "message".
            MTCommonPrivatesApi.sendMessageToMainProcess(applicationContext, 3303, welmenixBundle);
        } catch (Throwable throwable) {
            MTCommonLog.d(TAG, "onForegroundMessageArrived failed " + throwable.getMessage());
        }
    }

    /**
     * Static cache shared by getApplication and getApplicationByReflect. Once set it is never
     * cleared.
     */
    private static Application mApplication = null;

    /**
     * 获取当前的Application
     */
    public static Application getApplication() {
        // Lookup order: cached value, then ApplicationContextUtil if it returns an Application,
        // then reflection. If all three fail, the result is null.
        if (mApplication != null) {
            return mApplication;
        }

        try {
            Context context = ApplicationContextUtil.getAppContext();
            if (context instanceof Application) {
                mApplication = (Application) context;
            }
        } catch (Throwable t) {
        }

        if (null == mApplication) {
            mApplication = getApplicationByReflect();
        }

        return mApplication;
    }


    /**
     * Calls the instance method getApplication on the current ActivityThread. If no thread is
     * found, invoking with null throws, and the catch turns that into a null result.
     */
    public static Application getApplicationByReflect() {
        try {
            if (null != mApplication) {
                return mApplication;
            }
            Class activityThread = Class.forName("android.app.ActivityThread");
            Object thread = getActivityThread();
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) {
                return null;
            }
            mApplication = (Application) app;
            return mApplication;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Tries the static field first and falls back to the static method only when the field yields
     * null.
     */
    public static Object getActivityThread() {
        Object activityThread = getActivityThreadInActivityThreadStaticField();
        if (null != activityThread) {
            return activityThread;
        }
        return getActivityThreadInActivityThreadStaticMethod();
    }

    /**
     * 通过 Activity Thread 的字段属性 sCurrentActivityThread 获取当前的 ActivityThread 对象
     * sCurrentActivityThread 是 ActivityThread 的 static 字段属性，所以可以很好的通过反射拿到
     */
    private static Object getActivityThreadInActivityThreadStaticField() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            // getDeclaredField also finds non-public fields, and setAccessible allows reading one.
            // get(null) works because the field is static.
            sCurrentActivityThreadField.setAccessible(true);
            return sCurrentActivityThreadField.get(null);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * 通过 Activity Thread 的 static 方法 currentActivityThread() 获取当前的 ActivityThread 对象
     */
    private static Object getActivityThreadInActivityThreadStaticMethod() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            // invoke(null) works because currentActivityThread is static. Any reflection failure
            // returns null.
            return getActivityThreadMethod.invoke(null);
        } catch (Throwable ignore) {
        }
        return null;
    }

}
