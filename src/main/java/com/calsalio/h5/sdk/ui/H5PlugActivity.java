/*
 * Builds a screen with a top bar above a WebView that fills the rest, then attaches the H5 bridge
 * for the device passed in the intent. It loads the URL that HetH5SdkManager resolves for that
 * device. The bridge calls back into this activity through IH5PageScreen to set the title and bar
 * colour, show toasts, and reach the H5DevicePage. A broadcast receiver forwards Bluetooth state
 * on RxManage and connectivity changes to the bridge. onDestroy sets destroyed first, so a URL
 * result that arrives late is ignored, and then releases the receiver, the bridge listener and the
 * page.
 */
package com.calsalio.h5.sdk.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.h5.sdk.callback.IH5PageScreen;
import com.calsalio.h5.sdk.callback.IH5UiCallBack;
import com.calsalio.h5.sdk.manager.HetH5SdkManager;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.utils.ActivityCleaner;
import com.calsalio.ui.sdk.CommonTopBar;
import com.tencent.smtt.sdk.WebView;

/**
 * A device's H5 page (H5Launcher.loadH5Plug): a title bar over the page, whose bridge
 * (H5JavascriptBridge, window.bindJavaScript) this screen answers: title and toasts, and through its
 * H5DevicePage the device's data and commands, alerts and action sheets. Network and Bluetooth
 * changes are handed on to the page.
 */
public class H5PlugActivity extends Activity implements IH5PageScreen {

    public static final String EXTRA_DEVICE = "device";
    private static final String TAG = "H5PlugActivity";

    private DeviceBean device;
    private CommonTopBar topBar;
    private WebView webView;
    private H5JavascriptBridge bridge;
    private H5DevicePage page;
    private Toast toast;
    private boolean destroyed;

    /**
     * Registered in onCreate for connectivity and Bluetooth state changes, and unregistered in
     * onDestroy; it uses bridge, so it must not be registered before the bridge is attached.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast without the state extra counts as STATE_OFF, so it posts "0";
                // transitional states such as STATE_TURNING_ON also post "0".
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                RxManage.getInstance().post("ble_available", state == BluetoothAdapter.STATE_ON ? "1" : "0");
            } else {
                // The filter holds just two actions, so anything that is not a Bluetooth state
                // change here is CONNECTIVITY_ACTION.
                bridge.sendNetworkStatusChange();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        device = (DeviceBean) getIntent().getSerializableExtra(EXTRA_DEVICE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        topBar = new CommonTopBar(this);
        topBar.setBackgroundColor(0xff3a7bd5);
        topBar.setLeftClick(v -> finish());
        root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView = new WebView(this);
        // Height 0 with weight 1 makes the web view take all the vertical space the top bar
        // leaves.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The bridge must exist before H5DevicePage is built and before the receiver is
        // registered, because both use it.
        bridge = HetH5SdkManager.getInstance().attach(this, webView, this, device);
        page = new H5DevicePage(this, bridge, device);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        // The URL may arrive after the activity has finished, so both callbacks check destroyed
        // before touching the web view or the top bar.
        HetH5SdkManager.getInstance().getH5Url(device).subscribe(url -> {
                    if (!destroyed) {
                        webView.loadUrl(url);
                    }
                },
                e -> {
                    if (!destroyed) {
                        // A URL lookup failure has no error code of its own, so -1 is passed with
                        // the exception's message, which onLoadH5Failed shows as the title.
                        onLoadH5Failed(-1, e.getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Set before anything is released, so a late URL or error from getH5Url is dropped instead
        // of reaching a torn-down view.
        destroyed = true;
        unregisterReceiver(stateReceiver);
        bridge.unregisterBleAvailableListener();
        page.release();
        ActivityCleaner.release(this);
        super.onDestroy();
    }

    @Override
    public void onLoadH5Failed(int errorCode, String errorMsg) {
        Logc.e(TAG, errorCode + " " + errorMsg);
        // The error message replaces the page title, so the user sees why the page is blank.
        topBar.setTitle(errorMsg);
    }

    @Override
    public String getModeJson() {
        return GsonUtil.getInstance().toJson(device);
    }

    @Override
    public void onWebViewCreate() {
        Logc.log(TAG, "page ready");
    }

    @Override
    public void setNavigationBarTitle(String backgroundColor, String backgroundImage, String titleColor, String title, IH5UiCallBack callBack) {
        // A null title leaves the current title; an empty string clears it.
        if (title != null) {
            topBar.setTitle(title);
        }
        if (!TextUtils.isEmpty(backgroundColor)) {
            // Color.parseColor throws IllegalArgumentException for text it cannot read, for
            // example "blue-ish"; the bar then keeps its colour and the call still reports success
            // with the title, which may be null.
            try {
                topBar.setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (IllegalArgumentException e) {
                Logc.e(TAG, "colour " + backgroundColor);
            }
        }
        callBack.onSucess(title);
    }

    @Override
    public void showToast(String text, String yes, String no, String delegate, String type, IH5UiCallBack callBack) {
        // The previous toast is cancelled first, so at most one is held. Only text is shown; yes,
        // no, delegate and type are ignored.
        hideToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
        callBack.onSucess(text);
    }

    @Override
    public void hideToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public H5DevicePage page() {
        return page;
    }

    /**
     * Sharing is the app's: this page has no share targets.
     */
    @Override
    public void showShareActionSheet(String title, String subTitle, boolean showFavorite, String extra, IH5UiCallBack callBack) {
        // Every call fails with this message; callers get onFailed, never onSucess.
        callBack.onFailed("no share on this page");
    }
}
