/*
 * Common contract for a login flow, started by calling login.
 */
package com.calsalio.open.lib.biz.social;

public interface LoginAction {
    void login();
}
