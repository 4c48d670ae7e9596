/*
 * A generic callback that receives either a result of type T or a Throwable.
 */
package com.calsalio.bind.logic.api.bind.config;

public interface ResultCallback<T> {

    void onSuccess(T t);

    void onError(Throwable throwable);
}
