/*
 * Drives ThirdLoginApi against the cloud and the WeChat API server prepared by SocialTestBase, and
 * checks what the platform and WeChat give back. Each test starts with the WeChat user o-1 already
 * known. signedIn exchanges an authorization code for o-1 and saves the token in WxAuthStore, so
 * the refresh tests can read back what the retried call left there. A failing call is caught as an
 * AssertionError whose cause carries the ResultException. The last tests look at the shared OkHttp
 * client from HttpClientFactory, the loading listener hooks and RequestBuilder's parameter map.
 */
package com.calsalio.thirdlogin;

import android.app.Activity;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.data.http.okhttp.listener.NetworkLoadingListener;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.open.lib.biz.social.DefaultLoginProvider;
import com.calsalio.sdk.demo.R;
import com.calsalio.thirdlogin.callback.ApiSubscriber;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.config.RequestBuilder;
import com.calsalio.thirdlogin.http.HttpClientFactory;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.WXAuthModel;
import com.calsalio.thirdlogin.model.exception.ApiException;
import com.calsalio.thirdlogin.model.exception.ResultException;
import com.calsalio.thirdlogin.network.SinaAuthInterceptor;
import com.calsalio.thirdlogin.network.ThirdLoginApi;
import com.calsalio.thirdlogin.network.WxAuthInterceptor;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The third-account API, refresh-and-retry on WeChat's error codes, the factories. */
public class ThirdApiTest extends SocialTestBase {
    /**
     * One API instance serves every call; SocialTestBase.platformSession gets the same instance
     * through getInstance.
     */
    private final ThirdLoginApi thirdApi = ThirdLoginApi.getInstance();

    @Before
    public void addWeChatUser() {
        // The provider is built and then dropped, so only what its constructor does matters here.
        new DefaultLoginProvider();
        Map<String, Object> user = new HashMap<>();
        user.put("openid", "o-1");
        user.put("nickname", "Lin");
        // o-1 is the only WeChat user known in this class; as the 40003 case below shows, userinfo
        // for any other openid is answered with an error.
        api.weChatUsers.put("o-1", user);
    }

    /** A WeChat sign-in of o-1 as WeixinLoginHelper makes it: the code exchanged, the token kept. */
    private WXAuthModel signedIn() throws Exception {
        // The code comes from the server's authorize for this app and o-1, so the exchange
        // succeeds, and every call list below starts with this access_token call.
        WXAuthModel token = await(thirdApi.exchangeWxCode(WeixinLoginHelper.ACCESS_TOKEN_URL, wxAppId,
                app.getString(R.string.social_wechat_app_secret), api.authorize(wxAppId, "o-1"), "authorization_code", "", activity));
        // Saving the token is what lets a later refresh find the refresh token; startSocial reset
        // the store, so nothing older is in it.
        WxAuthStore.getInstance().saveAuthModel(token);
        return token;
    }

    @Test
    public void thirdAccountsSignInBindAndAreFoundOnThePlatform() throws Exception {
        String query = ApiConstant.ThirdApiPath.QUERY_PATH;
        // A query for an openid that has no account gives 1 as the first field of its data; after
        // the bind below, the same query gives 0.
        assertEquals(1, await(thirdApi.queryThirdAccount(query, "o-2", "1", "", activity)).getData().getFirst());
        HetThirdLoginInfo info = GsonUtil.getInstance().getGson().fromJson(
                "{\"openid\":\"o-2\",\"type\":\"1\",\"sync\":\"1\",\"nickname\":\"Lin\",\"headimgurl\":\"http://127.0.0.1/a.png\"}",
                HetThirdLoginInfo.class);
        // Binding creates the platform account named by type and openid, "1:o-2", and takes the
        // nickname as the user name.
        ApiResult<AuthModel> auth = await(thirdApi.bindThirdLogin(ApiConstant.ThirdApiPath.BIND_PATH, info, "", activity));
        assertEquals("1:o-2", cloud.state.sessions.get(auth.getData().getAccessToken()).account);
        assertEquals("Lin", cloud.state.users.get("1:o-2").userName);
        assertEquals(0, await(thirdApi.queryThirdAccount(query, "o-2", "1", "", activity)).getData().getFirst());

        String relate = ApiConstant.ThirdApiPath.RELATE_PATH;
        // Relating q-1 of type 2 to the test account checks the password: "bad" gets code
        // 100021001, while the right password gets 0 and maps "2:q-1" to ACCOUNT.
        assertEquals(100021001, await(thirdApi.bindAccount(relate, "q-1", "2", ACCOUNT, "bad", "", activity)).getCode());
        assertEquals(0, await(thirdApi.bindAccount(relate, "q-1", "2", ACCOUNT, PASSWORD, "", activity)).getCode());
        assertEquals(ACCOUNT, cloud.state.thirdAccounts.get("2:q-1"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallSentAgain() throws Exception {
        WXAuthModel token = signedIn();
        // false expires only the access token, so the next userinfo is refused with 42001 while
        // the refresh still works; the next test passes true.
        api.expireWeChatTokens(false);
        HetThirdLoginInfo info = await(thirdApi.getUserInfo(WeixinLoginHelper.USER_INFO_URL, token.getAccess_token(), "o-1", null, "", activity));
        assertEquals("Lin", info.getNickname());
        // The trace reads as follows: code exchange, userinfo refused with 42001, one refresh,
        // then the same userinfo sent again and answered.
        assertEquals("[/sns/oauth2/access_token 0, /sns/userinfo 42001, /sns/oauth2/refresh_token 0, /sns/userinfo 0]",
                api.calls.toString());
        // The refresh replaces only the access token in the store; the refresh token stays the one
        // from sign-in.
        assertNotEquals(token.getAccess_token(), WxAuthStore.getInstance().getAuthModel().getAccess_token());
        assertEquals(token.getRefresh_token(), WxAuthStore.getInstance().getAuthModel().getRefresh_token());
    }

    @Test
    public void otherErrorCodesReachTheCallerAndAnExpiredRefreshLogsOut() throws Exception {
        WXAuthModel token = signedIn();
        // 40003 (wrong openid): the platform's code reaches the caller, nothing is refreshed
        try {
            // Even with an empty URL the call goes to /sns/userinfo, as the call list checked
            // below shows.
            await(thirdApi.getUserInfo("", token.getAccess_token(), "o-9", null, "", activity));
            fail("an error answer is no user");
        } catch (AssertionError refused) {
            // The failure arrives as an AssertionError whose cause is the ResultException carrying
            // WeChat's own code.
            assertEquals(40003, ((ResultException) refused.getCause()).getErrorCode());
        }
        // The last recorded call is the refused userinfo, so 40003 led to no refresh and no
        // resend.
        assertEquals("/sns/userinfo 40003", api.calls.get(api.calls.size() - 1));

        final List<Object> loggedOut = Collections.synchronizedList(new ArrayList<>());
        // Listens on the "loginout" key; the listener is unregistered in finally so later tests
        // don't hear it.
        RxManage.getInstance().register("loginout", loggedOut::add);
        // true expires the refresh token as well, so the refresh that follows 42001 fails too.
        api.expireWeChatTokens(true);
        try {
            await(thirdApi.getUserInfo("", token.getAccess_token(), "o-1", null, "", activity));
            fail("the calls of a logged-out user are cancelled");
        } catch (AssertionError expected) {
            // The logout carries "refresh_token expired", and the pending call fails instead of
            // returning a user.
            assertTrue(loggedOut.contains("refresh_token expired"));
        } finally {
            RxManage.getInstance().unregister("loginout");
        }
    }

    @Test
    public void theSubscriberFindsTheResultCodeUnderAWrapperAndUnderAFailedMap() {
        final List<Integer> codes = new ArrayList<>();
        // Both subscribers only record the code they are handed in handleApiException.
        ApiSubscriber<Object> subscriber = new ApiSubscriber<Object>() {
            @Override
            protected void handleApiException(ApiException e) {
                codes.add(e.getCode());
            }
        };
        // First shape: the ResultException is the cause of a RuntimeException, so the subscriber
        // has to look under the wrapper to find 40003.
        Observable.error(new RuntimeException(new ResultException(40003, "wrong openid"))).subscribe(subscriber);
        // Second shape: thrown inside map, the ResultException reaches onError from the operator,
        // and RxJava 1 appends the failed value to its cause chain.
        Observable.just(1).map(i -> { throw new ResultException(40003, "wrong openid"); }).subscribe(new ApiSubscriber<Object>() {
            @Override
            protected void handleApiException(ApiException e) {
                codes.add(e.getCode());
            }
        });
        assertEquals("[40003, 40003]", codes.toString());
    }

    @Test
    public void clientFactoryAddsUserAgentAndAuthInterceptorsOnce() throws Exception {
        // The factory's client must hold both the WeChat and the Weibo auth interceptors and have
        // a 60000 ms connect timeout.
        OkHttpClient client = HttpClientFactory.getClient();
        List<Class<?>> types = new ArrayList<>();
        for (Interceptor interceptor : client.interceptors()) {
            types.add(interceptor.getClass());
        }
        assertTrue(types.contains(WxAuthInterceptor.class) && types.contains(SinaAuthInterceptor.class));
        assertEquals(60000, client.connectTimeoutMillis());
        // A plain call to the cloud exposes the User-Agent header the factory adds, which
        // SystemInfoUtils builds from the app and "app-1".
        client.newCall(new Request.Builder().url(host + "v1/app/getStrategy?channel=c").build()).execute().close();
        assertEquals(SystemInfoUtils.getUserAgent(app, "app-1"), cloud.last.recorded.getHeader("User-Agent"));

        // Setting the listener twice, even to null, adds exactly one interceptor in all; the
        // second call adds no second one.
        HttpClientFactory.setLoadingListener(null);
        HttpClientFactory.setLoadingListener(null);
        assertEquals(client.interceptors().size() + 1, HttpClientFactory.getClient().interceptors().size());
    }

    @Test
    public void servicesShowTheLoadingTextOfTheirCallAndTheQueryBuilderSorts() throws Exception {
        final List<String> dialogs = new ArrayList<>();
        // Each show records the message and whether the dialog was shown on the activity passed to
        // the call; the returned message is the handle that hide later receives.
        OkHttpManager.addNetworkLoadingListener(new NetworkLoadingListener<String>() {
            @Override
            public String showLoading(Activity shownOn, String msg) {
                dialogs.add("show " + msg + " " + (shownOn == activity));
                return msg;
            }

            @Override
            public void hideLoading(String dialog) {
                dialogs.add("hide " + dialog);
            }
        });
        // The query and the userinfo call each show their own text and hide it when done, in call
        // order.
        await(thirdApi.queryThirdAccount(ApiConstant.ThirdApiPath.QUERY_PATH, "o-2", "1", "查询中", activity));
        await(thirdApi.getUserInfo("", signedIn().getAccess_token(), "o-1", null, "读取中", activity));
        assertEquals("[show 查询中 true, hide 查询中, show 读取中 true, hide 读取中]", dialogs.toString());

        // build2 gives the parameters keyed in sorted order.
        RequestBuilder builder = new RequestBuilder().setPath("/sns/auth").addParam("openid", "o").addParam("access_token", "t");
        Map<?, ?> params = builder.build2();
        // lang is added after build2 yet still appears in the map, so the map follows later
        // changes to the builder instead of being a snapshot.
        builder.addParam("lang", "en");
        assertEquals("[access_token, lang, openid]", params.keySet().toString());
    }
}
