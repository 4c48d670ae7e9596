/*
 * An empty generic marker type; BindTask.start3 accepts it as the request for a binding run.
 */
package com.calsalio.bind.logic.api.bind.config;

public interface ConfigRequest<T> {
}
