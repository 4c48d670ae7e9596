package com.calsalio.basic.data.http.okhttp.interceptor;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.af;
import okhttp3.b;

public class TokenAuthenticator implements b {

    /**
     * Ignores route and response and always returns null.
     */
    @Override
    public ab authenticate(af route, ad response) throws IOException {
        return null;

    }
}
