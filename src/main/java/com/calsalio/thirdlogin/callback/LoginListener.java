/*
 * Login callback: an untyped payload on success, else a code and message.
 */
package com.calsalio.thirdlogin.callback;

public interface LoginListener {
    void onSuccess(Object data);
    void onFailure(int code , String msg);
}
