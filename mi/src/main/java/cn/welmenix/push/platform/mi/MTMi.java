/*
 * Routes the platform message codes 3101 to 3104 to the MTMiBusiness singleton. isSupport accepts
 * just those four codes. dispatchMessage re-sends an accepted code with its Bundle to the thread
 * named by getThreadName, through MTCommonPrivatesApi.sendMessage. handleMessage maps each code to
 * one MTMiBusiness call: init, resume, pause or clear notification.
 */
package cn.welmenix.push.platform.mi;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.platform.mi.business.MTMiBusiness;

/**
 * Mi消息观察者
 */
public class MTMi extends MTObserver {
    /**
     * Built from the shared log tag plus "PLATFORM"; getThreadName and dispatchMessage both use
     * this one constant, so messages go to the same thread this observer names.
     */
    private static final String THREAD_PLATFORM = MTCommonConstants.getLogTag() + "PLATFORM";

    @Override
    public String[] getThreadName() {
        return new String[]{THREAD_PLATFORM};
    }

    @Override
    public boolean isSupport(int what) {
        switch (what) {
            case 3101:
            case 3102:
            case 3103:
            case 3104:
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void dispatchMessage(Context context, int what, Bundle data) {
        MTCommonPrivatesApi.sendMessage(context, THREAD_PLATFORM, what, data);
    }

    @Override
    public void handleMessage(Context context, int what, Bundle data) {
        switch (what) {
            // 初始化
            case 3101:
                MTMiBusiness.getInstance().init(context,data);
                break;
            // 恢复推送
            case 3102:
                MTMiBusiness.getInstance().turnOnPush(context);
                break;
            // 停止推送
            case 3103:
                MTMiBusiness.getInstance().turnOffPush(context);
                break;
            // 清除通知
            case 3104:
                MTMiBusiness.getInstance().clearNotification(context, data);
                break;
            default:
                break;
        }
    }
}
