/*
 * Reads and updates the logged-in user's profile through signed calls to ApiPaths endpoints,
 * leaving the answer data untyped; getInstance sets the Retrofit proxy both calls use.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.model.HetUserModel;
import com.calsalio.open.lib.utils.ApiPaths;

import rx.Observable;

/**
 * The logged-in user's profile: reading it and updating its fields.
 */
public class UserService {
    private static UserService instance;
    private SignedApi api;

    public static synchronized UserService getInstance() {
        if (instance == null) {
            instance = new UserService();
        }
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(UserService.class.getName())).create(SignedApi.class);
        return instance;
    }

    public Observable<ApiResult<Object>> fetchUser() {
        String path = ApiPaths.Endpoints.userGetPath;
        return api.fetch(path, SignedParams.of(path)).compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    /**
     * user must not be null. A null userName or avatar is dropped by SignedParams, so only the
     * fields that are set are sent: an avatar alone sends avatar plus the signed fields.
     */
    public Observable<ApiResult<Object>> updateUser(HetUserModel user) {
        String path = ApiPaths.Endpoints.userUpdatePath;
        return api.post(path, SignedParams.of(path, "userName", user.getUserName(), "avatar", user.getAvatar()))
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
