/*
 * Reports progress by step, title and percent, then a typed result with a code.
 */
package com.calsalio.open.lib.callback;

public interface DataListener<T> {

    void onProgress(int step, String title, int percent);
    void onData(T stringApiResult, int code);
}
