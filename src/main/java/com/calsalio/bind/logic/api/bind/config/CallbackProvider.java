/*
 * Supplies three ResultCallback instances for success, error and completion, all typed on T.
 */
package com.calsalio.bind.logic.api.bind.config;

public interface CallbackProvider<T> {
    ResultCallback<T> getSuccessCallback();
    ResultCallback<T> getErrorCallback();
    ResultCallback<T> getCompleteCallback();
}
