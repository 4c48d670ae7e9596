/*
 * Drives the demo's home against the test cloud, where Ada has her lamp plus Bob's LED, band and
 * fan shared with her. The @Before opens the home and waits for three rows in fragment 0, the
 * devices shared with her, so every test starts from a loaded list. Fragment 1 is the
 * shareable-device list reached through the sidebar menu. Tests change cloud.state directly and
 * then make the lists reload, either by a pull or by posting RxManage events. rows must lay the
 * list out before row can find anything in it.
 */
package com.calsalio.sdk.demo;

import static com.calsalio.basic.ViewTrees.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.basic.ViewTrees;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.open.lib.auth.AuthConfig;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.open.lib.ui.HetWebViewActivity;
import com.calsalio.recyclerview.XRecyclerView;
import com.calsalio.sdk.demo.ui.activity.MainActivity;
import com.calsalio.sdk.demo.ui.activity.bind.DeviceTypeActivity;
import com.calsalio.sdk.demo.ui.activity.device.BleCommonControlActivity;
import com.calsalio.sdk.demo.ui.activity.device.ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.message.MessageListActivity;
import com.calsalio.sdk.demo.ui.activity.share.UserMessShareActivity;
import com.calsalio.sdk.demo.ui.fragment.ShareListFragment;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * The home, its sign-in when no one is signed in, and its two device lists: the devices
 * shared with the user and the user's shareable devices, whose users screen opens an own
 * device's H5 page, and the menu's other screens.
 */
public class HomeTest extends DemoTestBase {
    /**
     * Reassigned by tests that open the home again.
     */
    private MainActivity home;

    @Before
    public void openHome() throws Exception {
        home = open(MainActivity.class, null);
        // Three rows are Bob's three devices shared with Ada. Her own lamp is not in this list.
        waitFor(() -> rows(0) == 3);
    }

    private RecyclerView list(int fragment) {
        // Relies on the order of getFragments: 0 is the shared-device list and 1 is the
        // ShareListFragment, once menu(1) has shown it.
        Fragment shown = home.getSupportFragmentManager().getFragments().get(fragment);
        return (RecyclerView) shown.getView().findViewById(R.id.device_list);
    }

    private int rows(int fragment) {
        RecyclerView list = list(fragment);
        // Measuring and laying out at a fixed 1080×1920 size binds the adapter's rows into child
        // views before they are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A list that is not VISIBLE counts as 0, so an empty-state view also reads as no rows.
        return list.getVisibility() == View.VISIBLE ? list.getChildCount() : 0;
    }

    /** The row of the device named name in a list. */
    private View row(int fragment, String name) {
        RecyclerView list = list(fragment);
        // Scans only the child views bound by the last layout, so a rows call (as in waitFor) must
        // come first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvw_device_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The message lists the visible texts, to show which names were there.
        throw new AssertionError(name + " not in " + texts(list));
    }

    private Intent tap(String name) {
        row(0, name).performClick();
        // Returns null when the tap starts nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private void menu(int position) {
        ListView menu = (ListView) home.findViewById(R.id.sidebar_menu);
        menu.performItemClick(menu.getChildAt(position), position, position);
        // Idles the main looper so the item's fragment change or activity start has run before the
        // test checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void withNoSessionTheHomeSignsInThroughTheWebLogin() throws Exception {
        // With no token, plus an app id and key set, the home starts the web login instead of
        // loading devices.
        TokenManager.getInstance().clearAuth();
        AuthConfig.getInstance().setAppId("app-1");
        AuthConfig.getInstance().setAppKey("secret-1");
        home = open(MainActivity.class, null);
        // The login is started from the application, which is why the application's shadow is read
        // rather than the home's.
        HetWebViewActivity login = open(HetWebViewActivity.class, shadowOf(home.getApplication()).getNextStartedActivity());
        // Back finishes only the login. The home stays open with an empty list.
        login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing() && !home.isFinishing());
        assertEquals(0, rows(0));

        home = open(MainActivity.class, null);
        login = open(HetWebViewActivity.class, shadowOf(home.getApplication()).getNextStartedActivity());
        WebView page = ViewTrees.find(login.getWindow().getDecorView());
        String url = shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl();
        // Passing the URL that submitLoginPage returns to onPageStarted acts as the page's
        // redirect after sign-in. The home then loads its three rows and the login finishes.
        page.getWebViewClient().onPageStarted(page, submitLoginPage(url, ACCOUNT, PASSWORD), null);
        waitFor(() -> rows(0) == 3);
        assertTrue(login.isFinishing());
    }

    @Test
    public void devicesSharedWithMeLoadFromTheCloudAndLeaveWhenRemoved() throws Exception {
        assertTrue(texts(row(0, "LED")).contains("在线"));
        // Four devices: Ada's lamp plus the three shared ones.
        assertEquals(4, AppApplication.getDeviceList().size());
        row(0, "LED").findViewById(R.id.btRemove).performClick();
        waitFor(() -> rows(0) == 2);
        // The share's id is "s" + LED, as added by DemoTestBase.
        assertFalse(cloud.state.shares.toString().contains("s" + LED));

        // A pull, a bind, a share and a removed device each reload the list.
        cloud.state.shares.add(map("shareId", "again", "deviceId", LED, "ownerId", bob.userId, "userId", ada.userId,
                "permission", "1", "status", "accepted"));
        ((XRecyclerView.LoadingListener) home.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The pull picks up the re-added share, so the list returns to three rows.
        waitFor(() -> rows(0) == 3);
        cloud.state.shares.remove(0);
        // The list now reloads from the shares with the first entry removed, so two rows remain.
        RxManage.getInstance().post("device_bind", LED);
        waitFor(() -> rows(0) == 2);
        cloud.state.shares.clear();
        RxManage.getInstance().post("het_event_main_share_succee", LED);
        // With no shares left, the share-success event reloads the list to zero rows, shows its
        // toast and the empty view's prompt.
        waitFor(() -> rows(0) == 0);
        assertEquals("分享成功", toast());
        assertTrue(texts(home.findViewById(R.id.main_multiplestatusview)).contains("赶紧去添加设备吧!"));
        RxManage.getInstance().post("not_exist_device", LED);
        // The not_exist_device event reopens MainActivity with CLEAR_TOP and SINGLE_TOP, which
        // returns to the existing home.
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void aTapOpensTheControlScreenOfTheDevicesKind() throws Exception {
        Intent band = tap("Band");
        // The band's module type is 2, which opens the BLE control screen.
        assertEquals(BleCommonControlActivity.class.getName(), band.getComponent().getClassName());
        assertEquals(BAND, ((DeviceModel) band.getSerializableExtra("DeviceModel")).getDeviceId());
        assertEquals(ControlLedActivity.class.getName(), tap("LED").getComponent().getClassName());
        assertEquals(H5ControlLedActivity.class.getName(), tap("Fan").getComponent().getClassName());
        // The BLE module wins over the LED's type; a device with status 2 opens nothing.
        device(LED).put("moduleType", 2);
        device(FAN).put("onlineStatus", 2);
        RxManage.getInstance().post("device_bind", LED);
        // Each poll taps again until the reloaded row carries moduleType 2.
        waitFor(() -> ((DeviceModel) tap("LED").getSerializableExtra("DeviceModel")).getModuleType() == 2);
        // No activity starts, so tap returns null.
        assertNull(tap("Fan"));
    }

    @Test
    public void myShareableDevicesAreTheOwnOnesAndTheirSharesEnd() throws Exception {
        // Ada's lamp is shared with Bob, which gives the share list a share to end.
        cloud.state.shares.add(map("shareId", "lamp", "deviceId", LAMP, "ownerId", ada.userId, "userId", bob.userId,
                "permission", "1", "status", "accepted"));
        menu(1);
        assertTrue(home.getSupportFragmentManager().getFragments().get(1) instanceof ShareListFragment);
        // One row: only her own lamp. Bob's devices are not shareable by her.
        assertEquals(1, rows(1));
        assertTrue(texts(row(1, "Lamp")).contains("在线"));
        row(1, "Lamp").findViewById(R.id.btRemove).performClick();
        waitFor(() -> !cloud.state.shares.toString().contains("lamp"));
        // Ending the share keeps the row, because the device is still hers.
        assertEquals(1, rows(1));
        row(1, "Lamp").performClick();
        Intent users = shadowOf(home).getNextStartedActivity();
        assertEquals(UserMessShareActivity.class.getName(), users.getComponent().getClassName());
        // On this path the extra named "DeviceModel" holds the device id string, not a model.
        assertEquals(LAMP, users.getStringExtra("DeviceModel"));
        UserMessShareActivity usersScreen = open(UserMessShareActivity.class, users);
        // The share icon shows on the bar: its colour is not the bar's.
        int bar = ((ColorDrawable) usersScreen.getTopBar().getBackground()).getColor();
        assertNotEquals(bar, ImageIO.read(new File("src/main/res/mipmap/icon_share.png")).getRGB(24, 24));
        // The bar's share icon opens the device's H5 page as its owner's, with share 2.
        find(usersScreen.getWindow().getDecorView(), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        Intent page = shadowOf(usersScreen).getNextStartedActivity();
        assertEquals(H5ControlLedActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(2, ((DeviceModel) page.getSerializableExtra("DeviceModel")).getShare());

        cloud.state.devices.remove(LAMP);
        menu(0);
        RxManage.getInstance().post("device_bind", LAMP);
        // With the lamp gone from the cloud, the reload leaves three devices in the app's list,
        // and the share list then shows its empty prompt.
        waitFor(() -> AppApplication.getDeviceList().size() == 3);
        menu(1);
        assertTrue(texts(home.getSupportFragmentManager().getFragments().get(1).getView()).contains("您还未分享设备给好友!"));

        menu(2);
        // Menu item 2 opens adding a device and item 3 opens the messages.
        assertEquals(DeviceTypeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu(3);
        assertEquals(MessageListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
