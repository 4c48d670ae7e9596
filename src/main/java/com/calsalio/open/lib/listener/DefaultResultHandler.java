/*
 * Forwards every result straight to the callback and always returns false; the callback must be
 * non-null.
 */
package com.calsalio.open.lib.listener;

import com.calsalio.open.lib.callback.DataListener;

/**
 * Description  result callback
 */
public class DefaultResultHandler implements ResultHandler {

    @Override
    public boolean handle(DataListener<String> callback, String data, int result) {

        callback.onData(data, result);
        return false;
    }

}
