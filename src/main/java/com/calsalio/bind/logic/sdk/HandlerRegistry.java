/*
 * Maps each action type to the ActionHandler that lists it in getSupportedTypes, so that find can
 * dispatch by type. A later registration for the same type replaces the earlier handler. Null
 * handlers and null types are skipped, and find returns null for a null or unknown type.
 */
package com.calsalio.bind.logic.sdk;

import com.calsalio.bind.logic.sdk.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

public class HandlerRegistry {

    private Map<Integer, ActionHandler> handlers = new HashMap<>();

    public void register(ActionHandler handler) {
        if (handler != null) {
            for (Integer type : handler.getSupportedTypes()) {
                if (type != null) {
                    handlers.put(type, handler);
                }
            }
        }
    }

    public ActionHandler find(Integer actionType) {
        if (actionType == null) {
            return null;
        }
        return handlers.get(actionType);
    }

    /**
     * Returns the live map, so any change made through it also affects find.
     */
    public Map<Integer, ActionHandler> getHandlers() {
        return handlers;
    }

}
