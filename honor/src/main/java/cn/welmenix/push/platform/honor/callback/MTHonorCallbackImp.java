/*
 * Turns SDK callbacks into messages for the main process. A new token goes to MTHonorBusiness with
 * from 2, or is reported as code 3004 when empty. A data message is parsed as JSON, its encrypted
 * extra field is decrypted with SM4Util, and the inner JSON is mapped into a CustomMessage sent as
 * message 3001. A missing or empty result at any stage ends handling quietly.
 */
package cn.welmenix.push.platform.honor.callback;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.welmenix.common.api.MTCommonPrivatesApi;
import cn.welmenix.common.log.MTCommonLog;
import cn.welmenix.common.utils.SM4Util;
import cn.welmenix.push.api.CustomMessage;
import cn.welmenix.push.api.MTPushPrivatesApi;
import cn.welmenix.push.platform.honor.business.MTHonorBusiness;
import cn.welmenix.push.utils.NotificationUtil;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import org.json.JSONObject;

/**
 * 荣耀推送回调实现类
 */
public class MTHonorCallbackImp extends HonorMessageService {

    private static final String TAG = "MTHonorCallbackImp";
    private Context mContext;

    public MTHonorCallbackImp(Service service) {
        // Keeps only the application context, so the handler does not hold the service itself.
        mContext = service.getApplicationContext();
    }


    /**
     * 获取TOKEN
     */
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onTokenFailed:onNewToken token is empty");
            MTHonorBusiness.getInstance().onNode(mContext, 3004, 0, 3900, 2);
            return;
        }

        MTCommonLog.d(TAG, "onTokenSuccess:onNewToken token is " + token);
        MTHonorBusiness.getInstance().onToken(mContext, token, 2);
    }



    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {
        MTCommonLog.d(TAG, "onMessageReceived:" + honorPushDataMsg);

        if(honorPushDataMsg == null){
            MTCommonLog.d(TAG, "honorPushDataMsg was null");
            return;
        }

        try {

            //荣耀消息Id
            String platformMessageId = String.valueOf(honorPushDataMsg.getMsgId());
            String content = honorPushDataMsg.getData();
            if (content == null) {
                return;
            }

            //先json解析，再取出消息内容
            JSONObject jsonObject = new JSONObject(content);
            // JMessageExtra is preferred when present; otherwise MTMessageExtra is read, and
            // getString throws if neither exists, which the catch below logs.
            String extrasObj = null;
            if(jsonObject.has("JMessageExtra")){
                extrasObj = jsonObject.getString("JMessageExtra");
            }else{
                extrasObj = jsonObject.getString("MTMessageExtra");
            }
            if (extrasObj == null) {
                return;
            }

            //解密
            extrasObj = SM4Util.decodeMessage(extrasObj);
            // An empty decrypt result ends handling without a log entry.
            if(TextUtils.isEmpty(extrasObj)){
                return;
            }

            //---------走到这里说明数据完整--------------
            MTPushPrivatesApi.init(mContext);
            JSONObject json = new JSONObject(extrasObj);
            MTCommonLog.debugOnly(TAG, "onMessage:" + MTCommonLog.toLogString(json));

            //获取客户端透传的MessageId
            String messageId = NotificationUtil.getMessageId(json);
            MTCommonLog.d(TAG, "onMessage messageId:" + messageId);

            //自定义消息
            MTCommonLog.d(TAG, "is data");
            // optString yields an empty string for a missing key, so title, body and content type
            // are never null, while a missing extras object passes null to convertJsonToBundle.
            String title = json.optString("title");
            String body = json.optString("message");
            String contentType = json.optString("content_type");
            JSONObject jsonObjectExtras = json.optJSONObject("extras");
            Bundle extraBundle = NotificationUtil.convertJsonToBundle(jsonObjectExtras);

            //进行消息处理
            CustomMessage customMessage = new CustomMessage()
                    .setMessageId(messageId)
                    .setPlatform((byte) 7)
                    .setPlatformMessageId(platformMessageId)
                    .setTitle(title)
                    .setContent(body)
                    .setContentType(contentType)
                    .setExtras(extraBundle);

            Bundle bundle = new Bundle();
            bundle.putParcelable("message", customMessage);
            // The CustomMessage travels as a Parcelable under key message, the same key onToken
            // uses for its token message.
            MTCommonPrivatesApi.sendMessageToMainProcess(mContext, 3001, bundle);

        } catch (Throwable throwable) {
            // Invalid JSON, a missing extra key, or any throw from decryption or conversion ends
            // here with a warning and no node report.
            MTCommonLog.w(TAG, "onMessage failed " + throwable.getMessage());
        }
    }
}
