package com.calsalio.bind.logic.sdk.handler;

/**
 * Handles the action types it names; the app registers its handlers in HandlerRegistry.
 */
public interface ActionHandler {
    Iterable<Integer> getSupportedTypes();
}
