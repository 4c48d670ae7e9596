/*
 * Fetches and updates the user through the user service and reports to a listener. Success sends
 * code 0, with the user data as JSON for a fetch and null for an update. Thrown errors report the
 * ApiException's code and message, or -1 with server error otherwise.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.net.service.UserService;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.HetUserModel;

import rx.functions.Action1;

public class UserRequests {
    /**
     * Passes no user id, so which user is returned is decided by the service.
     */
    public static void fetchUser(final ResultListener listener) {
        UserService.getInstance()
                .fetchUser()
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        // A null result or a non-zero code triggers no listener call at all.
                        if (result != null) {
                            if (result.getCode() == 0) {
                                // toJson renders null data as the string null, so onSuccess may
                                // receive that text.
                                listener.onSuccess(0, GsonUtil.getInstance().getGson().toJson(result.getData()));
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * Sends the given model to the service; the reply's data is ignored and success reports null.
     */
    public static void updateUser(HetUserModel userModel, final ResultListener listener) {
        UserService.getInstance()
                .updateUser(userModel)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        // As in fetchUser, a null result or a non-zero code triggers no listener
                        // call.
                        if (result != null) {
                            if (result.getCode() == 0) {
                                listener.onSuccess(0, null);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Same error mapping as fetchUser.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            listener.onFailure(apiException.getCode(), apiException.getMessage());
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }
}
