/*
 * Single-method callback reporting whether an asynchronous step such as a permission request
 * succeeded.
 */
package com.calsalio.bind.logic.utils;

public interface OnResultListener {
    void onResult(boolean isSuccess);
}
