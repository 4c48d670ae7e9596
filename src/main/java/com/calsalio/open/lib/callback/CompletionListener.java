/*
 * Receives completion, or a Throwable reported as either a failure or a warning.
 */
package com.calsalio.open.lib.callback;

public interface CompletionListener {
    /**
     * 完成
     */
    void onComplete();
    void onFailure(Throwable error);
    void onWarning(Throwable error);
}
