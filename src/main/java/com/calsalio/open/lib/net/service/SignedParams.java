package com.calsalio.open.lib.net.service;

import com.calsalio.basic.data.api.token.HetParamsMerge;

import java.util.Map;

/**
 * The parameters of a cloud request of the services here: the given name/value pairs (a null value
 * is left out), appId, timestamp, accessToken and sign, as HetParamsMerge makes them.
 */
public final class SignedParams {

    private SignedParams() {
    }

    public static Map<String, String> of(String path, String... pairs) {
        HetParamsMerge merge = new HetParamsMerge();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                merge.add(pairs[i], pairs[i + 1]);
            }
        }
        return merge.setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams();
    }
}
