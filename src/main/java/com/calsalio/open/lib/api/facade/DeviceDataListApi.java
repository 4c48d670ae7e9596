package com.calsalio.open.lib.api.facade;

import android.text.TextUtils;

import java.util.TreeMap;

import com.calsalio.open.lib.callback.ResultListener;

/**
 * Builds the query maps for three paged device data lists. The three methods differ only in the
 * request path.
 */
public class DeviceDataListApi {


      /*
      * 功能描述:获取设备运行记录接口
          @param listener     结果回调函数
          @param deviceId     设备id
          @param startDate  记录搜索的起始时间
          @param endDate 截止时间，为空时不传
          @param pageRows 每页条数
          @param pageIndex 页码
       */


    public static void getRunDataList(final ResultListener listener, String deviceId, String startDate, String endDate,
                                      int pageRows, int pageIndex) {
        // A TreeMap iterates its keys alphabetically, so the parameter order is fixed whatever the
        // put order: deviceId, endDate, pageIndex, pageRows, startDate.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("deviceId", deviceId);
        map.put("startDate", startDate);
        // endDate is left out entirely when it is null or empty. startDate is always put, even
        // when null.
        if (!TextUtils.isEmpty(endDate)) {
            map.put("endDate", endDate);
        }
        // The ints are sent as decimal strings; for example, 20 becomes "20".
        map.put("pageRows", pageRows + "");
        map.put("pageIndex", pageIndex + "");
        ApiCaller.query("/v1/device/data/getRunDataList", map, listener);
    }

    /*
    * 功能描述:获取设备配置过程接口
        @param listener     结果回调函数
        @param deviceId     设备id
        @param startDate  记录搜索的起始时间
        @param endDate 截止时间，为空时不传
        @param pageRows 每页条数
        @param pageIndex 页码
     */


    public static void getConfigDataList(final ResultListener listener, String deviceId, String startDate, String endDate,
                                         int pageRows, int pageIndex) {
        // Takes the same parameters as getRunDataList and sends them to the config path.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("deviceId", deviceId);
        map.put("startDate", startDate);
        if (!TextUtils.isEmpty(endDate)) {
            map.put("endDate", endDate);
        }
        map.put("pageRows", pageRows + "");
        map.put("pageIndex", pageIndex + "");
        ApiCaller.query("/v1/device/data/getConfigDataList", map, listener);
    }

    /*
  * 功能描述:获取设备异常接口
      @param listener     结果回调函数
      @param deviceId     设备id
      @param startDate  记录搜索的起始时间
      @param endDate 截止时间，为空时不传
      @param pageRows 每页条数
      @param pageIndex 页码
   */


    public static void getErrorDataList(final ResultListener listener, String deviceId, String startDate, String endDate,
                                        int pageRows, int pageIndex) {
        // Takes the same parameters again and sends them to the error path.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("deviceId", deviceId);
        map.put("startDate", startDate);
        if (!TextUtils.isEmpty(endDate)) {
            map.put("endDate", endDate);
        }
        map.put("pageRows", pageRows + "");
        map.put("pageIndex", pageIndex + "");
        ApiCaller.query("/v1/device/data/getErrorDataList", map, listener);
    }

}
