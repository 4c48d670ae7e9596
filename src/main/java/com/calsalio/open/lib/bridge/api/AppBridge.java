package com.calsalio.open.lib.bridge.api;

import android.app.Activity;

import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.tencent.smtt.sdk.WebView;

public interface AppBridge  {

    /**
     * 如果用WebViewBridge实例化,需要手动attach
     * @param activity
     * @param webview
     * @param appJavaScriptsInterface
     */
  AppBridge attach(Activity activity, WebView webview, IAppJavaScriptsInterface appJavaScriptsInterface);

  /**
   * use through js
   * @param methodName
   * @param json
   */
  void setExtensionMethods(String methodName, String json);

  /***
   * Control the title by html
   * @param title
   */
  void setTitle(String title);

  /**
   * load url
   * @param path
   */
  void loadUrl(String path);

  /**
   * change run data ,it will run repaint
   *
   * @param run
   */
  <T> void updateRunData(T run);

  /**
   * change config data ,it will run repaint
   *
   * @param config
   */
  <T> void updateConfigData(T config);


  /**
   * change update error data ,it will run repaint
   *
   * @param error
   */
  <T> void updateErrorData(T error);



}
