/*
 * Registers three routes on the cloud server, and the first two share the codes map, so they must
 * be called in order. A GET to authorize returns the login form, and a POST checks the account and
 * redirects to redirectUri with either a new code or an error. getAccessToken removes that code,
 * checks its appId and opens a session for the stored account. getH5Plug needs a signed-in user
 * and returns a page address on this server.
 */
package com.calsalio.stubs.cloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

/**
 * Endpoints of the SDK's start-up area: the login by web page (the login page, an HTML form; its
 * post, answered with a redirect to the app's redirectUri with a code or an error; the trade of that
 * code for a session) and the H5 page of a product.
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
                String redirect = request.need("redirectUri");
                if ("GET".equals(request.method)) {
                    return loginPage(request);
                }
                CloudState.User user = state.users.get(request.need("account"));
                String answer;
                if (user == null || !user.password.equals(request.need("password"))) {
                    answer = "error=access_denied&error_description=" + encode("account or password wrong");
                } else {
                    String code = UUID.randomUUID().toString().replace("-", "");
                    codes.put(code, new String[]{appId, user.account});
                    answer = "code=" + code;
                }
                return new MockResponse().setResponseCode(302)
                        .setHeader("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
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

    /** The login page: a form with the request's fields hidden, an account and a password. */
    private static MockResponse loginPage(CloudRequest request) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><form method=\"post\" action=\"")
                .append(request.path).append("\">");
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            html.append("<input type=\"hidden\" name=\"").append(escape(field.getKey()))
                    .append("\" value=\"").append(escape(field.getValue())).append("\">");
        }
        html.append("<input name=\"account\"><input type=\"password\" name=\"password\">")
                .append("<button type=\"submit\">Sign in</button></form></body></html>");
        return new MockResponse().setHeader("Content-Type", "text/html;charset=utf-8").setBody(html.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
