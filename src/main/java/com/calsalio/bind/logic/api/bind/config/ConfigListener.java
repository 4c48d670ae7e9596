/*
 * Receives the course of a configuration run: start, ModuleType status changes, varargs results,
 * an error and completion.
 */
package com.calsalio.bind.logic.api.bind.config;

import com.calsalio.bind.logic.api.bind.bean.ModuleType;

public interface ConfigListener<T> {

    void onStart();

    void onStatus(ModuleType moduleType);


    void onResult(T... t);

    void onError(Throwable throwable);

    void onComplete();
}
