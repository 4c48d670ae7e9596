/*
 * Sets up the SDK once per process from the host application. init stores the context and
 * configuration and hands the app key and secret to the auth and app layers. It also sets HTTP
 * timeouts, logging, and optional H5 and push support, picks the server host and saves the H5
 * configuration text in shared preferences. setEnvironment maps an environment number to a base
 * URL and a bind state, lets a system property replace that host, and rebuilds the Retrofit client
 * when one exists. Login state is read from TokenManager, and logout clears it.
 */
package com.calsalio.open.lib.init;

import android.app.Application;
import android.content.Context;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.utils.SharePreferencesUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.auth.AuthConfig;
import com.calsalio.open.lib.auth.AuthLoginStore;
import com.calsalio.open.lib.bridge.core.BridgeRegistry;
import com.calsalio.open.lib.bridge.impl.WebViewBridge;
import com.calsalio.open.lib.model.ConfigModel;
import com.calsalio.open.lib.sdk.config.EnvConfig;
import com.calsalio.open.lib.api.facade.H5Launcher;
import com.calsalio.open.lib.sdk.device.manager.DeviceManager;

/**
 * 初始化主工程入口
 */
public class OpenSdkManager {

    /**
     * Package name passed to the H5 SDK setup when H5 plug support is enabled.
     */
    private static final String householdPackageName = "com.calsalio.household.common";

    private static OpenSdkManager instance;

    private Context appContext;

    private int environment;

    private ConfigModel config;

    private OpenSdkManager() {}

    public static OpenSdkManager getInstance() {

        if (instance == null) {
            synchronized (OpenSdkManager.class) {
                if (instance == null) {
                    instance = new OpenSdkManager();
                }
            }
        }

        return instance;
    }

    /**
     * 初始化公共基础库
     *
     * @param application   application
     * @param key
     * @param secret
     * @param configuration init parameter
     */
    public void init(Application application, String key, String secret, ConfigModel configuration) {
        appContext = application.getApplicationContext();
        // Kept so stopMqtt can later check whether push support was enabled.
        config = configuration;
        AppDelegate.init(application);
        BindManager.getInstance().registerModelClasses();
        AuthConfig.getInstance().setAppId(key);
        AuthConfig.getInstance().setAppKey(secret);
        // The same 10 * 1000 value is applied to connect, read and write timeouts.
        OkHttpManager.setConnectTimeout(10 * 1000);
        OkHttpManager.setReadTimeout(10 * 1000);
        OkHttpManager.setWriteTimeout(10 * 1000);
        AppDelegate.setAppId(key);
        AppDelegate.setAppSecret(secret);
        AppDelegate.initActiveAndroid();
        BindManager.getInstance().init();
        AppDelegate.isOpenPlatform(true);

        //配置是否打印日志
        if(configuration.isLog())
        {
            // Logc.logEnabled is a global switch set either way, so a second init with logging off
            // turns it off again.
            Logc.logEnabled = true;
        }else{
            Logc.logEnabled = false;
        }

        if (configuration.isSupportH5Plug()) {
            H5Launcher.initH5Sdk(appContext, householdPackageName);
        }
        // The server environment (and its host) comes from the configuration; the stored
        // configuration text is the H5 config.
        setEnvironment(configuration.getHost());
        saveConfigurationFiles(configuration.getH5Config());

        DeviceManager.getInstance();

        //mqtt
        if(configuration.isSupportDevicePush()) {
            MqttClient.getInstance().init(appContext);
        }

        AppDelegate.getStrategy("ClifeOpenAppChannel");


        try {
            // A bridge registration failure is printed and does not abort init.
            BridgeRegistry.getInstance().registerBridgeClass(WebViewBridge.class, appContext, 2132);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveConfigurationFiles(String configuation) {
        SharePreferencesUtil.putString(AppDelegate.getAppContext(), "configurationFiles", configuation);
    }

    /**
     * Returns what saveConfigurationFiles last stored under the same preferences key; init stores
     * the H5 config there.
     */
    public String getConfigurationFiles() {
        return SharePreferencesUtil.getString(AppDelegate.getAppContext(), "configurationFiles");
    }

    /**
     * 设置当前环境
     *
     * @param env
     */
    public void setEnvironment(int env) {
        this.environment = env;
        // Mapping: 1 gives bind state 0, 2 gives 1, 3 and 4 give 2, and 5 gives 3. Any other
        // number changes neither the URL nor the bind state, yet it is still stored and returned
        // by getEnvironment.
        if (env == 3) {
            EnvConfig.baseUrl = "https://203.0.113.50";

            BindManager.getInstance().setState(2);

        } else if (env == 2) {
            EnvConfig.baseUrl = "https://pre.open.api.sdk.example";
            BindManager.getInstance().setState(1);
        } else if (env == 1) {
            EnvConfig.baseUrl = "https://open.api.sdk.example";
            BindManager.getInstance().setState(0);
        } else if (env == 4) {
            EnvConfig.baseUrl = "https://dp.sdk.example";
            BindManager.getInstance().setState(2);
        } else if (env == 5) {
            EnvConfig.baseUrl = "https://eu.open.sdk.example";
            BindManager.getInstance().setState(3);
        }

        // The host setting, when set, takes the place of the environment's host.
        EnvConfig.baseUrl = System.getProperty(EnvConfig.HOST_SETTING, EnvConfig.baseUrl);
        AppDelegate.setHost(EnvConfig.baseUrl);
        // The Retrofit builder is rebuilt only when it already exists, with the host read back
        // from AppGlobalHost.
        if (RetrofitManager.getBuilder() != null) {
            RetrofitManager.getBuilder().baseUrl(AppGlobalHost.getHost()).build();
        }

    }

    public Context getAppContext() {
        return appContext;
    }

    public void stopMqtt()
    {
        // Before init, config is null and nothing happens; MQTT is disconnected only if init
        // enabled device push.
        if(config!=null) {
            if (config.isSupportDevicePush()) {
                MqttClient.getInstance().disconnect();
            }
        }
    }

    /**
     * 判断当前用户是否已经登录
     *
     * @return
     */
    public boolean isLoggedIn() {
        return TokenManager.getInstance().isLogin();
    }

    /**
     * 退出登录
     */
    public void logout() {

        // Does nothing when no one is logged in; otherwise clears the token and the stored login
        // model, then posts logout_success with an empty payload.
        if (isLoggedIn()) {
            TokenManager.getInstance().clearAuth();
            AuthLoginStore.getInstance().clearLoginModel();

            RxManage.getInstance().post("logout_success", "");
        }

    }

    public int getEnvironment() {
        return environment;
    }
}
