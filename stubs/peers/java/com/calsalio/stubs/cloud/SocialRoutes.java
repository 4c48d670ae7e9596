package com.calsalio.stubs.cloud;

import java.util.Collections;
import java.util.UUID;

/**
 * Endpoints of the third-party login: the query of a third account, the sign-in by a third account
 * (its user made on first use) and the binding of a third account to an existing account, under the
 * plain and the open-platform paths.
 */
class SocialRoutes implements CloudRoutes {

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        for (String prefix : new String[]{"/v1/user/third/", "/v1/app/open/user/third/"}) {
            cloud.route(prefix + "query", request ->
                    Collections.singletonMap("first", state.thirdAccounts.containsKey(key(request)) ? 0 : 1));
            cloud.route(prefix + "bind", request -> {
                String account = state.thirdAccounts.get(key(request));
                if (account == null) {
                    account = key(request);
                    state.addUser(account, UUID.randomUUID().toString(), request.need("userName")).avatar = request.params.get("avatar");
                    state.thirdAccounts.put(account, account);
                }
                return BasicRoutes.auth(state.login(account), state);
            });
            cloud.route(prefix + "relate", request -> {
                CloudState.User user = state.users.get(request.need("account"));
                if (user == null || !user.password.equals(request.need("password"))) {
                    throw new CloudError(100021001, "account or password wrong", null);
                }
                state.thirdAccounts.put(key(request), user.account);
                return user.userId;
            });
        }
    }

    private static String key(CloudRequest request) {
        return request.need("type") + ":" + request.need("thirdId");
    }
}
