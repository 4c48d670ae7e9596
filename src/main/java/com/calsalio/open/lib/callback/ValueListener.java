/*
 * Generic single-method callback that receives one value of type T.
 */
package com.calsalio.open.lib.callback;

public interface ValueListener<T> {
    void onValue(T value);
}
