/*
 * Generic request helpers that send parameters from a TreeMap to any endpoint path and return
 * Observables from the UploadApi Retrofit interface. Each method copies the map into a
 * HetParamsMerge, converting keys and values with toString, then sets HTTPS, access token and
 * timestamp. It then builds either multipart parts or a parameter map. Signing is on for every
 * request except the file upload. getInstance keeps one instance but re-runs initApi on each call.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.api.UploadApi;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import rx.Observable;

public class CommonApiService {
    private static CommonApiService instance = null;
    private UploadApi api;

    private void initApi() {
        RetrofitManager retrofitManager = RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName()));
        api = retrofitManager.create(UploadApi.class);
    }

    public static CommonApiService getInstance() {
        if (instance == null) {
            synchronized (CommonApiService.class) {
                if (instance == null) {
                    instance = new CommonApiService();
                }
            }
        }
        instance.initApi();
        return instance;
    }

    /**
     *上传文件
     */
    public Observable<ApiResult<Object>> uploadFile(String path, String fileKey, File file, TreeMap paramsmMap){
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        // The file part is added first, before any text parts, with null as the third argument.
        hetParamsMerge.addFile(fileKey,file,null);
        // Entries come out in TreeMap key order, so parts are added sorted by key; a null value
        // throws NullPointerException at toString.
        Set<Map.Entry<String,Object>> set = paramsmMap.entrySet();
        for(Map.Entry<String,Object> entry:set){
            hetParamsMerge.addPart(entry.getKey().toString(),entry.getValue().toString());
        }

        // Uploads use sign(false) but accessToken(true), and buildParts produces multipart parts
        // instead of the plain map that getParams returns in the other methods.
        return api.uploadParts(path,hetParamsMerge.setPath(path).isHttps(true).sign(false).accessToken(true).timeStamp(true).buildParts())
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    /**
     * 向服务器提交请求
     */
    public Observable<ApiResult<Object>> postData(String path,TreeMap paramsmMap){
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        Set<Map.Entry<String,Object>> set = paramsmMap.entrySet();
        for(Map.Entry<String,Object> entry:set){
            hetParamsMerge.add(entry.getKey().toString(),entry.getValue().toString());
        }
        // Parameter handling matches queryData, but the request goes through api.postForm instead
        // of api.fetch.
        return api.postForm(path,hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }

    /**
     * 向服务器请求数据(无额外参数)
     */
    public Observable<ApiResult<Object>> fetchData(String path){
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        // No caller parameters are added, so the request is shaped only by the settings chained
        // here.
        return api.fetch(path,hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
    /**
     * 向服务器请求数据
     */
    public Observable<ApiResult<Object>> queryData(String path,TreeMap paramsmMap){
        HetParamsMerge hetParamsMerge= new HetParamsMerge();
        Set<Map.Entry<String,Object>> set = paramsmMap.entrySet();
        for(Map.Entry<String,Object> entry:set){
            hetParamsMerge.add(entry.getKey().toString(),entry.getValue().toString());
        }
        return api.fetch(path,hetParamsMerge.setPath(path).isHttps(true).sign(true).accessToken(true).timeStamp(true).getParams())
                .compose(RxSchedulers.<ApiResult<Object>>io_main());
    }
}
