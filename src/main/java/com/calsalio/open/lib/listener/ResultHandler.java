/*
 * Contract for passing a string result and its code to a DataListener.
 */
package com.calsalio.open.lib.listener;

import com.calsalio.open.lib.callback.DataListener;

/**
 * Description 结果处理器
 */
public interface ResultHandler {

    public boolean handle(DataListener<String> callback, String data, int resultCode);
}
