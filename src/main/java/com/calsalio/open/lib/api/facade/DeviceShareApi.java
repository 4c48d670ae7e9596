/*
 * Exposes device sharing operations over DeviceShareService observables as ResultListener
 * callbacks. These cover sharing with an account, authorizing users, cancelling and removing
 * access, changing permission, share details, authorized users and devices, share codes and URLs,
 * and getFacaShare. Every method subscribes with the same two actions. A reply with code 0 goes to
 * onSuccess with that code, any other code goes to onFailure with the server's code and msg, and
 * every throwable, an ApiException included, goes to onFailure with -1 and its message. Replies
 * carrying a String are passed through as-is, while model and list replies are serialized with the
 * shared Gson's toJsonTree first. The methods share no state and have no required call order.
 */
package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.net.service.DeviceShareService;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.share.AuthDeviceModel;
import com.calsalio.open.lib.model.share.DeviceAuthUserAll;
import com.calsalio.open.lib.model.share.DeviceAuthUserModel;
import com.calsalio.open.lib.model.share.FacaShareModel;
import com.calsalio.open.lib.model.share.ShareCodeModel;
import com.calsalio.open.lib.model.share.ShareDeviceUrlModel;

import java.util.List;

import rx.functions.Action1;

public class DeviceShareApi {
    //分享设备

    /**
     * 功能描述:  智能设备分享。
     *
     * @param listener    结果回调函数
     * @param deviceId       设备id
     * @param account        分享账号（可以是手机号、邮箱）
     * @param Permission 分享权限
     */
    public static void shareDevice(final ResultListener listener, String deviceId, String account,
                                   String Permission) {
        // deviceId, account and Permission go to the service unchanged; nothing is validated here.
        DeviceShareService.getInstance().shareDevice(deviceId, account, Permission).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        // The code test comes first. Code 0 forwards code 0 and the String data
                        // untouched, while code 3, for example, becomes onFailure(3, msg) with the
                        // server's text.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            listener.onSuccess(result.getCode(), result.getData());
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // There is no ApiException branch in this class. A server error raised as
                        // an exception loses its code and arrives as -1 with its message.
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:用户授权接口
     *
     * @param listener 结果回调函数
     * @param shareId 分享id
     * @param userId 用户id
     */
    public static void authorizeUser(final ResultListener listener, String shareId, String userId) {
        // Takes a shareId and a userId rather than a device id. The String data of a code 0 reply
        // is handed on without parsing.
        DeviceShareService.getInstance().authorizeUser(shareId, userId).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        // A non-zero code is always a failure here, and the msg from the reply
                        // becomes the failure text.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            listener.onSuccess(result.getCode(), result.getData());
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:取消智能设备分享
     *
     * @param listener    结果回调函数
     * @param deviceId       设备id
     * @param shareAccount   分享账号（可以是手机号、邮箱）
     */
    public static void cancelShare(final ResultListener listener, String deviceId, String shareAccount) {
        // Identifies the share by device id and account, whereas changeSharePermission identifies
        // it by shareId.
        DeviceShareService.getInstance().cancelShare(deviceId, shareAccount).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        // Same mapping as shareDevice: code 0 gives onSuccess with the String
                        // data, and other codes give onFailure with the server's code and msg.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            listener.onSuccess(result.getCode(), result.getData());
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:修改设备分享权限
     *
     * @param listener   结果回调函数
     * @param shareId       分享id
     * @param Permission 分享权限
     */
    public static void changeSharePermission(final ResultListener listener, String shareId, String Permission) {
        // Permission is a String passed through unchanged, so any value rules are left to the
        // service.
        DeviceShareService.getInstance().changeSharePermission(shareId, Permission).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        // The reply's String data on code 0 is forwarded as-is, with no Gson step.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            listener.onSuccess(result.getCode(), result.getData());
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:获取设备分享详情
     *
     * @param listener 结果回调函数，失败时返回错误码与错误描述
     * @param shareId 智能设备分享码
     */
    public static void getShareDetail(final ResultListener listener, String shareId) {
        // The service already returns the detail as a String, so no serialization happens before
        // onSuccess.
        DeviceShareService.getInstance().fetchShareDetail(shareId).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        // A failure here carries the server's code and msg, matching the parameter
                        // description in the doc comment.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                             listener.onSuccess(result.getCode(), result.getData());
                        }

                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:获取已授权智能设备相关信息
     *
     * @param listener 结果回调函数
     * @param deviceId    设备id
     */
    public static void getAuthorizedUsers(final ResultListener listener, String deviceId) {
        // This reply carries a typed list, so it is turned into JSON text before it reaches the
        // listener.
        DeviceShareService.getInstance().fetchAuthorizedUsers(deviceId).subscribe(
                new Action1<ApiResult<List<DeviceAuthUserModel>>>() {
                    @Override
                    public void call(ApiResult<List<DeviceAuthUserModel>> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<List<DeviceAuthUserModel>> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());

                        } else {
                            List<DeviceAuthUserModel> list = result.getData();
                            // toJsonTree builds a JsonElement, and its toString writes compact
                            // JSON. An empty list gives "[]", and a null list becomes JsonNull,
                            // printed as "null".
                            String json = GsonUtil.getInstance().getGson().toJsonTree(list).toString();
                            listener.onSuccess(result.getCode(), json);

                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:移除设备授权用户
     *
     * @param listener    回调接口返回移除状态
     * @param deviceId       设备id
     * @param userId    授权用户
     */
    public static void removeAuthorizedUser(final ResultListener listener, String deviceId, String userId) {
        // Removes access by device id and user id. The reply's String data is forwarded unchanged
        // on code 0.
        DeviceShareService.getInstance().removeAuthorizedUser(deviceId, userId).subscribe(
                new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<String> result){
                        if (result.getCode() != 0) {
                            // Non-zero codes report the server's code and msg, so the caller can
                            // tell a refused removal from a thrown error, which uses -1.
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            listener.onSuccess(result.getCode(), result.getData());
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:  获取分享设备信息
     *
     * @param listener    回调接口返回智能设备列表
     */
    public static void getAuthDevices(final ResultListener listener) {
        // Takes no arguments. The single AuthDeviceModel in the reply is serialized as one JSON
        // object.
        DeviceShareService.getInstance().fetchAuthDevices().subscribe(
                new Action1<ApiResult<AuthDeviceModel>>() {
                    @Override
                    public void call(ApiResult<AuthDeviceModel> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<AuthDeviceModel> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            AuthDeviceModel authpDeviceModel = result.getData();
                            // A null data field becomes the text "null" rather than a null string,
                            // because toJsonTree yields JsonNull.
                            String json = GsonUtil.getInstance().getGson().toJsonTree(authpDeviceModel).toString();
                            listener.onSuccess(result.getCode(), json);
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:获取授权用户列表
     *
     * @param listener 回调接口返回授权用户列表
     */

    public static void getAllAuthUsers(final ResultListener listener) {
        // Like getAuthDevices, the whole DeviceAuthUserAll object is serialized, not just one list
        // inside it.
        DeviceShareService.getInstance().fetchAllAuthUsers().subscribe(
                new Action1<ApiResult<DeviceAuthUserAll>>() {
                    @Override
                    public void call(ApiResult<DeviceAuthUserAll> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<DeviceAuthUserAll> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            DeviceAuthUserAll deviceAuthUserAll = result.getData();
                            // The JSON keys follow the fields of DeviceAuthUserAll as the shared
                            // Gson instance names them.
                            String json = GsonUtil.getInstance().getGson().toJsonTree(deviceAuthUserAll).toString();
                            listener.onSuccess(result.getCode(), json);

                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:获取智能设备分享码
     *
     * @param listener 回调接口包括成功的数据与失败的信息
     * @param deviceId    需要分享的设备id
     * @param qrcodeUrl   自定义二维码后续URL地址
     */

    public static void getShareCode(final ResultListener listener, String deviceId, String qrcodeUrl) {
        // deviceId and qrcodeUrl are sent together. The ShareCodeModel in the reply is serialized
        // to JSON on code 0.
        DeviceShareService.getInstance().fetchShareCode(deviceId, qrcodeUrl)
                .subscribe(new Action1<ApiResult<ShareCodeModel>>() {
                    @Override
                    public void call(ApiResult<ShareCodeModel> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<ShareCodeModel> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            ShareCodeModel codeModel = result.getData();
                            // The whole ShareCodeModel becomes one JSON object; a null model gives
                            // the text "null".
                            String json = GsonUtil.getInstance().getGson().toJsonTree(codeModel).toString();
                            listener.onSuccess(result.getCode(), json);

                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:更新智能设备分享码
     *
     * @param listener 回调接口包括成功的数据与失败的信息
     * @param deviceId    需要分享的设备id
     * @param qrcodeUrl   自定义二维码后续URL地址
     * @param shareId        需要更新的设备shareId
     */
    public static void refreshShareCode(final ResultListener listener, String deviceId, String qrcodeUrl, String shareId) {
        // Takes the same deviceId and qrcodeUrl as getShareCode, plus the shareId to update. The
        // reply is handled exactly as in getShareCode.
        DeviceShareService.getInstance().refreshShareCode(deviceId, qrcodeUrl,shareId)
                .subscribe(new Action1<ApiResult<ShareCodeModel>>() {
                    @Override
                    public void call(ApiResult<ShareCodeModel> result) {
                        handleResult(result);
                    }
                    public void handleResult(ApiResult<ShareCodeModel> result){
                        // Code 0 yields onSuccess(0, json of the new ShareCodeModel), and any
                        // other code yields onFailure with the server's code and msg.
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            ShareCodeModel codeModel = result.getData();
                            String json = GsonUtil.getInstance().getGson().toJsonTree(codeModel).toString();
                            listener.onSuccess(result.getCode(), json);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }


    /**
     * 功能描述:  获取分享设备URL
     *
     * @param listener 回调接口包括成功的数据与失败的信息
     * @param shareId    设备分享码
     */
    public static void getShareDeviceUrl(final ResultListener listener, String shareId) {
        // Looks up by shareId alone and serializes the ShareDeviceUrlModel from the reply.
        DeviceShareService.getInstance().fetchShareDeviceUrl(shareId).subscribe(
                new Action1<ApiResult<ShareDeviceUrlModel>>() {
                    @Override
                    public void call(ApiResult<ShareDeviceUrlModel> result) {
                        handleResult(result);
                    }

                    public void handleResult(ApiResult<ShareDeviceUrlModel> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            ShareDeviceUrlModel deviceUrlModel = result.getData();
                            // The model is serialized whole, so the listener gets a JSON object
                            // rather than a bare URL string.
                            String json = GsonUtil.getInstance().getGson().toJsonTree(deviceUrlModel).toString();
                            listener.onSuccess(result.getCode(), json);

                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

    /**
     * 功能描述:购买链接功能,分享第三方购买链接
     *
     * @param listener 回调接口包括成功的数据与失败的信息
     * @param deviceId    需要分享的设备id
     * @param price   商品价格
     */
    public static void getFacaShare(final ResultListener listener, String deviceId, String price) {
        // price is passed as a String with no parsing or range check here. The FacaShareModel from
        // the reply is serialized with Gson on code 0.
        DeviceShareService.getInstance().fetchFacaShare(deviceId, price).subscribe(
                new Action1<ApiResult<FacaShareModel>>() {
                    @Override
                    public void call(ApiResult<FacaShareModel> result) {
                        handleResult(result);
                    }
                    public void handleResult(ApiResult<FacaShareModel> result){
                        if (result.getCode() != 0) {
                            listener.onFailure(result.getCode(), result.getMsg());
                        } else {
                            FacaShareModel facaShareModel = result.getData();
                            // Same serialization as the other model replies: toJsonTree followed
                            // by toString, with "null" for a missing model.
                            String json = GsonUtil.getInstance().getGson().toJsonTree(facaShareModel).toString();
                            listener.onSuccess(result.getCode(), json);

                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        // A throwable ends the call with onFailure(-1, message) and writes no log
                        // entry, unlike the ApiException handling in DeviceManageApi.
                        listener.onFailure(-1, throwable.getMessage());
                    }
                });
    }

}
