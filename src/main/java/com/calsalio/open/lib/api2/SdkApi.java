/*
 * Lazily created singleton front for OpenSdkManager and EnvConfig, covering SDK setup, teardown
 * and state queries. initSdk passes the Application, two codes and a ConfigModel to the manager's
 * init. releaseSdk only stops MQTT, while resetSdk logs out. State reads go to the manager on each
 * call and nothing is cached here; log switching uses static EnvConfig calls.
 */
package com.calsalio.open.lib.api2;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.calsalio.open.lib.api.config.EnvConfig;
import com.calsalio.open.lib.init.OpenSdkManager;
import com.calsalio.open.lib.model.ConfigModel;

public class SdkApi {

    private static SdkApi instance = null;
    private final String tag = SdkApi.class.getSimpleName();

    private SdkApi(){
    }


    /**
     * 创建单例
     */

    public static SdkApi getInstance(){

        if (instance == null){
            synchronized (SdkApi.class){
                instance = new SdkApi();
            }
        }

        return instance;
    }

    /**
     *  初始化SDK
     * @param app 第三方APP提供一个Application实例对象
     * @param otcode otcode
     * @param userId userId
     * @param configModel 配置类
     */

    public void initSdk(@NonNull  Application app, @NonNull  String otcode, @NonNull  String userId, @NonNull ConfigModel configModel){
        OpenSdkManager.getInstance().init( app, otcode, userId,configModel);
    }

    /**
     * 停止长连接服务
     */

    public void releaseSdk(){
        OpenSdkManager.getInstance().stopMqtt();
    }

    public boolean isSdkReady(){
       // Ready here means the manager reports a logged-in state.
       return OpenSdkManager.getInstance().isLoggedIn();
    }

    public String getSdkVersion(){
        // The returned string is whatever the manager's getConfigurationFiles gives.
        return OpenSdkManager.getInstance().getConfigurationFiles();
    }
    /**
     * 注销账号
     */
    public void resetSdk(){
        OpenSdkManager.getInstance().logout();
    }
    /**
     * 获取Context
     */
    public Context getContext(){
      return  OpenSdkManager.getInstance().getAppContext();
    }

    /**
     * 设置sdk日志输出
     */
    public  void  enableLogs() {
        EnvConfig.enableLogs();
    }

    /**
     * 关闭sdk日志
     */
    public  void  disableLogs() {
        EnvConfig.disableLogs();
    }

    /**
     * 获取SDK初始环境
     */
    public int getSdkState(){
    // Returns the raw environment int, which is the same value isSdkActive tests.
    return  OpenSdkManager.getInstance().getEnvironment();
    }
    /**
     * 判断SDK初始环境是否正常;环境为3或4时返回true
     */
    public boolean isSdkActive(){
      // getEnvironment is called once for each comparison, so a 4 is only matched on the second
      // read.
      return  (OpenSdkManager.getInstance().getEnvironment()==3)||(OpenSdkManager.getInstance().getEnvironment()==4);
    }
}
