/*
 * A ConfigModule step that can be started with a ResultCallback, or run with a ConfigListener, a
 * Context and an untyped extra argument, returning a boolean and possibly throwing; it also
 * declares reset.
 */
package com.calsalio.bind.logic.api.bind.config.stage;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;

public interface ConfigStage<T> extends ConfigModule {

    void start(ResultCallback<T> callback, T data);

    boolean run(T t, ConfigListener<T> callback, Context context, Object extra) throws Exception;

    void reset();
}
