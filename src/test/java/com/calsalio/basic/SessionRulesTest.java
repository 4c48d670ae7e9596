/*
 * Checks how session handling answers the cloud's refusal codes. An expired token is refreshed and
 * the call resent, and a refused timestamp is replaced by the cloud's time. A refused sign is made
 * again, a JSON post is resent unchanged, and an upload gets the new token in its form parts.
 * Retries stop after six, and an ended session logs the user out. Each test reads cloud.calls, the
 * list of paths with the code each attempt got, so the order and number of attempts are checked as
 * well as the final answer.
 */
package com.calsalio.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.api.utils.ApiService;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.http.HeTHttpApi;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.stubs.cloud.CloudState;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;

/**
 * Session upkeep (B4): the interceptor's answers to the platform's codes, and the signing and
 * timestamp rules they rest on.
 */
public class SessionRulesTest extends CloudTestBase {

    private static final String USER = "/v1/user/get";

    /**
     * Builds the service from a new OkHttpTag named after this class on every call.
     */
    private ApiService api() {
        return RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName())).create(ApiService.class);
    }

    /**
     * These are the parameters the cloud checks: path, https flag, sign, access token and
     * timestamp. They are computed when the method is called, so any host or secret set beforehand
     * goes into the sign.
     */
    private static Map<String, String> signed(String path) {
        return new HetParamsMerge().setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams();
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallSentAgain() throws IOException {
        AuthModel old = loggedIn();
        // The tokens expire on the cloud only, so the client still sends the old one.
        cloud.state.expireTokens();

        ApiResult<?> user = api().getUser(USER, signed(USER)).execute().body();

        assertEquals(0, user.getCode());
        assertEquals("Ada", ((Map<?, ?>) user.getData()).get("userName"));
        assertNotEquals(old.getAccessToken(), TokenManager.getInstance().getAuthModel().getAccessToken());
        // The expected order is 100010101 for the stale token, one refresh, any number of sign
        // refusals, then success. The message prints the real list when the match fails.
        assertTrue(cloud.calls.toString(), cloud.calls.toString().matches(
                "\\[/v1/user/get 100010101, /v1/account/token/refresh 0, (/v1/user/get 100010105, )*/v1/user/get 0]"));
    }

    @Test
    public void refusedTimestampIsReplacedByTheCloudsTime() throws IOException {
        // The cloud's clock runs 3600 * 1000 ms, one hour, ahead, so the client's timestamp is
        // refused.
        cloud.state.clockSkew = 3600 * 1000;
        String login = "/v1/account/login";
        // the resent form keeps the characters that form encoding escapes
        cloud.state.addUser("bo@example.com", "p&w=1+2", "Bo");
        Map<String, String> form = new HetParamsMerge().add("account", "bo@example.com").add("password", "p&w=1+2")
                .setPath(login).isHttps(true).sign(true).timeStamp(true).getParams();

        ApiResult<AuthModel> result = api().login(login, form).execute().body();

        assertEquals(0, result.getCode());
        // One 100010104 for the timestamp, then possibly some sign refusals, then success.
        assertTrue(cloud.calls.toString(), cloud.calls.toString().matches(
                "\\[/v1/account/login 100010104, (/v1/account/login 100010105, )*/v1/account/login 0]"));
        // Afterwards the client's timestamp lies within 60 * 1000 ms of the cloud's clock.
        assertTrue(Math.abs(TokenManager.getInstance().getTimestamp() - cloud.state.now()) < 60 * 1000);
    }

    @Test
    public void refusedSignIsMadeAgainFromTheUrlsScheme() throws IOException {
        loggedIn();
        // a host without a scheme is signed as https (isHttps), but the call goes over http
        AppDelegate.setHost(host.substring("http://".length()));
        // The params are signed while the host has no scheme. The host is then set back, so the
        // call goes over http.
        Map<String, String> params = signed(USER);
        AppDelegate.setHost(host);

        ApiResult<?> user = new HeTHttpApi().getSync(host, USER, params, ApiResult.class);

        assertEquals(0, user.getCode());
        // There is at least one sign refusal before success, because the sign is made again from
        // the URL's real scheme.
        assertTrue(cloud.calls.toString(), cloud.calls.toString().matches("\\[(/v1/user/get 100010105, )+/v1/user/get 0]"));
    }

    @Test
    public void refusedPostIsSignedAgainWithTheCurrentTimestamp() throws IOException {
        String login = "/v1/account/login";
        // The form is signed with a secret the cloud does not know, and the real secret is
        // restored before the call is sent.
        AppDelegate.setAppSecret("old-secret");
        Map<String, String> form = new HetParamsMerge().add("account", ACCOUNT).add("password", PASSWORD)
                .setPath(login).isHttps(true).sign(true).timeStamp(true).getParams();
        AppDelegate.setAppSecret("secret-1");
        // the clock moves on between the signing and the cloud's refusal
        TokenManager.getInstance().setTimestamp(System.currentTimeMillis() + 2000);

        assertEquals(0, api().login(login, form).execute().body().getCode());
        // There is exactly one refusal: the second attempt is signed again with the current secret
        // and timestamp.
        assertEquals("[/v1/account/login 100010105, /v1/account/login 0]", cloud.calls.toString());
    }

    @Test
    public void refusedJsonPostIsSentAgainAsItIs() throws IOException {
        loggedIn();
        AppDelegate.setAppSecret("not-the-secret");
        // This JSON body has a wrong sign. Since the body is resent unchanged, the retry is
        // refused too and 100010105 reaches the caller.
        String badSign = new Gson().toJson(signed(USER));
        AppDelegate.setAppSecret("secret-1");
        assertEquals(100010105, new HeTHttpApi().<ApiResult<?>>postJsonSync(host, USER, badSign, ApiResult.class).getCode());
        cloud.state.expireTokens();
        assertEquals(100010100, new HeTHttpApi().<ApiResult<?>>postJsonSync(host, USER, new Gson().toJson(signed(USER)), ApiResult.class).getCode());
        // Two 100010105 for the bad-sign post. For the second post, the refresh succeeds but the
        // resent body still holds the old token, so it gets 100010100.
        assertEquals("[/v1/user/get 100010105, /v1/user/get 100010105, /v1/user/get 100010101, /v1/account/token/refresh 0, "
                + "/v1/user/get 100010100]", cloud.calls.toString());
    }

    @Test
    public void expiredTokenOfAnUploadIsReplacedInItsFormParts() throws IOException {
        AuthModel old = loggedIn();
        cloud.state.expireTokens();
        // The parts carry the old token, so the call succeeds only if the resend swaps the new
        // token into the form part.
        List<MultipartBody.Part> parts = Arrays.asList(MultipartBody.Part.createFormData("deviceId", "dev-9"),
                MultipartBody.Part.createFormData("accessToken", old.getAccessToken()),
                MultipartBody.Part.createFormData("file", "h.bin", RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2})));

        assertEquals(0, new HeTHttpApi().<ApiResult<?>>postFileSync(host, "/v1/device/data/upload", parts, ApiResult.class).getCode());
        // The resent request is still a multipart form.
        assertTrue(cloud.last.recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
    }

    @Test
    public void aTextPageThatIsNotJsonIsPassedOn() throws IOException {
        // The user path is routed to a 502 HTML page.
        cloud.route(USER, request -> new MockResponse().setResponseCode(502).setHeader("Content-Type", "text/html").setBody("<html>bad gateway</html>"));
        // The 502 reaches the caller untouched rather than failing to parse as JSON.
        assertEquals(502, api().getUser(USER, signed(USER)).execute().code());
    }

    @Test
    public void repeatedRefusalsEndAfterSixRetries() throws IOException {
        loggedIn();
        // From here on every sign is wrong, so each retry is refused.
        AppDelegate.setAppSecret("not-the-secret");

        ApiResult<?> user = api().getUser(USER, signed(USER)).execute().body();

        assertEquals(100010105, user.getCode());
        // Seven calls in all: the first and six retries, with the last refusal returned to the
        // caller.
        assertEquals(7, cloud.calls.size());
    }

    @Test
    public void endedSessionLogsOutOnTheOneBus() {
        final List<Object> events = new ArrayList<>();
        // The test listens on the "loginout" key. The finally block removes the listener so later
        // tests get none of these events.
        RxManage.getInstance().register("loginout", events::add);
        try {
            loggedIn();
            // A second login for the same account replaces this session on the cloud.
            CloudState.Session elsewhere = cloud.state.login(ACCOUNT);
            callIgnoringCancel();
            assertNull(TokenManager.getInstance().getAuthModel());
            SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            beijing.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The replaced session is the one, other than elsewhere, that has a replacedAt time.
            long replacedAt = cloud.state.sessions.values().stream().filter(s -> s != elsewhere && s.replacedAt != null)
                    .findFirst().get().replacedAt;
            // The event holds that time in GMT+8, to the second. replacedAt / 1000 * 1000 drops
            // the milliseconds, so 123456789 becomes 123456000.
            assertEquals(beijing.format(new Date(replacedAt / 1000 * 1000)), events.get(0));

            // a refresh the cloud refuses ends the session too
            AuthModel auth = loggedIn();
            cloud.state.expireTokens();
            // Removing the refresh token from the cloud's sessions makes the refresh fail.
            cloud.state.sessions.remove(auth.getRefreshToken());
            callIgnoringCancel();
            assertNull(TokenManager.getInstance().getAuthModel());
            assertEquals("refreshToken invalid", events.get(1));
        } finally {
            RxManage.getInstance().unregister("loginout");
        }
    }

    /** The logout cancels the shared client's calls, the one that met it included. */
    private void callIgnoringCancel() {
        try {
            // The logout may cancel this very call. The only exception accepted is one with the
            // message "Canceled".
            api().getUser(USER, signed(USER)).execute();
        } catch (IOException canceled) {
            assertEquals("Canceled", canceled.getMessage());
        }
    }
}
