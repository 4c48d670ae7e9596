package com.calsalio.basic;

import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.http.okhttp.OkHttpManager;
import com.calsalio.stubs.cloud.CloudServer;
import com.calsalio.stubs.cloud.CloudState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/**
 * Starts the stand-in cloud with one app and one user, and points the SDK at it as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    protected static final String ACCOUNT = "ada@example.com";
    protected static final String PASSWORD = "pw-1";
    protected CloudServer cloud;
    protected String host;

    @Before
    public void startCloud() throws IOException {
        cloud = CloudServer.start();
        host = cloud.url();
        cloud.state.apps.put("app-1", "secret-1");
        cloud.state.addUser(ACCOUNT, PASSWORD, "Ada");
        AppDelegate.init(RuntimeEnvironment.getApplication());
        AppDelegate.setHost(host);
        AppDelegate.setAppId("app-1");
        AppDelegate.setAppSecret("secret-1");
        OkHttpManager.release();
        TokenManager.getInstance().clearAuth();
        TokenManager.getInstance().setTimestamp(System.currentTimeMillis());
    }

    @After
    public void stopCloud() throws IOException {
        cloud.shutdown();
    }

    /** A session from the cloud, stored as the app's login. */
    protected AuthModel loggedIn() {
        CloudState.Session session = cloud.state.login(ACCOUNT);
        AuthModel auth = new AuthModel();
        auth.setAccessToken(session.accessToken);
        auth.setRefreshToken(session.refreshToken);
        TokenManager.getInstance().setAuthModel(auth);
        return auth;
    }

    /** The first item (or error) of an Observable that delivers on the main looper. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Observable<T> observable) throws InterruptedException {
        final Object none = new Object();
        final AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(t -> result.compareAndSet(null, t == null ? none : t), result::set);
        Await.until(2000, () -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        return result.get() == none ? null : (T) result.get();
    }

    /**
     * What the cloud's login page at pageUrl does in a browser: posts its form (the page's fields,
     * the account and the password) and gives the redirect it is answered with.
     */
    public static String submitLoginPage(String pageUrl, String account, String password) throws IOException {
        HttpUrl page = HttpUrl.get(pageUrl);
        FormBody.Builder form = new FormBody.Builder().add("account", account).add("password", password);
        for (String name : page.queryParameterNames()) {
            form.add(name, page.queryParameter(name));
        }
        Request post = new Request.Builder().url(page.newBuilder().query(null).build()).post(form.build()).build();
        try (Response answer = new OkHttpClient.Builder().followRedirects(false).build().newCall(post).execute()) {
            return answer.header("Location");
        }
    }
}
