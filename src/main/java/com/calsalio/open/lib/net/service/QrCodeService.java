/*
 * Sends a product QR code's content to the cloud's decode endpoint as a signed GET and delivers
 * the answer, its data as text, on the main thread; getInstance sets the proxy first.
 */
package com.calsalio.open.lib.net.service;

import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.utils.ApiPaths;

import rx.Observable;

/**
 * Decodes the code of a product's QR code into the product's JSON text.
 */
public class QrCodeService {
    private static QrCodeService instance;
    private SignedApi api;

    public static synchronized QrCodeService getInstance() {
        if (instance == null) {
            instance = new QrCodeService();
        }
        instance.api = RetrofitManager.getRetrofit(new OkHttpTag(QrCodeService.class.getName())).create(SignedApi.class);
        return instance;
    }

    /**
     * A null code is left out by SignedParams, so the request then carries only the signed fields.
     */
    public Observable<ApiResult<String>> decodeQrCode(String code) {
        String path = ApiPaths.Endpoints.qrCodeDecodePath;
        return api.fetchText(path, SignedParams.of(path, "code", code)).compose(RxSchedulers.<ApiResult<String>>io_main());
    }
}
