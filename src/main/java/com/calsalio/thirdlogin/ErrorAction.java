/*
 * Forwards an RxJava error to ThirdLoginHelper: call casts the emitted object to Throwable and
 * hands it to the captured target's handleError.
 */
package com.calsalio.thirdlogin;

import rx.functions.Action1;

final class ErrorAction implements Action1 {
    private final ThirdLoginHelper target;

    private ErrorAction(ThirdLoginHelper target) {
        this.target = target;
    }

    public static Action1 create(ThirdLoginHelper target) {
        return new ErrorAction(target);
    }

    @Override
    public void call(Object o) {
        target.handleError((Throwable) o);
    }
}
