/*
 * Adapts an RxJava result callback for the bind flow: create captures a WeiboLoginHelper and a
 * login info, and call casts the emitted object to ApiResult and passes it with that info to
 * handleBindInfoResult.
 */
package com.calsalio.thirdlogin;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;

import rx.functions.Action1;

final class BindInfoResultAction implements Action1 {
    private final WeiboLoginHelper target;
    private final HetThirdLoginInfo info;

    private BindInfoResultAction(WeiboLoginHelper target, HetThirdLoginInfo info) {
        this.target = target;
        this.info = info;
    }

    public static Action1 create(WeiboLoginHelper target, HetThirdLoginInfo info) {
        return new BindInfoResultAction(target, info);
    }

    @Override
    public void call(Object o) {
        target.handleBindInfoResult(info, (ApiResult) o);
    }
}
