/*
 * Checks ToastUtils through Robolectric's ShadowToast: the number of toasts shown, and the text
 * and image views of the latest one, found by id in the SDK's toast layout. The first test relies
 * on one throttle window shared by showToast and showToastText, and sleeps past it. The second
 * shows that postToast from another thread shows nothing until the main looper runs.
 */
package com.calsalio.ui.sdk;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Toasts in the SDK's own layout; the same text again within 2 s is left out, after that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String latestText() {
        // Reads the text view of the SDK layout inside the latest toast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void sameTextWithinTwoSecondsIsShownOnce() throws InterruptedException {
        ToastUtils.showToast(context, "saved");
        // The same text within the window, even through the other method, is left out: the count
        // stays 1.
        ToastUtils.showToastText(context, "saved");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("saved", latestText());
        // 2100 ms passes the 2 s window, so the same text shows again.
        Thread.sleep(2100);
        ToastUtils.showToast(context, "saved");
        assertEquals(2, ShadowToast.shownToastCount());

        // A different text with an icon shows at once and makes the image view visible.
        ToastUtils.showThrottledToast(context, "failed", android.R.drawable.ic_delete);
        assertEquals(3, ShadowToast.shownToastCount());
        View image = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_image);
        assertEquals(View.VISIBLE, image.getVisibility());

        // Null text shows no toast.
        ToastUtils.showToast(context, null);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void toastPostedFromAWorkerShowsOnTheMainThread() throws InterruptedException {
        Thread worker = new Thread(() -> ToastUtils.postToast(context, "from worker"));
        worker.start();
        worker.join();
        // Nothing shows until the main looper runs the posted toast.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from worker", latestText());
        // Without an icon the image view is gone.
        assertEquals(View.GONE, ShadowToast.getLatestToast().getView().findViewById(R.id.toast_image).getVisibility());
    }
}
