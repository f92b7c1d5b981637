/*
 * Routes platform message 3101 to the push business layer: isSupport accepts only that id,
 * dispatchMessage posts it onto the thread named by getThreadName, and handleMessage, running
 * there, starts token setup through MTHonorBusiness.
 */
package cn.welmenix.push.platform.honor;

import android.content.Context;
import android.os.Bundle;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.constants.MTCommonConstants;
import cn.welmenix.common.observer.MTObserver;
import cn.welmenix.push.platform.honor.business.MTHonorBusiness;

/**
 * 平台推送服务分发器
 */
public class MTHonor extends MTObserver {

    private static final String THREAD_PLATFORM = MTCommonConstants.getLogTag() + "PLATFORM";


    @Override
    public String[] getThreadName() {
        return new String[]{THREAD_PLATFORM};
    }

    @Override
    public boolean isSupport(int messageId) {
        switch (messageId) {
            case 3101:
                return true;
        }
        return false;
    }


    @Override
    public void dispatchMessage(Context context, int messageId, Bundle params) {
        // Does no work itself; the message is queued under THREAD_PLATFORM, so the init runs later
        // in handleMessage on that named thread rather than here.
        MTCommonPrivatesApi.sendMessage(context, THREAD_PLATFORM, messageId, params);
    }

    @Override
    public void handleMessage(Context context, int messageId, Bundle params) {
        switch (messageId) {
            case 3101:
                MTHonorBusiness.getInstance().init(context);
                return;
        }
    }


}
