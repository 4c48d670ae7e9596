/*
 * Declares one Retrofit call: a form-encoded POST whose relative path is given per call and
 * inserted unescaped, with the map sent as form fields.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.http;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface ApiService {

	@FormUrlEncoded
	@POST("{path}")
	Observable<ResponseBody> post(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> params);
}
