/*
 * Receives MiPush SDK callbacks and hands them to the MTMiBusiness singleton. Both register-result
 * callbacks share one check order: ignore other commands, report a non-zero result code, report an
 * empty token, and otherwise pass the token to onToken with from = 2. Arrivals always go to
 * onNotificationMessage as 3002, while clicks go as 3003 only when the version check passes.
 */
package cn.welmenix.push.platform.mi.callback;

import android.content.Context;
import android.text.TextUtils;

import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.platform.mi.business.MTMiBusiness;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MTMiCallback extends PushMessageReceiver {
    private static final String TAG = "MTMiCallback";

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument, or null when the list is null or empty; on a successful
        // register it is treated as the token.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if (!"register".equals(command)) {
            return;
        }

        // A non-zero result code is narrowed from long to int and sent as mCode with node 3004,
        // type 3900 and from = 2, before the token is looked at.
        if (message.getResultCode() != 0L) {
            MTMiBusiness.getInstance().onNode(context, 3004, (int) message.getResultCode(), 3900, 2);
            return;
        }

        // A success with no argument is reported as 3004 with mCode 2, so it shares the failure
        // node with the non-zero case.
        if (TextUtils.isEmpty(cmdArg1)) {
            MTCommonLog.d(TAG, "onTokenFailed:callback token is empty");
            MTMiBusiness.getInstance().onNode(context, 3004, 2, 3900, 2);
            return;
        }

        MTCommonLog.d(TAG, "onTokenSuccess:onCommandResult callback token is " + cmdArg1);
        MTMiBusiness.getInstance().onToken(context, cmdArg1, 2);
    }

    /**
     * Same steps as onCommandResult, differing only in log text; if the SDK delivers a register
     * result through both callbacks, onToken runs for each.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if (!"register".equals(command)) {
            return;
        }

        if (message.getResultCode() != 0L) {
            MTMiBusiness.getInstance().onNode(context, 3004, (int) message.getResultCode(), 3900, 2);
            return;
        }

        if (TextUtils.isEmpty(cmdArg1)) {
            MTCommonLog.d(TAG, "onTokenFailed:callback token is empty");
            MTMiBusiness.getInstance().onNode(context, 3004, 2, 3900, 2);
            return;
        }

        MTCommonLog.d(TAG, "onTokenSuccess:onReceiveRegisterResult callback token is " + cmdArg1);
        MTMiBusiness.getInstance().onToken(context, cmdArg1, 2);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // 消息到达
        MTMiBusiness.getInstance().onNotificationMessage(context, 3002, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // 消息点击，仅在3.x版本SDK中处理
        if (MTPushPrivatesApi.SDK_VERSION_NAME.startsWith("3")) {
            MTMiBusiness.getInstance().onNotificationMessage(context, 3003, message);
        }
    }

    /**
     * Returns a new receiver on every call rather than a shared one.
     */
    public static PushMessageReceiver getPushMessageReceiver() {
        return new MTMiCallback();
    }
}
