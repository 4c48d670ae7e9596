/*
 * Builds the basic layer's cloud calls, each on a fresh Retrofit service. refreshTokenSync signs a
 * refresh request from the stored session and returns an unexecuted Call. uploadDeviceFiles posts
 * a device's bytes as multipart, with the session token and timestamp, moved onto the io and main
 * threads.
 */
package com.calsalio.basic.data.api.utils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.api.token.HetParamsMerge;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import rx.Observable;

/**
 * The cloud calls of the basic layer: the token refresh and the upload of a device's data.
 */
public class Api {

    /**
     * Trades the stored refresh token for a new session.
     */
    public static final String REFRESH_TOKEN_PATH = "/" + AppDelegate.getHttpVersion() + "/account/token/refresh";

    private static Api instance;

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * The Call is returned unexecuted, so the caller chooses when and on which thread to run it. A
     * missing session or refresh token sends an empty refreshToken.
     */
    public Call<ApiResult<AuthModel>> refreshTokenSync() {
        AuthModel authModel = TokenManager.getInstance().getAuthModel();
        String refreshToken = authModel == null || authModel.getRefreshToken() == null ? "" : authModel.getRefreshToken();
        // getParams adds appId and timestamp before computing sign, so the signature covers them.
        // isHttps(true) picks https only when the cloud host carries no scheme of its own.
        HetParamsMerge params = new HetParamsMerge().add("refreshToken", refreshToken)
                .setPath(REFRESH_TOKEN_PATH).isHttps(true).sign(true).timeStamp(true);
        return service().refreshTokenSync(REFRESH_TOKEN_PATH, params.getParams());
    }

    /**
     * Sends data as the file part "file" of a multipart post to path, with the device's id.
     */
    public Observable<ApiResult<String>> uploadDeviceFiles(String path, String deviceId, byte[] data) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // The file part goes first and is named after the device, e.g. deviceId "A1" gives
        // "A1.dat".
        parts.add(MultipartBody.Part.createFormData("file", deviceId + ".dat",
                RequestBody.create(MediaType.parse("application/octet-stream"), data)));
        // buildParts appends appId, timestamp, accessToken and deviceId as text parts; no sign is
        // added because the sign flag stays false.
        parts.addAll(new HetParamsMerge().add("deviceId", deviceId).setPath(path).accessToken(true).timeStamp(true).buildParts());
        return service().uploadFilesWithParts(path, parts).compose(RxSchedulers.<ApiResult<String>>io_main());
    }

    /**
     * Each call builds on the current host and registers this class's name as the tag with any
     * loading interceptor.
     */
    private ApiService service() {
        return RetrofitManager.getRetrofit(new OkHttpTag(getClass().getName())).create(ApiService.class);
    }
}
