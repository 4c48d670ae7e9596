/*
 * Adapts an RxJava result callback for login: create binds a ThirdLoginHelper and a login info,
 * and call casts the emitted object to ApiResult and passes both to handleInfoResult.
 */
package com.calsalio.thirdlogin;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;

import rx.functions.Action1;

final class InfoResultAction implements Action1 {
    private final ThirdLoginHelper target;
    private final HetThirdLoginInfo info;

    private InfoResultAction(ThirdLoginHelper target, HetThirdLoginInfo info) {
        this.target = target;
        this.info = info;
    }

    public static Action1 create(ThirdLoginHelper target, HetThirdLoginInfo info) {
        return new InfoResultAction(target, info);
    }

    @Override
    public void call(Object o) {
        target.handleInfoResult(info, (ApiResult) o);
    }
}
