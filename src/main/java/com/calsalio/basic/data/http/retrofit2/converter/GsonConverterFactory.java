/*
 * A Retrofit converter factory that hands both request and response conversion to Retrofit's stock
 * Gson factory, built from the given Gson.
 */
package com.calsalio.basic.data.http.retrofit2.converter;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson conversion of request and response bodies with a given Gson (retrofit's converter-gson).
 */
public class GsonConverterFactory extends Converter.Factory {

    private final Converter.Factory delegate;

    private GsonConverterFactory(Gson gson) {
        // The fully qualified name is required because this class's own simple name shadows the
        // library's.
        delegate = retrofit2.converter.gson.GsonConverterFactory.create(gson);
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return delegate.responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
