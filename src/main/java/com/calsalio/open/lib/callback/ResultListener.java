/*
 * Receives a success or failure outcome, each as an integer code with a result string.
 */
package com.calsalio.open.lib.callback;

public interface ResultListener {
    /**
     * 成功
     */
    public void onSuccess(int code, String stringApiResult);
    /**
     * 失败
     */
    public void onFailure(int errorCode,  String stringApiResult);
}
