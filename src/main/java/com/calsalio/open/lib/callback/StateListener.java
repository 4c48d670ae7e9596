/*
 * Receives status codes, code-message pairs, and info, warning and error text as separate
 * callbacks.
 */
package com.calsalio.open.lib.callback;

public interface StateListener {

    /**
     * 状态码
     */
    void onCode(int code);

    /**
     * 消息说明
     */
    void onCodeMessage(int code, String msg);

    /**
     * 信息
     */

    void onInfo(String msg);

    /**
     * 警告
     */
    public void onWarn(String msg);

    /**
     * 出错
     */
    public void onErrorText(String text);
}
