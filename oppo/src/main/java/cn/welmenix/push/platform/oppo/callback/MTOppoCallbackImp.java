/*
 * Receives HeyTap push SDK results for one Context and reports them to the MTOppoBusiness
 * singleton. A successful registration with a non-empty registerID is passed on as a token. A
 * non-zero response code, an empty registerID or an error callback is reported through onNode,
 * with 3004, 3900 and 2 placed around the code. The other callbacks take no action.
 */
package cn.welmenix.push.platform.oppo.callback;

import android.content.Context;
import android.text.TextUtils;

import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.platform.oppo.business.MTOppoBusiness;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * OPPO回调实现类。
 * 用于上报OPPO相关事件。
 */
public class MTOppoCallbackImp implements ICallBackResultService {
    private static final String TAG = "MTOppoCallbackImp";
    /**
     * Fixed at construction and passed to every business call.
     */
    private final Context context;
    public MTOppoCallbackImp(Context context){
        this.context = context;
    }

    @Override
    public void onRegister(int responseCode, String registerID,
                           String appPackage, String callBackPkgName) {
        // responseCode = 0,代表注册成功
        // responseCode = 其他错误码，代表注册失败
        if (responseCode != 0) {
            // The SDK's failure code is forwarded unchanged as the second argument.
            MTOppoBusiness.getInstance().onNode(context, 3004, responseCode, 3900, 2);
        } else {
            if (TextUtils.isEmpty(registerID)){
                MTCommonLog.d(TAG, "onTokenFailed:onRegister token is empty");
                // Passes 0 because responseCode was 0; returning here keeps an empty ID from being
                // passed on as a token.
                MTOppoBusiness.getInstance().onNode(context, 3004, 0, 3900, 2);
                return;
            }
            MTCommonLog.d(TAG, "onTokenSuccess:onRegister token is " + registerID);
            MTOppoBusiness.getInstance().onToken(context, registerID, 2);
        }
    }

    /*
    注销回调
     */
    @Override
    public void onUnRegister(int responseCode, String appPackage, String callBackPkgName) {

    }

    @Override
    public void onSetPushTime(int responseCode, String pushTime) {

    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {

    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {

    }

    @Override
    public void onError(int errorCode, String errorMessage, String appPackage, String callBackPkgName) {
        // Reported the same way as a failed registration, with errorCode in place of responseCode.
        MTOppoBusiness.getInstance().onNode(context, 3004, errorCode, 3900, 2);
    }
}
