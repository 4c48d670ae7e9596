/*
 * Declares what the bridge calls on the screen that shows the page; a screen implementing
 * IH5PageScreen gets default answers for commands, alerts, action sheets, native data and
 * navigation buttons.
 */
package com.calsalio.h5.sdk.callback;

/**
 * The native screen behind a page on the H5JavascriptBridge: page loading, commands to the device,
 * data for native screens, and the screen's UI (navigation bar, toasts, alerts, action sheets).
 */
public interface IH5BridgeInterface {

    void onLoadH5Failed(int errorCode, String errorMsg);

    String getModeJson();

    void onWebViewCreate();

    /**
     * Through IH5PageScreen this reaches H5DevicePage.send; a failure answers JSON {"code","msg"},
     * with code -1 when the send throws IllegalArgumentException.
     */
    void send(String data, IMethodCallBack callBack);

    /**
     * IH5PageScreen's default answers onFailed, naming methodName.
     */
    void h5SendDataToNative(int target, String methodName, String json, IH5CallBack callBack);

    void h5GetDataFromNative(int target, String methodName, IH5CallBack callBack);

    void setNavigationBarTitle(String backgroundColor, String backgroundImage, String titleColor, String title, IH5UiCallBack callBack);

    void setNavigationBarButton(String status, String imageUrl, IH5UiCallBack callBack);

    void setNavigationBarLeftBarButtonItems(String items, IH5UiCallBack callBack);

    void setNavigationBarRightBarButtonItems(String items, IH5UiCallBack callBack);

    void setNavigationBarMenuItem(String title, String callbackId, IH5UiCallBack callBack);

    void showToast(String text, String yes, String no, String delegate, String type, IH5UiCallBack callBack);

    void hideToast();

    /**
     * The default answers "1" for yes and "0" for no or cancel.
     */
    void showAlertView(String title, String message, String yes, String no, String delegate, String type, String cancelButtonTitle, IH5UiCallBack callBack);

    /**
     * items is a JSON array of texts; the answer is the picked position, or onFailed "cancel".
     */
    void showActionSheet(String title, String subTitle, String items, IH5UiCallBack callBack);

    void showShareActionSheet(String title, String subTitle, boolean showFavorite, String extra, IH5UiCallBack callBack);
}
