package com.calsalio.h5.sdk.callback;

/**
 * A screen that shows a device's H5 page and answers its bridge with no device control, native
 * screens or navigation buttons of its own: the answers such a screen gives. The screen supplies
 * the rest (loading, title, toasts, alerts, sheets).
 */
public interface IH5PageScreen extends IH5BridgeInterface {

    /**
     * Commands to the device go through the app's device control, not through this screen.
     */
    @Override
    default void send(String data, IMethodCallBack callBack) {
        callBack.onFailed(-1, "no device control on this page");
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
