package com.calsalio.basic.base.helper;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Stream transformers of the HTTP layer: work on the io scheduler, results on the main thread.
 */
public class RxSchedulers {

    public static <T> Observable.Transformer<T, T> io_main() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Like io_main, and unwraps the envelope: emits data for code 0, fails with ApiException(code,
     * msg) otherwise.
     */
    public static <T> Observable.Transformer<ApiResult<T>, T> _io_main() {
        return new Observable.Transformer<ApiResult<T>, T>() {
            @Override
            public Observable<T> call(Observable<ApiResult<T>> observable) {
                return observable.map(new Func1<ApiResult<T>, T>() {
                    @Override
                    public T call(ApiResult<T> result) {
                        if (result.getCode() != 0) {
                            throw new ApiException(result.getCode(), result.getMsg());
                        }
                        return result.getData();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
