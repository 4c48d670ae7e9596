package com.calsalio.open.lib.utils;

import android.net.Uri;
import android.os.Bundle;

/**
 * Reads the parameters of a URL.
 */
public class UrlUtils {

    /**
     * The parameters of the query and of the fragment (as in "#a=1&b=2"); a fragment parameter wins
     * over a query parameter of the same name.
     */
    public static Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        putAll(bundle, uri.getEncodedQuery());
        putAll(bundle, uri.getEncodedFragment());
        return bundle;
    }

    private static void putAll(Bundle bundle, String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                bundle.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }
}
