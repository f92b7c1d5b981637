/*
 * Receives token and message callbacks from the push SDK as a service and forwards each to an
 * MTHonorCallbackImp built in onCreate, logging rather than rethrowing any failure. The static
 * factory lets another Service reuse the same handling.
 */
package cn.welmenix.push.platform.honor.callback;

import android.app.Service;

import cn.welmenix.common.log.MTCommonLog;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

/**
 * 平台推送回调
 */
public class MTHonorCallback extends HonorMessageService {

    private static final String TAG = "MTHonorCallback";

    /**
     * 荣耀回调实现
     */
    private MTHonorCallbackImp mtHonorCallbackImp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mtHonorCallbackImp = new MTHonorCallbackImp(this);
    }


    @Override
    public void onNewToken(String token) {
        try {
            mtHonorCallbackImp.onNewToken(token);
        } catch (Throwable e) {
            MTCommonLog.w(TAG, "onNewToken failed " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {
        try {
            mtHonorCallbackImp.onMessageReceived(honorPushDataMsg);
        } catch (Exception e) {
            MTCommonLog.w(TAG, "onMessageReceived failed " + e.getMessage());
        }
    }

    /**
     * Returns a new handler bound to the given service's application context, independent of any
     * instance of this class.
     */
    public static HonorMessageService getHonorMessageService(Service service) {
        return new MTHonorCallbackImp(service);
    }
}
