/*
 * Acts as a pass-through bind step for router-based devices: it checks that the bind context
 * carries a router with a non-empty SSID and then emits a device product unchanged. start3 does
 * the validation and emission, start4 hands a product to a checker and re-emits it, and prepare
 * and release hold no work. Both stream methods defer their checks to subscription time through
 * Observable.create. A private helper queries the local gateway server for router details over
 * HTTP.
 */
package com.calsalio.bind.logic.api.bind.modules.gateway;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.data.api.utils.CustomHttpApi;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.task.BindTask;
import com.calsalio.bind.logic.bean.RouterBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * 路由器绑定,其实只是作为一个中转站，所以没有任何操作
 */

public class RouterBindStep extends BindTask<DeviceProductBean> {



    @Override
    public void prepare() {

    }

    @Override
    public Observable<DeviceProductBean> start3(final BindContext<DeviceProductBean> context,
                                                ConfigRequest<DeviceProductBean> configRequest) {

        // Nothing runs until subscription, and each subscriber reruns the checks. The checks go
        // from the outer object to the inner one, so the first null found names the error; for
        // example, a context whose data has no router fails with the router message and the SSID
        // is never read.
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                if (context == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                } else if (context.getActivity() == null) {
                    subscriber.onError(new Exception("BindBean.activity is null"));
                } else if (context.getData() == null) {
                    subscriber.onError(new Exception("BindBean.data is null"));
                } else if (context.getData().getRouter() == null) {
                    subscriber.onError(new Exception("indBean.data.router is null"));
                } else if (TextUtils.isEmpty(context.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean.data.router.ssid is null"));
                } else {
                    try {
                        // On success the emitted value is deviceProduct, not context.getData();
                        // the context is only inspected.
                        subscriber.onNext(deviceProduct);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        // An exception thrown by a downstream onNext is printed and then passed on
                        // as onError.
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            }
        });
    }


    @Override
    public Observable<DeviceProductBean> start4(final DeviceProductBean bindBean, final ConfigChecker<DeviceProductBean> bindCallback) {
        // Fails fast on a null product or a null checker. Otherwise the checker accepts the
        // product synchronously before it is emitted, so subscribers see it only after accept
        // returns.
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                if (bindBean == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                } else if (bindCallback == null) {
                    subscriber.onError(new Exception("bindCallBack is null."));
                } else {
                    bindCallback.accept(bindBean);
                    subscriber.onNext(bindBean);
                    subscriber.onCompleted();
                }
            }
        });
    }

    @Override
    public void release() {

    }


    private void fetchRouterInfo() {
        ServerInfoBean serverInfo = BindManager.getInstance().getSdkAccount().getServerInfo();
        Map<String, String> params = new HashMap<>();
        params.put("flag", "0");
        CustomHttpApi.doGet("http://" + serverInfo.getLocalServerIp() + ":" + com.calsalio.udp.core.Utils.NetSettings.gatewayPort, "/" + AppDelegate.getHttpVersion() + "/gateway/huawei/hdl", params).subscribe(new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {
                try {
                    String result = responseBody.string();
                    // The anonymous TypeToken subclass keeps the generic RouterBean type, so Gson
                    // can fill ApiResult's data field.
                    ApiResult<RouterBean> resultBean = GsonUtil.getInstance().toObject(result, new TypeToken<ApiResult<RouterBean>>() {
                    }.getType());
                    if (resultBean != null) {
                        // A code of 0 marks success. Other codes and a null parse result are
                        // passed over silently.
                        if (resultBean.getCode() == 0) {
                            RouterBean data = resultBean.getData();

                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Request failures are only logged here.
                Logc.error(throwable.toString());
            }
        });
    }


}
