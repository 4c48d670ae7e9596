/*
 * Answers every authentication challenge with null, so OkHttp does not retry and returns the
 * challenged response as is.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        return null;

    }
}
