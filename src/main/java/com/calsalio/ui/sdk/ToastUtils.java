/*
 * Shows toasts with a custom layout through one shared Toast object. A repeated text is suppressed
 * within two seconds of its last display. The direct calls all lead to a synchronized method,
 * which checks the text and time against the last shown ones. The post methods can be called from
 * any thread: they send the text to a main-looper Handler, which shows it through the same path.
 * Both paths use whichever context was stored last.
 */
package com.calsalio.ui.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    public static final int WHAT_SHOW_TOAST = 0;
    private static final long DUPLICATE_INTERVAL_MS = 2000L;

    /**
     * The last shown text and time, shared by all callers and guarded by the class lock of the
     * synchronized methods.
     */
    private static String lastMessage = "";
    private static long lastShowTime = 0L;
    private static Toast toast = null;
    /**
     * Overwritten by each call that takes a context. A posted message uses the context held when
     * the message is handled.
     */
    private static Context appContext = null;

    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_TOAST:
                    showThrottledText(appContext, msg.getData().getString("TEXT"));
                    break;
            }
        }
    };

    public static void showToastById(Context context, int msgId) {
        String msg = context.getResources().getString(msgId);
        showThrottledText(context, msg);
    }

    public static void showToast(Context context, String msg) {

        showThrottledText(context, msg);
    }

    public static void showToastText(Context context, String msg) {

        showThrottledText(context, msg);
    }

    public static Toast createToast(Context context, CharSequence msg, int duration) {
        appContext = context;
        Toast toast = new Toast(context);
        View toastView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_layout_toast, null);
        TextView textView = (TextView) toastView.findViewById(R.id.toast_text);
        textView.setText(msg);
        toast.setView(toastView);
        // Places the toast at the bottom, offset upward by 163 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 163);
        toast.setDuration(duration);
        return toast;
    }

    public static synchronized void showThrottledText(Context context, String msg) {
        showThrottledToast(context, msg, -1);
    }

    public static synchronized void showThrottledToast(Context context, String msg, int img) {
        try {
            appContext = context;
            // now < lastShowTime lets a toast through after the clock moves backward. For example,
            // with the same text at 1000 ms and 2500 ms, the second is skipped (1500 ≤ 2000) and a
            // third at 3001 ms is shown. A gap of exactly 2000 ms is also skipped.
            long now = System.currentTimeMillis();
            // show the toast when the text differs from the previous one or the duplicate interval has passed,
            // and store the text and the time.
            if (msg != null && (!msg.equals(lastMessage) || now < lastShowTime || (now - lastShowTime) > DUPLICATE_INTERVAL_MS)) {
                lastMessage = msg;
                lastShowTime = now;
                if (toast == null) {
                    // Created once with the first context and reused afterwards. Each call only
                    // replaces its view.
                    toast = new Toast(context);
                }
                View toastView = LayoutInflater.from(context).inflate(R.layout.common_layout_toast, null);
                TextView textView = (TextView) toastView.findViewById(R.id.toast_text);
                textView.setText(msg);
                ImageView imageView = (ImageView) toastView.findViewById(R.id.toast_image);
                // -1 means no image, which the text-only paths pass.
                if (img == -1) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setImageResource(img);
                }
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void postToastById(Context context, int msgId) {
        appContext = context;
        // The text is resolved here on the calling thread. Only the string travels in the Bundle.
        Message msg2send = handler.obtainMessage(WHAT_SHOW_TOAST);
        Bundle data = new Bundle();
        data.putString("TEXT", context.getResources().getString(msgId));
        msg2send.setData(data);
        handler.sendMessage(msg2send);
    }

    public static void postToast(Context context, String msg) {
        appContext = context;
        Message msg2send = handler.obtainMessage(WHAT_SHOW_TOAST);
        Bundle data = new Bundle();
        data.putString("TEXT", msg);
        msg2send.setData(data);
        handler.sendMessage(msg2send);
    }

    public static void cancelToast() {
        // Cancels only the shared Toast. Toasts from createToast are separate objects.
        if (toast != null)
            toast.cancel();
    }

    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
