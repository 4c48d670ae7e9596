/*
 * Wraps one lazily created Gson shared by all callers; toJson and toObject only delegate to it.
 * The exclusion strategy drops fields by the class that declares them.
 */
package com.calsalio.basic.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * The SDK's shared Gson. Exceptions (ApiException) serialise as their own fields only: the fields
 * of java.lang.Throwable are left out.
 */
public class GsonUtil {

    private static GsonUtil instance;
    private final Gson gson;

    private GsonUtil() {
        gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // The test is exact equality, so fields declared by Exception or a subclass are
                // still written. Only those declared on Throwable itself, such as its message,
                // cause and stack trace, are dropped.
                return f.getDeclaringClass() == Throwable.class;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized GsonUtil getInstance() {
        if (instance == null) {
            instance = new GsonUtil();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * For a generic target such as ApiResult<DeviceBean>, pass a TypeToken's type; Gson returns
     * null for null json.
     */
    public <T> T toObject(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
