/*
 * Declares a mutable collector for one request's parameters, response data, status, level and
 * callback, with a replaceable ResultHandler. The order of calls is left to implementations.
 */
package com.calsalio.open.lib.listener;

import com.calsalio.open.lib.callback.DataListener;

import java.util.Map;
import java.util.TreeMap;

/**
 * Description  结果处理
 */
public interface ResultSink {


    public void clear();

    public void setHandler(ResultHandler handler);

    public void setStatus(int status);

    public void setCallback(DataListener callback);

    public void setData(Object data);

    public void setText(String saveToCache);

    public void setParams(Map<String, String> params);

    /**
     * A TreeMap keeps the parameters in key order.
     */
    public void setSortedParams(TreeMap<String, String> sortedParams);

    public Object getData();


    public void setLevel(int level);

    public void finish();

    public void setResult(int result);
}
