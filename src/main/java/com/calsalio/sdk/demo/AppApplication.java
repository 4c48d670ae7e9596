package com.calsalio.sdk.demo;

import android.app.Application;

import com.calsalio.open.lib.api2.SdkApi;
import com.calsalio.open.lib.biz.social.ShareBuilder;
import com.calsalio.open.lib.model.ConfigModel;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.push.BaiduPushClient;
import com.calsalio.sdk.demo.push.PushHelper;
import com.calsalio.share.manager.ShareManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

/**
 * The demo app: starts the image pipeline that the device rows use, the share and login providers,
 * the SDK and push, and keeps the user's device list for the screens.
 */
public class AppApplication extends Application {

    private static final ArrayList<DeviceModel> deviceList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // The share managers, and through them (ShareConfig) the login providers, with the app's
        // keys on WeChat, QQ and Weibo (settings in res/values/social.xml).
        new ShareManager.Builder(this).wxConfig(getString(R.string.social_wechat_app_id), getString(R.string.social_wechat_app_secret))
                .qqConfig(getString(R.string.social_qq_app_id), getString(R.string.social_qq_app_key))
                .weiboConfig(getString(R.string.social_weibo_app_key), getString(R.string.social_weibo_redirect_url),
                        ShareManager.getInstance().defaultWeiboScope).build();
        new ShareBuilder(this).registerWeixin(getString(R.string.social_wechat_app_id), getString(R.string.social_wechat_app_secret))
                .registerTencent(getString(R.string.social_qq_app_id))
                .registerWeibo(getString(R.string.social_weibo_app_key), getString(R.string.social_weibo_app_secret),
                        getString(R.string.social_weibo_redirect_url)).build();
        // The SDK: the app's key and secret are its settings (res/values/start.xml); the cloud host
        // is the environment's, or the host setting (EnvConfig.HOST_SETTING) when one is set.
        SdkApi.getInstance().initSdk(this, getString(R.string.sdk_app_key), getString(R.string.sdk_app_secret), new ConfigModel());
        // Push, with the API key of the manifest's meta-data "api_key".
        PushHelper.getInstance().setListener(new BaiduPushClient(this));
    }

    /**
     * The user's devices as the cloud last listed them.
     */
    public static void setDeviceList(List<DeviceModel> devices) {
        synchronized (deviceList) {
            deviceList.clear();
            if (devices != null) {
                deviceList.addAll(devices);
            }
        }
    }

    /**
     * A copy of the device list; changing it leaves the app's list as it is.
     */
    public static ArrayList<DeviceModel> getDeviceList() {
        synchronized (deviceList) {
            return new ArrayList<>(deviceList);
        }
    }

    /**
     * Replaces the entry with the same deviceId.
     */
    public static void updateDevice(DeviceModel device) {
        synchronized (deviceList) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getDeviceId() != null && deviceList.get(i).getDeviceId().equals(device.getDeviceId())) {
                    deviceList.set(i, device);
                }
            }
        }
    }
}
