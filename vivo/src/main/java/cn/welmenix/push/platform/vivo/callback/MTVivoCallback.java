/*
 * Receives vivo SDK callbacks and hands them to the business singleton: registration ids arrive
 * through onReceiveRegId and foreground notifications through onForegroundMessageArrived.
 */
package cn.welmenix.push.platform.vivo.callback;

import android.content.Context;
import android.text.TextUtils;

import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.platform.vivo.business.MTVivoBusiness;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class MTVivoCallback extends OpenClientPushMessageReceiver {
    private static final String TAG = "MTVivoCallback";

    @Override
    public void onReceiveRegId(Context context, String token) {
        // An empty id is reported as code 3004 with from 2, which marks this receiver path apart
        // from the from 1 used by getRegId in init.
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onTokenFailed:onReceiveRegId token is empty");
            MTVivoBusiness.getInstance().onNode(context, 3004, 0, 3900, 2);
            return;
        }
        MTCommonLog.d(TAG, "onTokenSuccess:onReceiveRegId token is " + token);
        MTVivoBusiness.getInstance().onToken(context, token, 2);
    }

    /**
     * Returns a new receiver on every call, with nothing cached.
     */
    public static OpenClientPushMessageReceiver getOpenClientPushMessageReceiver() {
        return new MTVivoCallback();
    }

    @Override
    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        // Logs the full message before forwarding it. The business method may still drop it when
        // isSupport is false.
        MTCommonLog.d(TAG, "onForegroundMessageArrived:" + message.toString());
        MTVivoBusiness.getInstance().onForegroundMessageArrived(message);
    }
}
