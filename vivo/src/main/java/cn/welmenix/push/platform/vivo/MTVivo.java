/*
 * Routes the push-platform actions 3101, 3102 and 3103 onto one dedicated platform thread and then
 * into the vivo business singleton. isSupport tells the caller which actions this observer takes,
 * dispatchMessage posts each one to the thread named by getThreadName, and handleMessage later
 * runs the matching init, turnOnPush or turnOffPush call.
 */
package cn.welmenix.push.platform.vivo;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.platform.vivo.business.MTVivoBusiness;

public class MTVivo extends MTObserver {
    /**
     * Built from the common log tag, and the same name is both returned by getThreadName and used
     * as the target in dispatchMessage.
     */
    private static final String THREAD_PLATFORM = MTCommonConstants.getLogTag() + "PLATFORM";

    @Override
    public String[] getThreadName() {
        return new String[]{THREAD_PLATFORM};
    }


    @Override
    public boolean isSupport(int action) {
        switch (action) {
            case 3101:
            case 3102:
            case 3103:
                return true;
        }
        // Any action outside 3101 to 3103 is declined.
        return false;
    }

    @Override
    public void dispatchMessage(Context context, int action, Bundle bundle) {
        MTCommonPrivatesApi.sendMessage(context, THREAD_PLATFORM, action, bundle);
    }

    @Override
    public void handleMessage(Context context, int action, Bundle bundle) {
        switch (action) {
            case 3101:
                // init falls through to turning push on
                MTVivoBusiness.getInstance().init(context);
            case 3102:
                MTVivoBusiness.getInstance().turnOnPush(context);
                break;
            case 3103:
                MTVivoBusiness.getInstance().turnOffPush(context);
                break;
        }
    }
}
