/*
 * Routes three message types to the MTOppoBusiness singleton. isSupport accepts only 3101, 3102
 * and 3103. dispatchMessage re-posts such a message and its bundle under the single platform
 * thread name. handleMessage then calls init with the bundle for 3101, turnOnPush for 3102 and
 * turnOffPush for 3103.
 */
package cn.welmenix.push.platform.oppo;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.platform.oppo.business.MTOppoBusiness;

/**
 * OPPO逻辑中转封装类。
 */
public class MTOppo extends MTObserver {
    /**
     * Built from the shared log tag plus PLATFORM; getThreadName and dispatchMessage both use this
     * same name.
     */
    private final static String THREAD_PLATFORM = MTCommonConstants.getLogTag() + "PLATFORM";

    @Override
    public String[] getThreadName() {
        return new String[]{
                THREAD_PLATFORM
        };
    }

    @Override
    public boolean isSupport(int messageType) {
        switch (messageType) {
            case 3101:
            case 3102:
            case 3103:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void dispatchMessage(Context context, int messageType, Bundle dataBundle) {
        MTCommonPrivatesApi.sendMessage(context, THREAD_PLATFORM, messageType, dataBundle);
    }

    @Override
    public void handleMessage(Context context, int messageType, Bundle dataBundle) {
        // Any other type falls through without any action.
        switch (messageType) {
            case 3101: {
                MTOppoBusiness.getInstance().init(context, dataBundle);
                break;
            }
            case 3102: {
                MTOppoBusiness.getInstance().turnOnPush(context);
                break;
            }
            case 3103: {
                MTOppoBusiness.getInstance().turnOffPush(context);
                break;
            }
        }
    }

}
