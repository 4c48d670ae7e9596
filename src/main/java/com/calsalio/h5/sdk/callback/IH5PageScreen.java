package com.calsalio.h5.sdk.callback;

import com.calsalio.h5.sdk.ui.H5DevicePage;

/**
 * A screen that shows a device's H5 page and answers its bridge: commands to the device, alerts and
 * action sheets through the screen's H5DevicePage; no native screens or navigation buttons of its
 * own. The screen supplies the rest (loading, title, toasts, the share sheet).
 */
public interface IH5PageScreen extends IH5BridgeInterface {

    /**
     * The screen's device page, made when the screen attaches the bridge.
     */
    H5DevicePage page();

    @Override
    default void send(String data, IMethodCallBack callBack) {
        page().send(data, callBack);
    }

    @Override
    default void showAlertView(String title, String message, String yes, String no, String delegate, String type, String cancelButtonTitle, IH5UiCallBack callBack) {
        page().showAlertView(title, message, yes, no, callBack);
    }

    @Override
    default void showActionSheet(String title, String subTitle, String items, IH5UiCallBack callBack) {
        page().showActionSheet(items, callBack);
    }

    @Override
    default void h5SendDataToNative(int target, String methodName, String json, IH5CallBack callBack) {
        callBack.onFailed("no native screen for " + methodName);
    }

    @Override
    default void h5GetDataFromNative(int target, String methodName, IH5CallBack callBack) {
        callBack.onFailed("no native data for " + methodName);
    }

    @Override
    default void setNavigationBarButton(String status, String imageUrl, IH5UiCallBack callBack) {
        callBack.onComplete(status);
    }

    @Override
    default void setNavigationBarLeftBarButtonItems(String items, IH5UiCallBack callBack) {
        callBack.onComplete(items);
    }

    @Override
    default void setNavigationBarRightBarButtonItems(String items, IH5UiCallBack callBack) {
        callBack.onComplete(items);
    }

    @Override
    default void setNavigationBarMenuItem(String title, String callbackId, IH5UiCallBack callBack) {
        callBack.onComplete(title);
    }
}
