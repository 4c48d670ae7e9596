/*
 * Adapts an RxJava error callback to WeiboLoginHelper: call casts the received object to Throwable
 * and passes it to the captured target's handleBindError.
 */
package com.calsalio.thirdlogin;

import rx.functions.Action1;

final class BindErrorAction implements Action1 {
    private final WeiboLoginHelper target;

    private BindErrorAction(WeiboLoginHelper target) {
        this.target = target;
    }

    public static Action1 create(WeiboLoginHelper target) {
        return new BindErrorAction(target);
    }

    @Override
    public void call(Object o) {
        target.handleBindError((Throwable) o);
    }
}
