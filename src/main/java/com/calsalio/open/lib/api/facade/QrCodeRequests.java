/*
 * Resolves a scanned code to a string through the QR code service. handleUrl first pulls an inner
 * code out of a URL's param query value, which must be a JSON object with a non-empty a field. It
 * then follows the same service path as handleCode, which takes the code directly. Failures found
 * before the network call report -1 at once.
 */
package com.calsalio.open.lib.api.facade;

import android.net.Uri;
import android.text.TextUtils;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.open.lib.net.service.QrCodeService;
import com.calsalio.open.lib.callback.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class QrCodeRequests {
    public static void handleUrl(String url, final ResultListener listener) {
        Uri uri = Uri.parse(url);
        // Only hierarchical URIs are asked for the query value, because getQueryParameter throws
        // on opaque ones; an opaque URI yields null here and fails below.
        String args = uri.isHierarchical() ? uri.getQueryParameter("param") : null;
        // A missing or empty param reports -1 with qcode error before any network call.
        if (TextUtils.isEmpty(args)) {
            listener.onFailure(-1, "qcode error");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(args);
            // getString throws JSONException when a is absent, which lands in the catch and
            // reports JSON error rather than qcode error.
            String code = jsonObject.getString("a");
            if (TextUtils.isEmpty(code)) {
                listener.onFailure(-1, "qcode error");
                return;
            }

            QrCodeService.getInstance()
                    .decodeQrCode(code)
                    .subscribe(new Action1<ApiResult<String>>() {
                        @Override
                        public void call(ApiResult<String> result) {
                            // Code 0 with null data counts as a failure, so onSuccess always
                            // receives a non-null decoded string.
                            if (result.getCode() == 0) {
                                if (result.getData() == null) {
                                    listener.onFailure(-1, "qcode error");
                                } else {
                                    listener.onSuccess(0, result.getData());
                                }
                            } else {
                                // Every non-zero server code collapses to -1 with qcode no
                                // support, so the server's own code and message are not passed on.
                                listener.onFailure(-1, "qcode no support");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // An ApiException keeps its code and message; any other error becomes
                            // -1 with qcode error.
                            if (throwable instanceof ApiException) {
                                listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                            } else {
                                listener.onFailure(-1, "qcode error");
                            }
                        }
                    });

        } catch (JSONException e) {
            // Also covers param text that is not a valid JSON object.
            listener.onFailure(-1, "JSON error");
        }
    }

    /**
     * Sends the code straight to the service with no URL or JSON parsing, then maps the result
     * exactly as handleUrl does.
     */
    public static void handleCode(String code, final ResultListener listener) {
        QrCodeService.getInstance()
                .decodeQrCode(code)
                .subscribe(new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        if (result.getCode() == 0) {
                            if (result.getData() == null) {
                                listener.onFailure(-1, "qcode error");
                            } else {
                                listener.onSuccess(0, result.getData());
                            }
                        } else {
                            listener.onFailure(-1, "qcode no support");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            listener.onFailure(((ApiException) throwable).getCode(), throwable.getMessage());
                        } else {
                            listener.onFailure(-1, "qcode error");
                        }
                    }
                });
    }
}
