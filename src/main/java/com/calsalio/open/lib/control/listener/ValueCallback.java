/*
 * Generic single-method consumer that receives one value of type T.
 */
package com.calsalio.open.lib.control.listener;

public interface ValueCallback<T> {

    void accept(T t);
}
