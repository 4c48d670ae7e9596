/*
 * Fetches record data for one device from DeviceDataService in four forms: summary, detail,
 * history and the time range for a given date. Each result goes to a ResultListener. Every method
 * subscribes with a value action and an error action and checks the listener for null before each
 * call, so a null listener is accepted and just discards the outcome. Success data is passed on
 * through its toString rather than Gson, with a null payload when the reply has no data. Summary,
 * detail and history report a non-zero code, a null result and non-API errors through onSuccess
 * with code -1 and "server error", so callers must check the code given to onSuccess.
 * getRecordRange sends a non-zero code to onFailure instead.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.net.service.DeviceDataService;
import com.calsalio.open.lib.callback.ResultListener;

import rx.functions.Action1;

public class DeviceRecordApi {

    /*
       记录概要
       @param listener     结果回调函数
       @param deviceId     设备id
    */
    public static void getRecordSummary(final ResultListener listener, String deviceId) {
        // Only deviceId is sent. Everything the listener receives comes from one of the two
        // actions below.
        DeviceDataService.getInstance().fetchRecordSummary(deviceId).subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result){
                        // Trace of the three cases: code 0 with data gives onSuccess(0,
                        // data.toString()), and code 0 without data gives onSuccess(0, null). Code
                        // 5 gives onSuccess(-1, "server error"), dropping the server's code and
                        // msg.
                        if (result != null) {
                            if (result.getCode() == 0) {
                                Object data = result.getData();
                                if (listener != null) {
                                    // Fixed at 0, the same value just checked on the result.
                                    int code=0;
                                    String json=null;
                                    if(data!=null){
                                        // toString is used rather than Gson, so the text format is
                                        // whatever the runtime type of data prints.
                                        json=data.toString();
                                    }
                                    listener.onSuccess(code,json);
                                }
                            } else {
                                if (listener != null) {
                                    // A non-zero code reuses onSuccess with -1, so the listener
                                    // must tell failure from success by that code.
                                    listener.onSuccess(-1, "server error");
                                }
                            }
                        } else {
                            if (listener != null) {
                                // A null result is reported the same way as a non-zero code.
                                listener.onSuccess(-1, "server error");
                            }
                        }


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // Only an ApiException reaches onFailure, with its code and message. Any
                        // other throwable is folded into the same onSuccess(-1, "server error") as
                        // a bad reply.
                        if(throwable instanceof ApiException){
                            if (listener != null) {
                                listener.onFailure(((ApiException)throwable).getCode(),throwable.getMessage());
                            }
                        }else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }
                    }
                });
    }


    /**
     * 记录详情
     *
     * @param listener           回调接口，包括成功的数据与失败的信息
     * @param deviceId           设备ID
     */
    public static void getRecordDetail(final ResultListener listener, String deviceId) {
        // Same flow as getRecordSummary against the service's detail request. A reply with no data
        // gives onSuccess(0, null).
        DeviceDataService.getInstance().fetchRecordDetail(deviceId).subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result){
                        if (result != null) {
                            // Code 0 is the only case that forwards data. Every other reply
                            // becomes onSuccess(-1, "server error").
                            if (result.getCode() == 0) {
                                Object data = result.getData();
                                if (listener != null) {
                                    int code=0;
                                    String json=null;
                                    if(data!=null){
                                        json=data.toString();
                                    }
                                    listener.onSuccess(code,json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onSuccess(-1, "server error");
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // ApiException keeps its code in onFailure. Other throwables look like a
                        // server error delivered through onSuccess.
                        if(throwable instanceof ApiException){
                            if (listener != null) {
                                listener.onFailure(((ApiException)throwable).getCode(),throwable.getMessage());
                            }
                        }else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * 记录历史
     *
     * @param listener           回调接口，包括成功的数据与失败的信息
     * @param deviceId           设备ID
     */
    public static void getRecordHistory(final ResultListener listener, String deviceId) {
        // Same flow as getRecordSummary and getRecordDetail against the history request, with
        // identical handling of codes, nulls and errors.
        DeviceDataService.getInstance().fetchRecordHistory(deviceId).subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result){
                        if (result != null) {
                            if (result.getCode() == 0) {
                                Object data = result.getData();
                                if (listener != null) {
                                    int code=0;
                                    String json=null;
                                    if(data!=null){
                                        // The payload is the data's toString, or null when no data
                                        // came back.
                                        json=data.toString();
                                    }
                                    listener.onSuccess(code,json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onSuccess(-1, "server error");
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // The same split applies: ApiException goes to onFailure with its code,
                        // and everything else goes to onSuccess(-1, "server error").
                        if(throwable instanceof ApiException){
                            if (listener != null) {
                                listener.onFailure(((ApiException)throwable).getCode(),throwable.getMessage());
                            }
                        }else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * 获取时间区间
     *
     * @param listener           回调接口，包括成功的数据与失败的信息
     * @param deviceId           设备ID
     * @param date               日期
     */
    public static void getRecordRange(final ResultListener listener, String deviceId, String date) {
        // date is passed to the service unchanged together with deviceId; no parsing or check
        // happens here.
        DeviceDataService.getInstance().fetchRecordRange(deviceId, date).subscribe(
                new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<Object> result) {
                        if (result != null) {
                            if (result.getCode() == 0) {
                                Object data = result.getData();
                                if (listener != null) {
                                    int code = 0;
                                    String json = null;
                                    if (data != null) {
                                        json = data.toString();
                                    }
                                    // Code 0 gives onSuccess(0, text), where text is null when the
                                    // reply had no data.
                                    listener.onSuccess(code, json);
                                }
                            } else {
                                // Unlike the other three methods, a non-zero code goes to
                                // onFailure with the server's own code and msg. A reply with code
                                // 7 gives onFailure(7, msg).
                                int code = result.getCode();
                                String msg = result.getMsg();
                                if (listener != null) {
                                    listener.onFailure(code,msg);
                                }
                            }
                        } else {
                            if (listener != null) {
                                // A null result still follows the onSuccess(-1, "server error")
                                // convention used across this class.
                                listener.onSuccess(-1, "server error");
                            }
                        }


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // An ApiException keeps its code in onFailure, and any other throwable is
                        // reported as onSuccess(-1, "server error").
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(-1, "server error");
                            }
                        }
                    }
                });
    }

}
