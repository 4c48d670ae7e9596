package com.calsalio.stubs.cloud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints of the SDK's start-up area: the login by web page (the login page's form post, which
 * gives the code the page redirects with, and the trade of that code for a session) and the H5
 * page of a product.
 */
class StartRoutes implements CloudRoutes {

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        // code -> {appId, account}; a code is good for one trade
        final Map<String, String[]> codes = new ConcurrentHashMap<>();
        cloud.route("/v1/oauth2/authorize", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                String appId = request.need("appId");
                if (!state.apps.containsKey(appId)) {
                    throw new CloudError(100010110, "unknown appId", null);
                }
                CloudState.User user = state.users.get(request.need("account"));
                if (user == null || !user.password.equals(request.need("password"))) {
                    throw new CloudError(100021001, "account or password wrong", null);
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, new String[]{appId, user.account});
                String redirect = request.need("redirectUri");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("code", code);
                data.put("redirectUrl", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                return data;
            }
        });
        cloud.route("/v1/oauth2/getAccessToken", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                String[] grant = codes.remove(request.need("code"));
                if (grant == null || !grant[0].equals(request.need("appId"))) {
                    throw new CloudError(100010111, "code invalid", null);
                }
                CloudState.Session session = state.login(grant[1]);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("accessToken", session.accessToken);
                data.put("expiresIn", (session.expiresAt - state.now()) / 1000);
                data.put("refreshToken", session.refreshToken);
                return data;
            }
        });
        cloud.route("/v1/app/h5/getH5Plug", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                request.user();
                String productId = request.need("productId");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("productId", productId);
                data.put("h5Url", cloud.url() + "h5/" + productId + "/index.html");
                return data;
            }
        });
    }
}
