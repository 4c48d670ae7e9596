package com.calsalio.stubs.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Endpoints of the SDK's basic layer: login and token refresh, the user, the app strategy and the
 * upload of device data.
 */
class BasicRoutes implements CloudRoutes {

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        cloud.route("/v1/account/login", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                CloudState.User user = state.users.get(request.need("account"));
                if (user == null || !user.password.equals(request.need("password"))) {
                    throw new CloudError(100021001, "account or password wrong", null);
                }
                return auth(state.login(user.account), state);
            }
        });
        cloud.route("/v1/account/token/refresh", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                String refreshToken = request.need("refreshToken");
                CloudState.Session old = state.sessions.get(refreshToken);
                if (old == null || !refreshToken.equals(old.refreshToken) || old.replacedAt != null) {
                    throw new CloudError(100010103, "refreshToken invalid", null);
                }
                state.sessions.remove(old.accessToken);
                state.sessions.remove(old.refreshToken);
                CloudState.Session session = state.login(old.account);
                return auth(session, state);
            }
        });
        cloud.route("/v1/user/get", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                return request.user();
            }
        });
        cloud.route("/v1/user/update", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                CloudState.User user = request.user();
                if (request.params.containsKey("userName")) {
                    user.userName = request.params.get("userName");
                }
                if (request.params.containsKey("avatar")) {
                    user.avatar = request.params.get("avatar");
                }
                return user;
            }
        });
        cloud.route("/v1/app/getStrategy", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                String channel = request.need("channel");
                String strategy = state.strategies.get(channel);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("channel", channel);
                data.put("strategy", strategy != null ? strategy : "channel=" + channel);
                return data;
            }
        });
        cloud.route("/v1/device/data/upload", new Handler() {
            @Override
            public Object handle(CloudRequest request) {
                CloudState.User user = request.user();
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("deviceId", request.need("deviceId"));
                record.put("userId", user.userId);
                Map.Entry<String, byte[]> file = request.files.isEmpty() ? null : request.files.values().iterator().next();
                byte[] bytes = file != null ? file.getValue() : request.need("data").getBytes();
                record.put("name", file != null ? file.getKey() : "data");
                record.put("size", bytes.length);
                record.put("bytes", bytes);
                record.put("time", state.now());
                state.records.add(record);
                return String.valueOf(state.records.size());
            }
        });
    }

    static Map<String, Object> auth(CloudState.Session session, CloudState state) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accessToken", session.accessToken);
        data.put("accessTokenExpires", (session.expiresAt - state.now()) / 1000);
        data.put("refreshToken", session.refreshToken);
        return data;
    }
}
