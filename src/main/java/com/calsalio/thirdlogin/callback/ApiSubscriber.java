/*
 * Turns RxJava errors into ApiException values for subclasses. onError walks the cause chain and
 * picks one throwable. It builds an ApiException whose code is the HTTP status for an
 * HttpException, the server error code for a ResultException, or -1 for anything else, with that
 * throwable's message as display text. onCompleted and onNext do nothing, so subclasses override
 * onNext to use results.
 */
package com.calsalio.thirdlogin.callback;

import com.calsalio.thirdlogin.model.exception.ApiException;
import com.calsalio.thirdlogin.model.exception.ResultException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<T>
{
    @Override
    public void onCompleted()
    {

    }

    @Override
    public void onNext(T result)
    {

    }

    @Override
    public void onError(Throwable e)
    {
        Throwable throwable = e;
        // e ends on the deepest exception that still has a cause. For A caused by B caused by C, e
        // is B, unless C is itself an HttpException or a ResultException.
        while (throwable.getCause() != null)
        {
            e = throwable;
            throwable = throwable.getCause();
        }
        // A root cause of either known type wins over its wrapper, so its code is used.
        if (throwable instanceof HttpException || throwable instanceof ResultException)
        {
            e = throwable;
        }
        if (e instanceof HttpException)
        {
            HttpException httpException = (HttpException) e;
            ApiException ex = new ApiException(e, httpException.code());
            httpException.code();
            ex.setDisplayMessage(httpException.getMessage());
            handleApiException(ex);
        }
        else if (e instanceof ResultException)
        {
            ResultException resultException = (ResultException) e;
            ApiException ex = new ApiException(e, resultException.getErrorCode());
            ex.setDisplayMessage(resultException.getMessage());
            handleApiException(ex);
        }
        else
        {
            // -1 marks an error with neither an HTTP status nor a server result code.
            ApiException ex = new ApiException(e, -1);
            ex.setDisplayMessage(e.getMessage());
            handleApiException(ex);
        }
    }

    protected abstract void handleApiException(ApiException e);
}
