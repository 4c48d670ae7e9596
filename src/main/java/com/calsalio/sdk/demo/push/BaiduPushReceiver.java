/*
 * Receives Baidu push SDK callbacks for binding, messages, notifications and tags, turns each into
 * a descriptive string, logs it under TAG and passes it to updateContent. Only a successful bind
 * changes state: the channel id is stored in a static field and forwarded through the PushHelper
 * singleton to whichever PushListener is registered, so a listener set after the bind never hears
 * of it. Message and notification callbacks also try to read a mykey value from the custom content
 * JSON.
 */
package com.calsalio.sdk.demo.push;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.calsalio.log.Logc;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的返回 需要在 AndroidManifest 清单注册
 */
public class BaiduPushReceiver extends PushMessageReceiver {

    /**
     * Null until the first bind with errorCode 0; a failed bind leaves the previous value, and
     * onUnbind does not clear it.
     */
    public static String channelId ;
    /**
     * The simple class name, used as the log tag for every callback.
     */
    public static final String TAG = BaiduPushReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId + " channelId="
                + channelId + " requestId=" + requestId;
        Logc.log(TAG, responseString);
        // Only errorCode 0 counts as success; any other code is logged and passed on, but neither
        // the static id nor any listener is touched.
        if (errorCode == 0) {
            Logc.log(TAG, "绑定成功");
            // Assigned before notifying so a listener that reads the static field, as
            // BaiduPushClient does, already sees the new id.
            BaiduPushReceiver.channelId = channelId;
            PushHelper.getInstance().notifyChannelId(channelId);
        }
        updateContent(context, responseString);
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String messageString = "透传消息 onMessage=\"" + message + "\" customContentString=" + customContentString;
        Logc.log(TAG, messageString);
        // TextUtils.isEmpty is true for both null and an empty string, so JSON parsing is
        // attempted only when custom content is present.
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                // isNull is true both when mykey is absent and when it holds JSON null, so
                // getString is reached only for a present, non-null value and does not throw for a
                // missing key.
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateContent(context, messageString);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        String notifyString = "通知到达 onNotificationArrived  title=\"" + title + "\" description=\"" + description
                + "\" customContent=" + customContentString;
        Logc.log(TAG, notifyString);
        // This is the same guarded parse as in onMessage and onNotificationClicked; keep the three
        // copies in step when changing how custom content is read.
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        updateContent(context, notifyString);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        String notifyString = "通知点击 onNotificationClicked title=\"" + title + "\" description=\"" + description
                + "\" customContent=" + customContentString;
        Logc.log(TAG, notifyString);
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateContent(context, notifyString);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode + " successTags=" + sucessTags + " failTags="
                + failTags + " requestId=" + requestId;
        Logc.log(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " successTags=" + sucessTags + " failTags="
                + failTags + " requestId=" + requestId;
        Logc.log(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Logc.log(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Logc.log(TAG, responseString);
        if (errorCode == 0) {
            Logc.log(TAG, "解绑成功");
        }
        updateContent(context, responseString);
    }

    private void updateContent(Context context, String content) {
        Logc.log(TAG, "updateContent");
    }
}
