/*
 * Maps the message service's calls onto listener callbacks. A result with code 0 goes to onSuccess
 * with code 0 and either the data as a JSON string (list and device detail) or null (delete, read,
 * mark read). Other codes go to onFailure with the server's code and message, and thrown errors go
 * to onFailure with -1 and the exception message. Only the list calls log server-code failures;
 * every method logs thrown errors.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.net.service.MessageService;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.message.DeviceDetailBean;
import com.calsalio.open.lib.model.message.MessageListByPageBean;

import rx.functions.Action1;

public class MessageRequests {
    /**
     * Loads one page of messages for userId; page number and size are passed on as the strings
     * given, with no range check here.
     */
    public static void refreshList(final ResultListener listener, String userId, String pageNumber, String pageSize) {
        MessageService.getInstance().getMessageList(userId, pageNumber, pageSize)
                .subscribe(new Action1<ApiResult<MessageListByPageBean>>() {
                    @Override
                    public void call(ApiResult<MessageListByPageBean> result) {
                        // The server's code and message are logged and then passed on unchanged,
                        // so a null message reaches the listener as null.
                        if (result.getCode() != 0) {
                            Logc.warn("refreshList e =" + result.getMsg());
                            listener.onFailure(result.getCode(), result.getMsg());

                        } else {
                            MessageListByPageBean data = result.getData();
                            // The whole page bean, not just its items, is serialized, so callers
                            // parse whatever fields the bean holds; a null bean becomes the string
                            // null.
                            String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                            listener.onSuccess(result.getCode(), json);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logc.warn("refreshList e =" + e.getMessage());
                        listener.onFailure(-1, e.getMessage());
                    }
                });
    }

    /**
     * Makes the same service call as refreshList with the same arguments and mapping; only the log
     * text differs, so the two behave the same apart from logs.
     */
    public static void loadList(final ResultListener listener, String userId, String pageNumber, String pageSize) {
        MessageService.getInstance().getMessageList(userId, pageNumber, pageSize)
                .subscribe(new Action1<ApiResult<MessageListByPageBean>>() {
                    @Override
                    public void call(ApiResult<MessageListByPageBean> result) {
                        if (result.getCode() != 0) {
                            Logc.warn("loadList e =" + result.getMsg());
                            listener.onFailure(result.getCode(), result.getMsg());

                        } else {
                            MessageListByPageBean data = result.getData();
                            String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                            listener.onSuccess(result.getCode(), json);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logc.warn("loadList e =" + e.getMessage());
                        listener.onFailure(-1, e.getMessage());
                    }
                });
    }

    /**
     * Deletes the message with the given id; success carries no payload, so onSuccess gets null as
     * its data.
     */
    public static void deleteMessage(final ResultListener listener, String id) {
        MessageService.getInstance().deleteMessage(id).subscribe(new Action1<ApiResult>() {
            @Override
            public void call(ApiResult result) {
                // A non-zero code is reported without logging, unlike the list calls.
                if (result.getCode() != 0) {
                    listener.onFailure(result.getCode(), result.getMsg());

                } else {
                    listener.onSuccess(result.getCode(), null);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logc.warn("deleteMessage e =" + e.getMessage());
                listener.onFailure(-1, e.getMessage());
            }
        });

    }

    /**
     * Same shape as deleteMessage, calling the service's readMessage for the id.
     */
    public static void readMessage(final ResultListener listener, String id) {
        MessageService.getInstance().readMessage(id).subscribe(new Action1<ApiResult>() {
            @Override
            public void call(ApiResult result) {
                if (result.getCode() != 0) {
                    listener.onFailure(result.getCode(), result.getMsg());

                } else {
                    listener.onSuccess(result.getCode(), null);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logc.warn("readMessage e =" + e.getMessage());
                listener.onFailure(-1, e.getMessage());
            }
        });

    }

    /**
     * Looks up one device's detail by id and returns the bean as JSON; the server code and message
     * pass through on failure.
     */
    public static void getByDeviceId(final ResultListener listener, String deviceId) {
        MessageService.getInstance().getDeviceDetail(deviceId).subscribe(new Action1<ApiResult<DeviceDetailBean>>() {
            @Override
            public void call(ApiResult<DeviceDetailBean> result) {
                if (result.getCode() != 0) {
                    listener.onFailure(result.getCode(), result.getMsg());

                } else {
                    DeviceDetailBean data = result.getData();
                    // A null bean serializes to the string null, so onSuccess may receive that
                    // text instead of an object.
                    String json = GsonUtil.getInstance().getGson().toJsonTree(data).toString();
                    listener.onSuccess(result.getCode(), json);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logc.warn("getBydeviceId e =" + e.getMessage());
                listener.onFailure(-1, e.getMessage());
            }
        });

    }

    /**
     * Calls the service's markRead rather than readMessage, with the same null-payload mapping as
     * readMessage.
     */
    public static void markRead(final ResultListener listener, String id) {
        MessageService.getInstance().markRead(id).subscribe(new Action1<ApiResult>() {
            @Override
            public void call(ApiResult result) {
                if (result.getCode() != 0) {
                    listener.onFailure(result.getCode(), result.getMsg());

                } else {
                    listener.onSuccess(result.getCode(), null);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Logc.warn("readMessage e =" + e.getMessage());
                listener.onFailure(-1, e.getMessage());
            }
        });

    }

}
