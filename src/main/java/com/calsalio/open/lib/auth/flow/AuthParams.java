package com.calsalio.open.lib.auth.flow;

/**
 * What the authorisation page's web view client works on: the request.
 */
public class AuthParams {

    private final AuthPlugin config;

    public AuthParams(AuthPlugin config) {
        this.config = config;
    }

    public AuthPlugin getConfig() {
        return config;
    }
}
