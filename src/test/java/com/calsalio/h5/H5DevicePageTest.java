package com.calsalio.h5;

import static com.calsalio.basic.ViewTrees.find;
import static com.calsalio.basic.ViewTrees.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calsalio.basic.Await;
import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.h5.sdk.callback.IGetBleDataInterface;
import com.calsalio.h5.sdk.callback.IH5BleCallBack;
import com.calsalio.h5.sdk.callback.IH5BleHistroyCallBack;
import com.calsalio.h5.sdk.ui.H5PlugActivity;
import com.calsalio.open.lib.api2.DeviceBindApi;
import com.calsalio.ui.sdk.ActionSheetDialog;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The H5 device page (DeviceBindApi -> H5Launcher -> HetH5SdkManager -> H5PlugActivity) and its
 * bridge B (H5JavascriptBridge), driven as the page would call it.
 */
public class H5DevicePageTest extends CloudTestBase {

    private H5PlugActivity page;
    private ShadowWebView web;
    private H5JavascriptBridge js;

    @Before
    public void openPage() throws Exception {
        loggedIn();
        DeviceBean device = GsonUtil.getInstance().getGson().fromJson("{\"deviceId\":\"90001\",\"productId\":7}", DeviceBean.class);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceBindApi.getInstance().bindDevice(app, device);
        Intent intent = shadowOf(app).getNextStartedActivity();
        page = Robolectric.buildActivity(H5PlugActivity.class, intent).setup().get();
        web = shadowOf((android.webkit.WebView) find(page.getWindow().getDecorView()).getView());
        js = (H5JavascriptBridge) web.getJavascriptInterface("bindJavaScript");
        waitFor(() -> (host + "h5/7/index.html").equals(web.getLastLoadedUrl()));
    }

    @Test
    public void opensTheProductsPageWithTheBridgeAttached() throws Exception {
        js.config("{}");
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:webInterface.ready('{\\u0022deviceId\\u0022:\\u002290001\\u0022"));
        // Signed out, the page's title tells the cloud's refusal.
        com.calsalio.basic.data.api.token.TokenManager.getInstance().clearAuth();
        Activity signedOut = Robolectric.buildActivity(H5PlugActivity.class, page.getIntent()).setup().get();
        waitFor(() -> hasText(signedOut.getWindow().getDecorView(), "accessToken invalid"));
    }

    @Test
    public void proxiesHttpForThePage() throws Exception {
        js.relProxyHttp("/v1/user/get", "{}", "GET", "s1", "e1", "1");
        waitFor(() -> last().contains("'s1')"));
        assertTrue(last().startsWith("javascript:webInterface.httpResponseSuccess(") && last().contains("Ada"));
        js.proxyHttpWithHet("", "/v1/user/get", "{}", "s2", "e2");
        waitFor(() -> last().contains("'s2')"));
        assertTrue(last().contains("Ada"));
        js.proxyHttpWithHet("", "", "{}", "s3", "e3");
        assertEquals("javascript:webInterface.httpResponseError('method not found','e3')", last());
        com.calsalio.basic.data.api.token.TokenManager.getInstance().clearAuth();
        js.relProxyHttp("/v1/user/get", "{}", "GET", "s4", "e4", "1");
        waitFor(() -> last().contains("'e4')"));
        assertTrue(last().startsWith("javascript:webInterface.httpResponseError(") && last().contains("100010100"));
    }

    @Test
    public void answersThePagesUiRequests() {
        js.setTitle("Lamp");
        assertTrue(hasText(page.getWindow().getDecorView(), "Lamp"));
        js.setNavigationBarTitle("#ff0000", null, null, "Red lamp", null, null, null);
        assertTrue(hasText(page.getWindow().getDecorView(), "Red lamp"));
        js.showToast("hi", null, null, null, null, null, null, null);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js.showAlertView("t", "m", "Yes", "No", null, null, null, "OTHER", "REAL_CB", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:webInterface.showAlertViewResponse('1','REAL_CB')", last());
        js.showAlertView("t", "m", "Yes", "No", null, null, null, "OTHER", "CB2", null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:webInterface.showAlertViewResponse('0','CB2')", last());
        js.showActionSheet("t", "s", "[\"a\",\"b\"]", "cb", null, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActionSheetDialog);
    }

    @Test
    public void tellsThePageTheNetworkAndBluetoothState() {
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        js.getNetworkType("n1", "n2");
        assertEquals("javascript:webInterface.getNetworkTypeResponse('{\\u0022data\\u0022:{\\u0022isConnected\\u0022:\\u00221\\u0022,"
                + "\\u0022networkType\\u0022:\\u0022wifi\\u0022}}','n1')", last());
        js.onNetworkStatusChange("c1", "c2");
        shadowOf(cm).setActiveNetworkInfo(null);
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(last().contains("isConnected\\u0022:\\u00220\\u0022") && last().endsWith("'c1')"));
        js.onBluetoothAdapterStateChange("b1", null, "b2");
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:webInterface.onBluetoothAdapterStateChangeResponse('1','b2')", last());
    }

    @Test
    public void handsBleDataToThePageAndUploadsHistory() throws Exception {
        final boolean[] cleared = {false};
        js.setBleDataInterface(new IGetBleDataInterface() {
            public void getBLERealTimeData(IH5BleCallBack cb) { cb.onSucess("rt"); }
            public void getBLEHistoryData(IH5BleHistroyCallBack cb) { cb.onProgess(25); cb.onProgess(20); cb.onSucess(new byte[]{1, 2, 3}); }
            public void getBLETimeData(IH5BleCallBack cb) { cb.onFailed("off"); }
            public void setBLETimeData(IH5BleCallBack cb) { cb.onSucess("ok"); }
            public void clearBleHistroyDate() { cleared[0] = true; }
        });
        js.getBLERealTimeData("r1", "r2");
        assertEquals("javascript:webInterface.getBLERealTimeDataResponse('rt','r1')", last());
        js.getBLETimeData("t1", "t2");
        assertEquals("javascript:webInterface.getBLETimeDataResponse('off','t2')", last());
        js.getBLEHistoryData("h1", "h2", "h3");
        assertEquals("javascript:webInterface.getBLEHistoryDataResponse('{\\u0022progress\\u0022:20}','h3')", last());
        waitFor(() -> cleared[0]);
        assertEquals("javascript:webInterface.getBLEHistoryDataResponse('null','h1')", last());
        assertEquals(3, cloud.state.records.get(0).get("size"));
        js.getDeviceInfo("i1", "i2");
        waitFor(() -> last().contains("'i1')"));
        assertTrue(last().startsWith("javascript:webInterface.getDeviceInfoResponse(") && last().contains("90001"));
    }

    private String last() {
        return web.getLastLoadedUrl();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue(Await.until(2000, done));
    }
}
