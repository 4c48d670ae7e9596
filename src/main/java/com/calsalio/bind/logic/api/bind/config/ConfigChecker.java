/*
 * An abstract test of whether a value is accepted, either on its own or together with an error.
 */
package com.calsalio.bind.logic.api.bind.config;

public abstract class ConfigChecker<T> {
    public abstract boolean accept(T t);

    public abstract boolean acceptWithError(T t, Throwable throwable);
}
