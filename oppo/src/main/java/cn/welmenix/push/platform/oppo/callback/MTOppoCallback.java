/*
 * Keeps one static, replaceable factory for the HeyTap ICallBackResultService and hands out
 * callbacks from it. Whenever no factory is set, it falls back to a new MTOppoCallbackImp.
 */
package cn.welmenix.push.platform.oppo.callback;

import android.content.Context;

import cn.welmenix.common.log.MTCommonLog;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * OPPO回调类。
 * 用于保存自定义的回调对象，以及对外提供获取回调对象的方法。
 */
public class MTOppoCallback {
    private static final String TAG = "MTOppoCallback";
    /**
     * Shared by every caller in the process, and null until a factory is set.
     */
    private static ICallBackResultServiceRegister I_CallBackResultServiceRegister;

    /**
     * ICallBackResultService注册。
     */
    public interface ICallBackResultServiceRegister{
        ICallBackResultService getICallBackResultService(Context context);
    }
    /**
     * 设置注册回调接口。
     *
     * @param iCallBackResultServiceRegister 回调接口
     */
    public static void setICallBackResultServiceRegister(ICallBackResultServiceRegister iCallBackResultServiceRegister){
        MTCommonLog.d(TAG, "setICallBackResultServiceRegister:" + iCallBackResultServiceRegister);
        // Setting null makes later lookups return the default implementation again.
        I_CallBackResultServiceRegister = iCallBackResultServiceRegister;
    }

    /**
     * 获取设置注册回调接口
     * @param context 上下文
     * @return ICallBackResultService
     */
    public static ICallBackResultService getICallBackResultServiceRegister(Context context){
        if (null == I_CallBackResultServiceRegister){
            // A new instance is built on each call, so callers never share one default object.
            return new MTOppoCallbackImp(context);
        }
        return I_CallBackResultServiceRegister.getICallBackResultService(context);
    }

    /**
     * 获取默认设置回调接口
     * @param context 上下文
     * @return ICallBackResultService
     */
    public static ICallBackResultService getICallBackResultService(Context context){
        // Ignores any registered factory and always builds a fresh default.
        return new MTOppoCallbackImp(context);
    }
}
