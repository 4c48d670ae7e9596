/*
 * Lazily created singleton that passes network calls straight to ApiCaller, with the outcome
 * delivered to the callback. Post, upload and fetch each come in a plain form and a NoEnv form. Go
 * by the call each method makes: downloadData posts exactly like uploadData, downloadFile uploads
 * through uploadNoEnv, removeData fetches through fetchNoEnv, and putData queries through
 * queryNoEnv.
 */
package com.calsalio.open.lib.api2;

import android.support.annotation.NonNull;

import com.calsalio.open.lib.api.facade.ApiCaller;
import com.calsalio.open.lib.callback.ResultListener;

import java.io.File;
import java.util.TreeMap;

public class FileApi {

    private static FileApi instance = null;


    private FileApi(){
    }


    /**
     * 创建单例
     */

    public static FileApi getInstance(){

        if (instance == null){
            synchronized (FileApi.class){
                instance = new FileApi();
            }
        }

        return instance;
    }


    public void uploadData(@NonNull String apiCode, TreeMap paramsMap, ResultListener callback){
        ApiCaller.post(apiCode, paramsMap, callback);
    }
    /**
     * paramsMap is a raw TreeMap, so its key and value types are not checked here.
     */
    public void uploadFile(@NonNull String apiCode, TreeMap paramsMap, String filePartName, File file, ResultListener callback){
        ApiCaller.upload(apiCode, paramsMap, filePartName, file, callback);
    }


    public void downloadData(@NonNull String apiPath, TreeMap paramsMap, ResultListener callback){
        ApiCaller.post(apiPath, paramsMap, callback);
    }

    public void downloadFile(@NonNull String apiPath, TreeMap paramsMap, String filePartName, File file, ResultListener callback){
        ApiCaller.uploadNoEnv(apiPath, paramsMap, filePartName, file, callback);
    }


    public void fetchData(@NonNull String apiNameOrUrlPath, ResultListener callback){
        ApiCaller.fetch(apiNameOrUrlPath, callback);
    }

    public void removeData(@NonNull String apiPath, ResultListener callback){
        ApiCaller.fetchNoEnv(apiPath, callback);
    }

    public void postData(@NonNull String apiCodeOrUrlPath, TreeMap paramsMap, ResultListener callback){
        // Takes the same arguments as downloadData but reaches postNoEnv instead of post.
        ApiCaller.postNoEnv(apiCodeOrUrlPath, paramsMap, callback);
    }
    public void putData(@NonNull String apiCodeOrUrlPath, TreeMap paramsMap, ResultListener callback){
        ApiCaller.queryNoEnv(apiCodeOrUrlPath, paramsMap, callback);
    }

}
