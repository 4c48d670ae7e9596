/*
 * Checks library pieces that work on the device alone, with no cloud: business task lookup, event
 * callbacks routed through RxManage, the stored clock offset and server URL, and status bar
 * layout. RxManage is a shared instance, so subscriptions are detached before a test ends.
 */
package com.calsalio.open.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.ScreenUtils;
import com.calsalio.open.lib.api2.CallbackApi;
import com.calsalio.open.lib.api2.TaskApi;
import com.calsalio.open.lib.callback.ConnectListener;
import com.calsalio.open.lib.listener.TimeDiffStore;
import com.calsalio.open.lib.utils.StatusBarUtil;
import com.calsalio.open.lib.utils.UrlFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;

/**
 * Business tasks, event callbacks, the clock offset, the URL file and the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    @Test
    public void businessTasksAreRefusedByName() {
        // A one-element array lets the anonymous listener hand its result back to the test.
        final String[] answer = new String[1];
        // No business task is registered for product 3001, task 1, business 2, so startTask
        // answers through onDisconnected with -1 and a message naming all three numbers. A call to
        // onConnected would have left "connected" instead.
        TaskApi.getInstance().startTask(RuntimeEnvironment.getApplication(), new ConnectListener() {
            @Override
            public void onConnected(int code, String value) {
                answer[0] = "connected";
            }

            @Override
            public void onDisconnected(int code, String msg) {
                answer[0] = code + " " + msg;
            }
        }, "3001", 1, 2);
        assertEquals("-1 no business task: product 3001 task 1 business 2", answer[0]);
    }

    @Test
    public void callbacksFollowTheirTagsUntilDetached() {
        OpenTestBase.Reply device = new OpenTestBase.Reply();
        // The pair subscribes under a tag that joins the device id and the event type with no
        // separator, the tag the posts below use.
        CallbackApi.attachCallbackPair(device, "30001", "TYPE_DEVICE_CONTROL");
        RxManage.getInstance().post("30001TYPE_DEVICE_CONTROL", Collections.singletonMap("on", 1));
        // The posted map reaches the reply as JSON text.
        assertEquals("{\"on\":1}", device.text);
        CallbackApi.detachCallback(device, "30001TYPE_DEVICE_CONTROL");
        // After detaching, a post on the same tag leaves the last text in place.
        RxManage.getInstance().post("30001TYPE_DEVICE_CONTROL", "later");
        assertEquals("{\"on\":1}", device.text);

        OpenTestBase.Reply login = new OpenTestBase.Reply();
        // attachCallback listens on the login_success tag, and a null post counts as success with
        // no text.
        CallbackApi.attachCallback(login);
        RxManage.getInstance().post("login_success", null);
        assertTrue(login.ok);
        assertNull(login.text);
        // Detaching keeps the shared RxManage from calling this reply in later tests.
        CallbackApi.detachCallback(login, "login_success");
    }

    @Test
    public void clockOffsetAndUrlFileAreKept() {
        AppDelegate.init(RuntimeEnvironment.getApplication());
        // A negative offset is stored and read back unchanged.
        TimeDiffStore.setTimeDiff(-4321L);
        assertEquals(-4321L, TimeDiffStore.getTimeDiff());
        // External storage is reported as mounted before the URL file is written under
        // UrlFileStore.baseDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UrlFileStore.ensureDirectory(UrlFileStore.baseDir);
        UrlFileStore.writeUrl("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", UrlFileStore.readUrl());
    }

    @Test
    public void statusBarIsTranslucentWithMargins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View content = new View(activity);
        // The content sits in a LinearLayout so that its LinearLayout params can carry the top
        // margin set below.
        root.addView(content, new LinearLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        View bar = new View(activity);
        // The call pushes the content below the status bar with a top margin equal to the bar's
        // height and makes the status bar translucent.
        StatusBarUtil.setStatusBarPaddingWithColor(activity, 1, content, bar, 0);
        int height = ScreenUtils.getStatusBarHeight(activity);
        // A positive height keeps the margin check from passing with two zeros.
        assertTrue(height > 0);
        assertEquals(height, ((LinearLayout.LayoutParams) content.getLayoutParams()).topMargin);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The child count taken before the call shows that setTranslucentStatusBar adds exactly
        // one view, appended last, whose height equals the status bar's.
        int before = decor.getChildCount();
        StatusBarUtil.setTranslucentStatusBar(activity);
        assertEquals(before + 1, decor.getChildCount());
        assertEquals(height, decor.getChildAt(before).getLayoutParams().height);
    }
}
