/*
 * Polls the local gateway server once a second for router details and reports them as a device
 * product to a listener. setCallback and setDeviceProduct must be called before startConfig,
 * because the worker thread fills the stored product in place and reports through the stored
 * listener. startConfig starts the loop, and stopConfig ends it through the running flag and an
 * interrupt. bind tags a product as a gateway module before handing it to a checker.
 */
package com.calsalio.bind.logic.api.bind.modules.gateway;

import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.data.api.utils.CustomHttpApi;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.bean.RouterBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.functions.Action1;

/**
 * 针对虚拟网关 每秒轮询一次路由信息
 *
 */

public class VirtualGatewayModule implements BindModule<DeviceProductBean> {

    private Thread thread;                          //轮询线程
    private ServerInfoBean serverInfo;
    private DeviceProductBean deviceProduct;
    /**
     * Reset to true by each startConfig, so the module can be started again after stopConfig.
     */
    private boolean running = true;
    private ConfigListener<DeviceProductBean> callback;

    public void setCallback(ConfigListener<DeviceProductBean> callback) {
        this.callback = callback;
    }

    public void setDeviceProduct(DeviceProductBean deviceProduct) {
        this.deviceProduct = deviceProduct;
    }

    @Override
    public void startConfig() throws Exception {
        running = true;
        serverInfo = BindManager.getInstance().getSdkAccount().getServerInfo();
        // Without a local server IP no URL can be built, so the error goes to the listener and no
        // thread is started.
        if (serverInfo == null || serverInfo.getLocalServerIp() == null) {
            callback.onError(new Exception("server null"));
        } else {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop keeps polling after a successful result, so the listener may
                        // get onResult about once per second until stopConfig runs.
                        while (running) {
                            fetchRouterInfo();
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.setName("VirtualGateWayModuleImpl");
            thread.start();
        }
    }

    @Override
    public void stopConfig() {
        // Clearing the flag stops the loop at its next check, and the interrupt cuts the
        // one-second sleep short instead of waiting it out.
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public int getModuleId() {
        return ModuleIdConstants.moduleId;
    }

    @Override
    public void bind(DeviceProductBean t, ConfigChecker callBack) {
        // The product must be non-null. It is marked as a gateway module before the checker sees
        // it.
        t.setModuleType(ModuleType.GATEWAY);
        callBack.accept(t);
    }


    private void fetchRouterInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("flag", "0");
        CustomHttpApi.doGet("http://" + serverInfo.getLocalServerIp() + ":" + com.calsalio.udp.core.Utils.NetSettings.gatewayPort, "/" + AppDelegate.getHttpVersion() + "/gateway/huawei/hdl", params).subscribe(new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {
                try {
                    String result = responseBody.string();

                    ApiResult<RouterBean> resultBean = GsonUtil.getInstance().toObject(result, new TypeToken<ApiResult<RouterBean>>() {
                    }.getType());
                    if (resultBean != null) {
                        // Success needs both code 0 and non-null data. The router's type, subtype,
                        // product id and MAC overwrite the same deviceProduct object, which is
                        // then reported as a one-element array.
                        if (resultBean.getCode() == 0 && resultBean.getData() != null) {
                            RouterBean data = resultBean.getData();
                            deviceProduct.setDeviceTypeId(data.getDeviceTypeId());
                            deviceProduct.setDeviceSubtypeId(data.getDeviceSubtypeId());
                            deviceProduct.setProductId(data.getProductId());
                            deviceProduct.setDeviceMacAddr(data.getDeviceMacAddr());
                            callback.onResult(new DeviceProductBean[]{deviceProduct});
                        }else{
                            // Any other code reports the server's message as the error.
                            callback.onError(new Exception(resultBean.getMsg()));
                        }
                    }else{
                        callback.onError(new Exception("result return null"));
                    }
                } catch (IOException e) {
                    // A failure reading the body is only printed, so the listener gets neither a
                    // result nor an error for that poll.
                    e.printStackTrace();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Request failures are logged and also forwarded to the listener.
                Logc.error(throwable.toString());
                callback.onError(throwable);
            }
        });
    }

}
