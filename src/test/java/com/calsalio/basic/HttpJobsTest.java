/*
 * Drives the app's HTTP layer against the test cloud the way callers do: typed and raw calls
 * through HeTHttpApi, HttpApi and CustomHttpApi, the shared OkHttp client and its settings, its
 * offline cache, the progress interceptors, the loading dialog tied to a tagged Retrofit, envelope
 * decoding and the token authenticator. Most tests first call loggedIn() so that the token
 * TokenManager holds is one the cloud knows. Each test then checks both what the caller got back
 * and what the cloud recorded in cloud.calls, cloud.last or cloud.state.
 */
package com.calsalio.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.utils.ApiService;
import com.calsalio.basic.data.api.utils.CustomHttpApi;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.basic.data.http.okhttp.interceptor.DownloadProgressInterceptor;
import com.calsalio.basic.data.http.okhttp.interceptor.TokenAuthenticator;
import com.calsalio.basic.data.http.okhttp.interceptor.UpLoadProgressInterceptor;
import com.calsalio.basic.data.http.okhttp.listener.NetworkLoadingListener;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.okhttp.util.RequestBodyUtils;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.http.HeTHttpApi;
import com.calsalio.basic.http.HttpApi;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.StrategyBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import rx.Observable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP jobs of the basic layer (B1-B3, B5, B7, B8, B10), each as a caller makes the call.
 */
public class HttpJobsTest extends CloudTestBase {

    @Test
    public void typedCloudCallsDecodeTheEnvelope() throws Exception {
        HeTHttpApi api = new HeTHttpApi();
        String login = "/v1/account/login";
        // The login form carries path, https flag, sign and timestamp but asks for no accessToken,
        // since the login is what creates one.
        Map<String, String> form = new HetParamsMerge().add("account", ACCOUNT).add("password", PASSWORD)
                .setPath(login).isHttps(true).sign(true).timeStamp(true).getParams();
        // await blocks on the Observable. Asking for AuthModel.class yields only the envelope's
        // data, and the same token must now be held by TokenManager.
        AuthModel auth = await(api.<AuthModel>post(host, login, form, AuthModel.class));
        assertEquals(auth.getAccessToken(), TokenManager.getInstance().getAuthModel().getAccessToken());

        Map<String, String> query = new HetParamsMerge().setPath("/v1/user/get").accessToken(true).getParams();
        // With a TypeToken of ApiResult the whole envelope comes back, so the user's fields are
        // read through getData().
        ApiResult<Map<String, Object>> user = api.getSync(host, "/v1/user/get", query,
                new TypeToken<ApiResult<Map<String, Object>>>() { }.getType());
        assertEquals("Ada", user.getData().get("userName"));

        // The JSON body carries the token itself. postJson sends the text as it is and decodes the
        // reply's data into a plain Map.
        String json = "{\"accessToken\":\"" + auth.getAccessToken() + "\",\"userName\":\"Ada L.\"}";
        Map<?, ?> updated = await(api.<Map<?, ?>>postJson(host, "/v1/user/update", json, Map.class));
        assertEquals("Ada L.", updated.get("userName"));
    }

    @Test
    public void rawCallsUploadAFileWithFormFields() throws Exception {
        AuthModel auth = loggedIn();
        // Four known bytes are written to the app's cache directory so the cloud's stored copy can
        // be compared byte for byte.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "history.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("deviceId", "dev-9");
        fields.put("accessToken", auth.getAccessToken());

        // The Retrofit response comes back undecoded, so its body is read as text and still holds
        // the envelope.
        retrofit2.Response<ResponseBody> response = new HttpApi().uploadFileAndParams(host, "/v1/device/data/upload", "file", file, fields);

        assertTrue(response.body().string().startsWith("{\"code\":0"));
        assertEquals("/v1/device/data/upload", cloud.last.recorded.getPath());
        // The cloud keeps each upload as a record of its form fields and file bytes. This upload
        // is the first and only one.
        Map<String, Object> record = cloud.state.records.get(0);
        assertEquals("dev-9", record.get("deviceId"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) record.get("bytes"));
    }

    @Test
    public void sharedClientSendsHeadersAndTakesNewSettings() throws Exception {
        // The strategy is cleared first, so the wait below ends only once getStrategy has stored a
        // new one.
        SystemInfoUtils.setClifeStrategy("");
        AppDelegate.getStrategy("DemoChannel");
        Await.until(400, () -> !SystemInfoUtils.getClifeStrategy().isEmpty());
        // The new read timeout shows up on the client that getClient hands out next.
        OkHttpManager.setReadTimeout(4321);
        OkHttpManager.setCertificates();
        OkHttpClient client = OkHttpManager.getClient();
        assertEquals(4321, client.readTimeoutMillis());

        // A request through the shared client carries the stored strategy as its cookie header and
        // a User-Agent ending in the app id.
        client.newCall(new Request.Builder().url(host + "v1/app/getStrategy?channel=x").build()).execute().close();
        okhttp3.mockwebserver.RecordedRequest last = cloud.last.recorded;
        assertEquals("channel=DemoChannel", last.getHeader("cookie"));
        assertTrue(last.getHeader("User-Agent").endsWith("appId/app-1"));

        // release drops the custom settings, so the next client has the default read timeout of 15
        // * 1000 = 15000 ms.
        OkHttpManager.release();
        assertEquals(15 * 1000, OkHttpManager.getClient().readTimeoutMillis());
    }

    @Test
    public void offlineCallsAnswerFromTheCache() throws Exception {
        loggedIn();
        Request request = new Request.Builder().url(host + "v1/user/get?accessToken="
                + TokenManager.getInstance().getAuthModel().getAccessToken()).build();
        // This GET, made while online, is the answer the offline call must repeat.
        String online = OkHttpManager.getClient().newCall(request).execute().body().string();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the client has to answer from its cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        Response offline = OkHttpManager.getClient().newCall(request).execute();

        assertEquals(online, offline.body().string());
        // A null network response and a single call seen by the cloud show that the second answer
        // came from the cache.
        assertEquals(null, offline.networkResponse());
        assertEquals(1, cloud.calls.size());
    }

    @Test
    public void uploadAndDownloadReportProgress() throws Exception {
        AuthModel auth = loggedIn();
        // Arrays let the lambdas store results. up holds the last written count and the total
        // length, and down holds the last read count.
        final long[] up = new long[2];
        final long[] down = new long[1];
        final boolean[] done = new boolean[1];
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new UpLoadProgressInterceptor((written, length) -> { up[0] = written; up[1] = length; }))
                .addInterceptor(new DownloadProgressInterceptor((read, length, end) -> { down[0] = read; done[0] |= end; }))
                .build();
        // RequestBodyUtils.create streams the 20000 bytes from an input stream. This is the file
        // part of the upload.
        byte[] data = new byte[20000];
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("deviceId", "dev-1").addFormDataPart("accessToken", auth.getAccessToken())
                .addFormDataPart("file", "f.bin", RequestBodyUtils.create(MediaType.parse("application/octet-stream"), new ByteArrayInputStream(data)))
                .build();

        Response response = client.newCall(new Request.Builder().url(host + "v1/device/data/upload").post(body).build()).execute();
        String text = response.body().string();

        // The last upload report equals the whole multipart length, which includes the boundaries
        // and the two text fields, not only the 20000 file bytes.
        assertEquals(body.contentLength(), up[0]);
        // The last download report matches the length of the body text that was read.
        assertEquals(text.length(), down[0]);
        assertTrue(done[0]);
        assertEquals(20000, cloud.state.records.get(0).get("size"));
    }

    @Test
    public void customHostCallsReturnTheRawBody() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("channel", "Gateway");
        // CustomHttpApi returns the body undecoded. The strategy the cloud makes for a channel is
        // "channel=" plus the channel name.
        ResponseBody sync = CustomHttpApi.doSyncGet(host, "/v1/app/getStrategy", params);
        assertTrue(sync.string().contains("\"strategy\":\"channel=Gateway\""));

        params.put("account", ACCOUNT);
        params.put("password", "wrong");
        // A refused login still arrives as a body, not as an error, and its code 100021001 is left
        // for the caller to read.
        ResponseBody async = await(CustomHttpApi.doPost(host, "/v1/account/login", params));
        assertTrue(async.string().startsWith("{\"code\":100021001"));
        // cloud.calls lists each path with the code the cloud answered, in the order the calls
        // were made.
        assertEquals("[/v1/app/getStrategy 0, /v1/account/login 100021001]", cloud.calls.toString());
    }

    @Test
    public void taggedRequestShowsAndHidesTheLoadingDialog() throws Exception {
        loggedIn();
        final List<String> seen = new ArrayList<>();
        // The value showLoading returns, here "dialog", is the handle later passed to hideLoading.
        OkHttpManager.addNetworkLoadingListener(new NetworkLoadingListener<String>() {
            @Override
            public String showLoading(Activity activity, String msg) {
                seen.add("show " + msg);
                return "dialog";
            }

            @Override
            public void hideLoading(String dialog) {
                seen.add("hide " + dialog);
            }
        });
        // A tag with an activity and a message asks the client built from it to show a loading
        // dialog around the call.
        OkHttpTag tag = new OkHttpTag("/v1/user/get");
        tag.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        tag.setShowMsg("Loading");
        ApiService api = RetrofitManager.getRetrofit(tag).create(ApiService.class);

        api.getUser("/v1/user/get", new HetParamsMerge().accessToken(true).getParams()).execute();
        // Idling the main looper runs the work posted to it, such as the dialog calls, before the
        // check.
        ShadowLooper.idleMainLooper();

        assertEquals("[show Loading, hide dialog]", seen.toString());
    }

    @Test
    public void envelopeDecodingFollowsTheRequestedType() throws Exception {
        HeTHttpApi api = new HeTHttpApi();
        Map<String, String> query = new HashMap<>();
        query.put("channel", "c");
        // Asking for String returns the reply's JSON unparsed.
        String raw = api.getSync(host, "/v1/app/getStrategy", query, String.class);
        assertTrue(raw.startsWith("{\"code\":0,\"msg\":\"ok\",\"data\":{"));
        // Asking for the bare ApiResult leaves data as its JSON text, as the next check shows.
        ApiResult<?> envelope = api.getSync(host, "/v1/app/getStrategy", query, ApiResult.class);
        assertEquals("{\"channel\":\"c\",\"strategy\":\"channel=c\"}", envelope.getData());
        // a refusal (data null) and a non-2xx answer both decode to null
        assertNull(api.getSync(host, "/v1/user/get", query, StrategyBean.class));
        assertNull(api.getSync(host, "/v1/nowhere", query, ApiResult.class));

        // A hand-built envelope with a non-zero code is sent through the _io_main transformer.
        ApiResult<String> offline = new ApiResult<>();
        offline.setCode(100022006);
        offline.setMsg("device offline");
        try {
            // The transformer must turn the envelope into an error. fail() catches the case where
            // it passes through instead.
            await(Observable.just(offline).compose(RxSchedulers.<String>_io_main()));
            fail();
        } catch (AssertionError e) {
            // await rethrows the failure as an AssertionError whose cause serialises to only the
            // code and the message.
            assertEquals("{\"code\":100022006,\"msg\":\"device offline\"}", GsonUtil.getInstance().toJson(e.getCause()));
        }
    }

    @Test
    public void authenticatorLeavesA401Unanswered() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one 401 is queued, so any retry made by the authenticator would show up as a second
        // request.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.start();
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new TokenAuthenticator()).build();

        Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute();

        // The 401 reaches the caller unchanged, and the server saw a single request.
        assertEquals(401, response.code());
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }


}
