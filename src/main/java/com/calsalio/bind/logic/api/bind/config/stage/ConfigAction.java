/*
 * Extends ConfigModule with two entry points: start reports through a ResultCallback, while run
 * takes a ConfigListener and a Context, returns a boolean and may throw.
 */
package com.calsalio.bind.logic.api.bind.config.stage;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;

public interface ConfigAction<T> extends ConfigModule {

    void start(ResultCallback<T> callback, T data);

    boolean run(T t, ConfigListener<T> callback, Context context) throws Exception;

}
