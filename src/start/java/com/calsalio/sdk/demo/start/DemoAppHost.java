package com.calsalio.sdk.demo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.ViewTrees;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.open.lib.sdk.config.EnvConfig;
import com.calsalio.open.lib.ui.HetWebViewActivity;
import com.calsalio.sdk.demo.AppApplication;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.ui.activity.MainActivity;
import com.calsalio.stubs.cloud.CloudServer;
import com.calsalio.stubs.cloud.CloudState;
import com.tencent.smtt.sdk.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the demo app under Robolectric, its host here: the Application and the launcher come from
 * the manifest. Prints the text of each visible view and writes a screenshot to target/demo-home.png.
 * The stand-in cloud runs on 127.0.0.1 and the SDK's host setting points at it before the app starts
 * the SDK; the cloud knows the app's key and secret (res/values/start.xml). The run's input: a demo
 * user on the cloud, with a lamp of its own and a friend's fan shared with it. With no one signed
 * in, the home opens the SDK's web login; the demo user signs in on its page and the home lists the
 * fan (devices shared with the user).
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoAppHost {

    private static CloudServer cloud;
    private static String hostSetting;

    @BeforeClass
    public static void startCloud() throws IOException {
        cloud = CloudServer.start();
        hostSetting = System.setProperty(EnvConfig.HOST_SETTING, cloud.url());
        System.out.println("Cloud: " + cloud.url());
    }

    @AfterClass
    public static void stopCloud() throws IOException {
        if (hostSetting == null) {
            System.clearProperty(EnvConfig.HOST_SETTING);
        } else {
            System.setProperty(EnvConfig.HOST_SETTING, hostSetting);
        }
        cloud.shutdown();
    }

    @Test
    public void start() throws IOException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        cloud.state.apps.put(app.getString(R.string.sdk_app_key), app.getString(R.string.sdk_app_secret));
        System.out.println("Application: " + app.getClass().getName() + ", SDK on " + AppGlobalHost.getHost());
        addUsersAndDevices();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        signInOnTheLoginPage(app);
        for (int i = 0; i < 2000 && AppApplication.getDeviceList().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + home.getClass().getName());
        View root = home.getWindow().getDecorView();
        print(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/demo-home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/demo-home.png");
        System.out.println("Cloud calls: " + cloud.calls);
    }

    /** The demo user, with a lamp of its own and a friend's fan shared with it. */
    private static void addUsersAndDevices() {
        CloudState.User demo = cloud.state.addUser("demo@example.com", "demo", "Demo");
        CloudState.User friend = cloud.state.addUser("friend@example.com", "friend", "Friend");
        cloud.state.devices.put("30001", map("deviceId", "30001", "userId", demo.userId, "deviceName", "Desk lamp",
                "productId", 3001, "deviceTypeId", 7, "deviceSubtypeId", 2, "moduleName", "Wi-Fi", "onlineStatus", 1));
        cloud.state.devices.put("30002", map("deviceId", "30002", "userId", friend.userId, "deviceName", "Fan",
                "productId", 4001, "deviceTypeId", 8, "deviceSubtypeId", 1, "moduleName", "Wi-Fi", "onlineStatus", 1));
        cloud.state.shares.add(map("shareId", "1", "deviceId", "30002", "ownerId", friend.userId, "userId", demo.userId,
                "account", demo.account, "permission", "1", "status", "accepted"));
    }

    /**
     * The home opened the SDK's web login. Does what its page would do in a browser (Robolectric's
     * WebView runs no page): posts the page's form with the demo account and hands the redirect
     * to the login screen's web view client.
     */
    private static void signInOnTheLoginPage(Application app) throws IOException {
        Activity login = Robolectric.buildActivity(HetWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView webView = ViewTrees.find(login.getWindow().getDecorView());
        String page = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        System.out.println("Login page: " + page);
        webView.getWebViewClient().onPageStarted(webView, CloudTestBase.submitLoginPage(page, "demo@example.com", "demo"), null);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
