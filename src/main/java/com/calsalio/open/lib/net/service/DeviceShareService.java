/*
 * Builds the device-sharing calls to the cloud. Each public method names an ApiPaths endpoint and
 * turns its arguments into name/value pairs. SignedParams then adds appId, timestamp, accessToken
 * and sign, and the call goes through the Retrofit proxy held in api, with the answer delivered on
 * the main thread. Writes whose answer data is plain go through the private post helper as
 * ApiResult<String>, while reads and share-code posts use the typed calls of Api. Call getInstance
 * first, since it is what sets api.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.model.share.AuthDeviceModel;
import com.calsalio.open.lib.model.share.DeviceAuthUserAll;
import com.calsalio.open.lib.model.share.DeviceAuthUserModel;
import com.calsalio.open.lib.model.share.FacaShareModel;
import com.calsalio.open.lib.model.share.ShareCodeModel;
import com.calsalio.open.lib.model.share.ShareDeviceUrlModel;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * Sharing a device: invitations by account, share codes (shareType "5" face to face, "6" remote)
 * that another user accepts, the users a device is shared with and their permissions.
 */
public class DeviceShareService {
    private static DeviceShareService instance;
    /**
     * Replaced with a fresh proxy on every getInstance call. On an object made with new it stays
     * null, so the methods work only on the instance getInstance returns.
     */
    private Api api;

    /**
     * Adds the calls whose answers have their own data types to SignedApi's text and Object calls;
     * each path fills {path} as the whole relative URL.
     */
    interface Api extends SignedApi {
        @GET("{path}")
        Observable<ApiResult<List<DeviceAuthUserModel>>> fetchUsers(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<AuthDeviceModel>> fetchDevices(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<DeviceAuthUserAll>> fetchAllUsers(@Path("path") String path, @QueryMap Map<String, String> params);

        /**
         * Share codes are fetched and refreshed by a form POST, while the other typed calls are
         * GETs with the parameters in the query.
         */
        @FormUrlEncoded
        @POST("{path}")
        Observable<ApiResult<ShareCodeModel>> postCode(@Path("path") String path, @FieldMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<ShareDeviceUrlModel>> fetchUrl(@Path("path") String path, @QueryMap Map<String, String> params);

        @GET("{path}")
        Observable<ApiResult<FacaShareModel>> fetchBuyLink(@Path("path") String path, @QueryMap Map<String, String> params);
    }

    /**
     * Synchronized so two threads cannot both create the instance. The proxy is rebuilt on each
     * call, so a reference kept from an earlier call also uses the newest api.
     */
    public static synchronized DeviceShareService getInstance() {
        if (instance == null) {
            instance = new DeviceShareService();
        }
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(DeviceShareService.class.getName())).create(Api.class);
        return instance;
    }

    /**
     * A null account or permission is left out of the form by SignedParams rather than sent empty.
     */
    public Observable<ApiResult<String>> shareDevice(String deviceId, String account, String permission) {
        return post(ApiPaths.Endpoints.authInvitePath, "deviceId", deviceId, "account", account, "permission", permission);
    }

    public Observable<ApiResult<String>> authorizeUser(String shareId, String userId) {
        return post(ApiPaths.Endpoints.shareAuthorizePath, "shareId", shareId, "userId", userId);
    }

    public Observable<ApiResult<String>> cancelShare(String deviceId, String account) {
        return post(ApiPaths.Endpoints.shareCancelPath, "deviceId", deviceId, "account", account);
    }

    public Observable<ApiResult<String>> changeSharePermission(String shareId, String permission) {
        return post(ApiPaths.Endpoints.sharePermissionPath, "shareId", shareId, "permission", permission);
    }

    public Observable<ApiResult<String>> fetchShareDetail(String shareId) {
        String path = ApiPaths.Endpoints.shareDetailPath;
        return api.fetchText(path, SignedParams.of(path, "shareId", shareId)).compose(RxSchedulers.<ApiResult<String>>io_main());
    }

    public Observable<ApiResult<List<DeviceAuthUserModel>>> fetchAuthorizedUsers(String deviceId) {
        String path = ApiPaths.Endpoints.deviceAuthUsersPath;
        return api.fetchUsers(path, SignedParams.of(path, "deviceId", deviceId))
                .compose(RxSchedulers.<ApiResult<List<DeviceAuthUserModel>>>io_main());
    }

    public Observable<ApiResult<String>> removeAuthorizedUser(String deviceId, String userId) {
        return post(ApiPaths.Endpoints.authDeletePath, "deviceId", deviceId, "userId", userId);
    }

    public Observable<ApiResult<AuthDeviceModel>> fetchAuthDevices() {
        String path = ApiPaths.Endpoints.shareDevicesPath;
        return api.fetchDevices(path, SignedParams.of(path)).compose(RxSchedulers.<ApiResult<AuthDeviceModel>>io_main());
    }

    public Observable<ApiResult<DeviceAuthUserAll>> fetchAllAuthUsers() {
        String path = ApiPaths.Endpoints.authAllUsersPath;
        return api.fetchAllUsers(path, SignedParams.of(path)).compose(RxSchedulers.<ApiResult<DeviceAuthUserAll>>io_main());
    }

    /**
     * shareType is sent as given: "5" for a face-to-face code, "6" for a remote one; the answer
     * holds the code and the H5 page that accepts it.
     */
    public Observable<ApiResult<ShareCodeModel>> fetchShareCode(String deviceId, String shareType) {
        String path = ApiPaths.Endpoints.shareCodePath;
        return api.postCode(path, SignedParams.of(path, "deviceId", deviceId, "shareType", shareType))
                .compose(RxSchedulers.<ApiResult<ShareCodeModel>>io_main());
    }

    /**
     * Same form as fetchShareCode plus the shareId of the code being replaced; a null shareId
     * drops that pair, leaving deviceId and shareType.
     */
    public Observable<ApiResult<ShareCodeModel>> refreshShareCode(String deviceId, String shareType, String shareId) {
        String path = ApiPaths.Endpoints.shareCodeRefreshPath;
        return api.postCode(path, SignedParams.of(path, "deviceId", deviceId, "shareType", shareType, "shareId", shareId))
                .compose(RxSchedulers.<ApiResult<ShareCodeModel>>io_main());
    }

    public Observable<ApiResult<ShareDeviceUrlModel>> fetchShareDeviceUrl(String shareId) {
        String path = ApiPaths.Endpoints.shareUrlPath;
        return api.fetchUrl(path, SignedParams.of(path, "shareId", shareId)).compose(RxSchedulers.<ApiResult<ShareDeviceUrlModel>>io_main());
    }

    public Observable<ApiResult<FacaShareModel>> fetchFacaShare(String deviceId, String price) {
        String path = ApiPaths.Endpoints.shareBuyLinkPath;
        return api.fetchBuyLink(path, SignedParams.of(path, "deviceId", deviceId, "price", price))
                .compose(RxSchedulers.<ApiResult<FacaShareModel>>io_main());
    }

    /**
     * pairs must alternate name and value, and a last name with no value is ignored: ("deviceId",
     * "d1", "account") sends only deviceId=d1 plus the signed fields. The parameters, timestamp
     * included, are built when this method runs, not when the Observable is subscribed.
     */
    private Observable<ApiResult<String>> post(String path, String... pairs) {
        return api.postText(path, SignedParams.of(path, pairs)).compose(RxSchedulers.<ApiResult<String>>io_main());
    }
}
