/*
 * Each public start method, whatever its arguments, only builds a text naming what was asked for
 * and passes it to refuse. Nothing runs, and the answer comes at once on the caller's thread.
 */
package com.calsalio.open.lib.biz.task;

import android.content.Context;

import com.calsalio.open.lib.callback.ConnectListener;

/**
 * Business tasks of a product or device. The SDK has no business task to run: every start answers
 * onDisconnected(-1, ...) naming the task asked for.
 */
public class BizTaskManager {

    public static void startBizTask(Context context, ConnectListener listener, String sdkCode, int taskId, int businessId, String extra) {
        refuse(listener, "sdk " + sdkCode + " task " + taskId + " business " + businessId);
    }

    public static void startTask(Context context, ConnectListener listener, String productId, int taskId, int businessId) {
        refuse(listener, "product " + productId + " task " + taskId + " business " + businessId);
    }

    public static void startSimpleTask(Context context, ConnectListener listener, String productId) {
        refuse(listener, "product " + productId);
    }

    /**
     * A null id prints as "null" in the text through string concatenation.
     */
    public static void startExtendedTask(Context context, ConnectListener listener, String productId, String deviceId, int messageCode, int taskId) {
        refuse(listener, "product " + productId + " device " + deviceId + " message " + messageCode + " task " + taskId);
    }

    public static void startNamedTask(Context context, ConnectListener listener, String productId, String deviceId) {
        refuse(listener, "product " + productId + " device " + deviceId);
    }

    /**
     * A null listener makes the call a no-op. For example, startTask(ctx, l, "12", 3, 4) gives
     * onDisconnected(-1, "no business task: product 12 task 3 business 4").
     */
    private static void refuse(ConnectListener listener, String task) {
        if (listener != null) {
            listener.onDisconnected(-1, "no business task: " + task);
        }
    }
}
