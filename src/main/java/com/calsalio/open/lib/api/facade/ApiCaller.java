/*
 * Wraps a shared network service in static calls that turn each response into one listener
 * callback: onSuccess with code 0 and the response data as a JSON string, or onFailure with a code
 * and a message. Every method asks the service for an rx stream (form post, file upload, fetch by
 * api name, or query with a parameter map) and subscribes with a result handler and an error
 * handler. All of them map the outcome by the same rules. The plain methods call
 * EnvConfig.startRequest before the request and EnvConfig.endRequest after subscribing; the NoEnv
 * methods skip both. A null listener is allowed: the response is still consumed but nothing is
 * reported.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api.config.EnvConfig;
import com.calsalio.open.lib.net.service.CommonApiService;
import com.calsalio.open.lib.callback.ResultListener;

import java.io.File;
import java.util.TreeMap;

import rx.functions.Action1;

/**
 * The seven public methods share one mapping, written out separately in each, so a change to how
 * codes, messages or data are reported has to be repeated in every copy of the two handlers to
 * keep them consistent.
 */
public class ApiCaller {

    /**
     * Sends the parameter map to the given api through the service's post call; because it is a
     * TreeMap, any iteration over it by the service sees keys in ascending order whatever order
     * the caller inserted them.
     */
    public static void post(String api, TreeMap treeMap, final ResultListener listener) {
        // Runs before the service call, so whatever EnvConfig.startRequest changes is already in
        // effect while the request is created and subscribed.
        EnvConfig.startRequest();
        // subscribe takes two Action1 handlers: the first receives each emitted result, the second
        // receives an error; no completion handler is given.
        CommonApiService.getInstance().postData(api, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        // A null result is treated as a failure with code -1 rather than
                        // dereferenced.
                        if (apiResult != null) {
                            // Code 0 is the only success value; any other server code, positive or
                            // negative, goes to onFailure with that code.
                            if (apiResult.getCode() == 0) {
                                // The result is typed Object, so the data may be a map, a list, a
                                // primitive or null depending on the response.
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    // Gson turns the data into a tree and then into a JSON string,
                                    // so callers always get text: null data yields the string
                                    // null, and a list yields a JSON array string.
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    // The success code is the literal 0, matching the check above.
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    // Passes the server's code through and substitutes server
                                    // error only when the message is null; for example code 5 with
                                    // no message reports (5, server error), while an empty message
                                    // is passed on as it is.
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                // -1 marks failures that carry no server code.
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // ApiException carries a code of its own, so it is reported with that code
                        // and its message; any other error, such as a network or parsing
                        // exception, collapses to -1 with server error and its own message is
                        // dropped.
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                // The code comes from the exception, so the caller sees the value
                                // the exception was built with rather than -1.
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
        // Runs as soon as subscribe returns, not inside either handler; if the stream delivers its
        // result later on another thread, this call comes before the listener is told anything.
        EnvConfig.endRequest();
    }

    /**
     * Same flow as post, but uploads file under the part name partName together with the
     * parameters, inside the EnvConfig bracket.
     */
    public static void upload(String api, TreeMap treeMap, String partName, File file, final ResultListener listener) {
        // The service takes its arguments in a different order from this method: api, partName,
        // file and then the map.
        EnvConfig.startRequest();
        CommonApiService.getInstance().uploadFile(api, partName, file, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
        // Same placement as in post: after subscribe returns, independent of when the upload
        // finishes.
        EnvConfig.endRequest();
    }

    /**
     * upload without the EnvConfig bracket; the response mapping matches upload exactly.
     */
    public static void uploadNoEnv(String api, TreeMap treeMap, String partName, File file, final ResultListener listener) {
        CommonApiService.getInstance().uploadFile(api, partName, file, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * post without the EnvConfig bracket; neither startRequest nor endRequest runs, and the
     * response mapping is unchanged.
     */
    public static void postNoEnv(String api, TreeMap treeMap, final ResultListener listener) {
        CommonApiService.getInstance().postData(api, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * Fetches by api name alone, with no parameter map, inside the EnvConfig bracket.
     */
    public static void fetch(String api, final ResultListener listener) {
        EnvConfig.startRequest();
        CommonApiService.getInstance().fetchData(api)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
        // As in post, ends the bracket right after subscribing.
        EnvConfig.endRequest();
    }

    /**
     * fetch without the EnvConfig bracket.
     */
    public static void fetchNoEnv(String api, final ResultListener listener) {
        CommonApiService.getInstance().fetchData(api)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * Sends the parameter map through the service's query call, without the EnvConfig bracket.
     */
    public static void queryNoEnv(String api, TreeMap treeMap, final ResultListener listener) {
        CommonApiService.getInstance().queryData(api, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
    }

    /**
     * query wrapped in EnvConfig.startRequest and endRequest; queryNoEnv makes the same call
     * without those two calls.
     */
    public static void query(String api, TreeMap treeMap, final ResultListener listener) {
        EnvConfig.startRequest();
        CommonApiService.getInstance().queryData(api, treeMap)
                .subscribe(new Action1<ApiResult<Object>>() {
                    @Override
                    public void call(ApiResult<Object> apiResult) {
                        if (apiResult != null) {
                            if (apiResult.getCode() == 0) {
                                Object data = apiResult.getData();
                                if (listener != null) {
                                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                                    listener.onSuccess(0, json);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(apiResult.getCode(), apiResult.getMsg() == null ? "server error" : apiResult.getMsg());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            if (listener != null) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(-1, "server error");
                            }
                        }
                    }
                });
        // Closes the bracket opened at the top of query, right after subscribing.
        EnvConfig.endRequest();
    }
}
