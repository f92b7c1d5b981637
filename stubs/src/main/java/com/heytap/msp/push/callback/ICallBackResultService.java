// Stand-in for the OPPO push SDK's result callback.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

  void onRegister(int responseCode, String registerID, String appPackage, String callBackPkgName);

  void onUnRegister(int responseCode, String appPackage, String callBackPkgName);

  void onSetPushTime(int responseCode, String pushTime);

  void onGetPushStatus(int responseCode, int status);

  void onGetNotificationStatus(int responseCode, int status);

  void onError(int errorCode, String errorMessage, String appPackage, String callBackPkgName);
}
