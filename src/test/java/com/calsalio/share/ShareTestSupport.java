/*
 * Holds the set-up the share tests repeat. It clears the module's singletons by reflection, builds
 * a ShareManager with fixed test keys and waits for its configuration load. It also provides a
 * listener that records each callback as a string, so a test can compare the whole sequence at
 * once.
 */
package com.calsalio.share;

import android.content.Context;

import com.calsalio.share.helper.ImageUtils;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.helper.ShareConfigLoader;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** What the share tests share: fresh singletons, the configured SDKs, a recording listener. */
public final class ShareTestSupport {
    /**
     * Tests assert against these two values, so they must match what configure passes.
     */
    static final String WX_APP_ID = "wx-app-id";
    static final String WEIBO_REDIRECT = "https://127.0.0.1/weibo/callback";

    private ShareTestSupport() {
    }

    /** The share module keeps process-wide singletons; each test starts with fresh ones. */
    static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ShareCallbackManager.class, ShareConfigLoader.class, ImageUtils.class}) {
            // Each class must declare a static field named instance; the null receiver works only
            // for static fields.
            field(type, "instance").set(null, null);
        }
    }

    /** The share set-up as the app runs it: the three SDKs configured, the configuration file loaded. */
    static ShareManager configure(Context context) throws Exception {
        ShareManager manager = new ShareManager.Builder(context).wxConfig(WX_APP_ID, "wx-secret")
                .qqConfig("qq-app-id", "qq-key").weiboConfig("weibo-key", WEIBO_REDIRECT, "all").build();
        // Waiting on an empty task queued behind the configuration load makes the loaded store
        // visible on return; this holds when the executor runs its tasks one at a time, in order.
        ExecutorService loader = (ExecutorService) field(ShareConfigLoader.class, "executor")
                .get(ShareConfigLoader.getInstance(context));
        loader.submit(() -> { }).get();
        return manager;
    }

    /**
     * getDeclaredField looks only at fields declared on that class itself, and setAccessible lets
     * private ones be read and written.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Writes each call as "what platform message". */
    public static class Recorder implements ShareListener {
        /**
         * Events are kept in call order; the list's toString form, "[a, b]", is what tests
         * compare.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public void onShareClick(CommonSharePlatform platform) {
            events.add("click " + platform);
        }

        @Override
        public void onShareSuccess(CommonSharePlatform platform, String msg) {
            events.add("success " + platform + " " + msg);
        }

        @Override
        public void onShareFail(CommonSharePlatform platform, String msg) {
            events.add("fail " + platform + " " + msg);
        }

        @Override
        public void onShareCancel(CommonSharePlatform platform, String msg) {
            events.add("cancel " + platform + " " + msg);
        }
    }
}
