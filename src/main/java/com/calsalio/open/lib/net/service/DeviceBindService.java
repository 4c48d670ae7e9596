/*
 * Sends a device-bind request through the DeviceBindApi Retrofit interface. bindDevice picks the
 * endpoint path from the global host and adds whichever device identifiers it was given, plus
 * product, time zone and version fields. It sends them signed over HTTPS with access token and
 * timestamp, and composes the io_main schedulers onto the result. getInstance returns one shared
 * instance and rebuilds its api on every call.
 */
package com.calsalio.open.lib.net.service;

import android.text.TextUtils;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.bind.logic.utils.DebugUtils;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.open.lib.api.DeviceBindApi;

import rx.Observable;

public class DeviceBindService {
     private static DeviceBindService instance = null;
     private DeviceBindApi api;

    private void initApi() {
        RetrofitManager retrofitManager = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName()));
        api = retrofitManager.create(DeviceBindApi.class);
    }

     public static DeviceBindService getInstance() {
         if (instance == null) {
             synchronized (DeviceBindService.class) {
                 if (instance == null) {
                     instance = new DeviceBindService();
                 }
             }
         }
         instance.initApi();
         return instance;
     }

     /**绑定设备*/
     public Observable<ApiResult<Object>> bindDevice(String mac,String imei,int productId){
         String path = "/v1/device/bind";
         String host = AppGlobalHost.getHost();

         // Hosts containing "dp" or "50" use /v1/app/open/device/bind instead of /v1/device/bind.
         if(host.contains("dp") || host.contains("50")){
             path = "/v1/app/open/device/bind";
         }
         HetParamsMerge hetParamsMerge= new HetParamsMerge();
         // mac and imei are each skipped when TextUtils.isEmpty reports null or empty, while
         // productId is always sent.
         if (!TextUtils.isEmpty(mac))
             hetParamsMerge.add("mac",mac);
         if (!TextUtils.isEmpty(imei))
             hetParamsMerge.add("imei",imei);
         // timeZone is DebugUtils.timezoneOffsetSeconds converted to a string, and version is
         // always the fixed value 1.1.
         hetParamsMerge.add("productId",String.valueOf(productId))
                 .add("timeZone", String.valueOf(DebugUtils.timezoneOffsetSeconds()))
                 .add("version", "1.1")
                 .setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true);
         return api.bindDevice(path, hetParamsMerge.getParams()).compose(RxSchedulers.<ApiResult<Object>>io_main());
     }

}
