/*
 * Static helper that takes a String DataListener with error code, message and result values; its
 * method body has no statements.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.open.lib.callback.DataListener;

public class CallbackUtils {
    public static void reportResult(final DataListener<String> dataListener,final String errorCode,final String errorMsg,final String result) {

    }
}
