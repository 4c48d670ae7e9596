package com.calsalio.sdk.demo.ui.activity.device;

import android.content.Context;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.callback.IH5PageScreen;
import com.calsalio.h5.sdk.callback.IH5UiCallBack;
import com.calsalio.h5.sdk.manager.HetH5SdkManager;
import com.calsalio.h5.sdk.ui.H5DevicePage;
import com.calsalio.open.lib.model.DeviceModel;
import com.tencent.smtt.sdk.WebView;

/**
 * The device's H5 page in its control screen: attaches the JavaScript bridge for the device to the
 * screen's web view and loads the page the cloud gives for the device's product. The page's title
 * and toasts show on the screen; its device's data and commands, alerts and action sheets go
 * through its H5DevicePage, as on the SDK's H5PlugActivity.
 */
public class H5ControlLedPresenter implements IH5PageScreen {
    private final H5ControlLedActivity activity;
    private DeviceModel device;
    private H5DevicePage page;

    public H5ControlLedPresenter(H5ControlLedActivity activity) {
        this.activity = activity;
    }

    public void init(Context context, DeviceModel device, final WebView webView) {
        this.device = device;
        page = new H5DevicePage(activity, HetH5SdkManager.getInstance().attach(activity, webView, this, device), device);
        HetH5SdkManager.getInstance().getH5Url(device).subscribe(url -> { if (!activity.isDestroyed()) webView.loadUrl(url); },
                e -> { if (!activity.isDestroyed()) onLoadH5Failed(-1, e.getMessage()); });
    }

    @Override
    public void onLoadH5Failed(int errorCode, String errorMsg) {
        activity.showMessage(errorMsg);
    }

    @Override
    public String getModeJson() {
        return GsonUtil.getInstance().toJson(device);
    }

    @Override
    public void onWebViewCreate() {
    }

    @Override
    public void setNavigationBarTitle(String backgroundColor, String backgroundImage, String titleColor, String title, IH5UiCallBack callBack) {
        if (title != null) {
            activity.setTitle(title);
        }
        callBack.onSucess(title);
    }

    @Override
    public void showToast(String text, String yes, String no, String delegate, String type, IH5UiCallBack callBack) {
        activity.showMessage(text);
        callBack.onSucess(text);
    }

    @Override
    public void hideToast() {
    }

    @Override
    public H5DevicePage page() {
        return page;
    }

    @Override
    public void showShareActionSheet(String title, String subTitle, boolean showFavorite, String extra, IH5UiCallBack callBack) {
        callBack.onFailed("sharing is the screen's \"+\"");
    }
}
