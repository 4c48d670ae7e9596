package com.calsalio.basic;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.utils.ApiService;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.StrategyBean;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * App-wide settings of the SDK: the application context, the app's id and secret, the cloud host,
 * the open-platform flag and the ActiveAndroid model classes.
 */
public class AppDelegate {

    private static Context appContext;
    private static String appSecret;
    private static final List<Class<? extends Model>> modelClasses = new ArrayList<>();

    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The version segment of every cloud path, as in /v1/user/get.
     */
    public static String getHttpVersion() {
        return "v1";
    }

    /**
     * The cloud base URL that RetrofitManager builds its services on, read back through
     * AppGlobalHost.getHost().
     */
    public static void setHost(String host) {
        AppGlobalHost.setHost(host);
    }

    public static void setAppId(String appId) {
        AppConstant.APPID = appId;
    }

    public static void setAppSecret(String secret) {
        appSecret = secret;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void isOpenPlatform(boolean openPlatform) {
        AppNetDelegate.IS_OPEN_PLATFORM = openPlatform;
    }

    @SafeVarargs
    public static void addModelClass(Class<? extends Model>... classes) {
        for (Class<? extends Model> cls : classes) {
            if (!modelClasses.contains(cls)) {
                modelClasses.add(cls);
            }
        }
    }

    /**
     * Opens the SDK's database with the model classes added so far.
     */
    public static void initActiveAndroid() {
        ActiveAndroid.initialize(appContext, modelClasses);
    }

    /**
     * Fetches the cloud's strategy for a channel. SystemInfoUtils.getClifeStrategy() sends it as
     * the cookie header of later requests.
     */
    public static void getStrategy(final String channel) {
        String path = "/" + getHttpVersion() + "/app/getStrategy";
        RetrofitManager.getRetrofit(new OkHttpTag(AppDelegate.class.getName())).create(ApiService.class)
                .getStrategy(path, new HetParamsMerge().add("channel", channel).setPath(path).timeStamp(true).getParams())
                .compose(RxSchedulers.<ApiResult<StrategyBean>>io_main())
                .subscribe(new Action1<ApiResult<StrategyBean>>() {
                    @Override
                    public void call(ApiResult<StrategyBean> result) {
                        if (result != null && result.getCode() == 0 && result.getData() != null) {
                            SystemInfoUtils.setClifeStrategy(result.getData().getStrategy());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logc.e("AppDelegate", "strategy of " + channel + ": " + throwable);
                    }
                });
    }
}
