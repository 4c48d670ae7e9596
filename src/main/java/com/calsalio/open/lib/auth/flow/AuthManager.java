package com.calsalio.open.lib.auth.flow;

import android.content.Context;

import com.calsalio.open.lib.auth.listener.AuthCallback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callbacks of running authorisation flows, by the id that travels in the page's bundle. The
 * entry goes when its flow ends (finishAuth after the page's answer, handleResultUrl after a
 * cancel).
 */
public class AuthManager {

    private static volatile AuthManager instance;

    private final Map<String, AuthCallback> listeners = new ConcurrentHashMap<>();

    private AuthManager() {
    }

    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    public String generateKey() {
        return UUID.randomUUID().toString();
    }

    public void putListener(String id, AuthCallback listener) {
        listeners.put(id, listener);
    }

    public AuthCallback getListener(String id) {
        return listeners.get(id);
    }

    public void handleResultUrl(String id) {
        listeners.remove(id);
    }

    public void finishAuth(String id) {
        listeners.remove(id);
    }
}
