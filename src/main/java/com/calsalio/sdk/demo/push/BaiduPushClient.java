/*
 * Adapts the Baidu push SDK to PushListener. start registers with the push service using the
 * api_key read through MetaDataUtil and turns on the SDK's debug mode, and onChannelId logs the
 * channel id once BaiduPushReceiver reports a successful bind.
 */
package com.calsalio.sdk.demo.push;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.calsalio.log.Logc;
import com.calsalio.sdk.demo.utils.MetaDataUtil;

/**
 * @desc 百度推送
 */
public class BaiduPushClient implements PushListener {

    private Context context;

    public BaiduPushClient(Context context) {
        this.context = context;
    }

    @Override
    public void start() {

        PushManager.startWork(context,
                0,
                MetaDataUtil.getMetaValue(context, "api_key"));

        // 开启调试模式
        PushSettings.enableDebugMode(context,true);
    }

    @Override
    public void stop() {

    }

    @Override
    public void onChannelId(String channelId) {
        // Logs the receiver's static field, which onBind assigns just before notifying, so both
        // hold the same id here.
        Logc.logMessage( " Baidu_ChannelId = " +  BaiduPushReceiver.channelId);
    }

    @Override
    public void destroy() {

    }

}
