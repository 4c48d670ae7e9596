/*
 * Callback for a send command; the delegate reports through onSuccess and onError.
 */
package com.calsalio.open.lib.control.listener;

public interface ControlCallback {
    void onSuccess();
    void onError(Throwable throwable);
    void onException(Throwable e);
}
