package com.calsalio.basic.data.api.token;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.data.api.token.model.AuthModel;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds the parameters of a cloud request: the caller's entries plus appId, and, as flagged,
 * timestamp (the cloud's time per TokenManager), accessToken and sign.
 * <p>
 * sign is the MD5 (lower-case hex) of: scheme + "://" + path + "?" + every entry but sign, sorted by
 * name, as name=value joined by "&", then "&secret=" + the app secret. The scheme is the cloud
 * host's; for a host without one, https or http as isHttps says.
 */
public class HetParamsMerge {

    private final TreeMap<String, String> params = new TreeMap<>();
    private final List<MultipartBody.Part> files = new ArrayList<>();
    private String path = "";
    private boolean https;
    private boolean sign;
    private boolean accessToken;
    private boolean timeStamp;

    public HetParamsMerge add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HetParamsMerge setPath(String path) {
        this.path = path;
        return this;
    }

    public HetParamsMerge isHttps(boolean https) {
        this.https = https;
        return this;
    }

    public HetParamsMerge sign(boolean sign) {
        this.sign = sign;
        return this;
    }

    public HetParamsMerge accessToken(boolean accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public HetParamsMerge timeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    /**
     * A file part under key; mediaType null sends it as application/octet-stream.
     */
    public HetParamsMerge addFile(String key, File file, String mediaType) {
        MediaType type = MediaType.parse(mediaType == null ? "application/octet-stream" : mediaType);
        files.add(MultipartBody.Part.createFormData(key, file.getName(), RequestBody.create(type, file)));
        return this;
    }

    public HetParamsMerge addPart(String key, String value) {
        return add(key, value);
    }

    /**
     * The signature of the current entries (see the class comment).
     */
    public String sign() {
        String host = AppGlobalHost.getHost();
        String scheme = host != null && host.contains("://") ? host.substring(0, host.indexOf("://")) : (https ? "https" : "http");
        StringBuilder text = new StringBuilder(scheme).append("://").append(path).append('?');
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("secret=").append(AppDelegate.getAppSecret());
        return md5(text.toString());
    }

    public Map<String, String> getParams() {
        params.put("appId", AppConstant.APPID);
        if (timeStamp) {
            params.put("timestamp", String.valueOf(TokenManager.getInstance().getTimestamp()));
        }
        if (accessToken) {
            AuthModel authModel = TokenManager.getInstance().getAuthModel();
            params.put("accessToken", authModel == null || authModel.getAccessToken() == null ? "" : authModel.getAccessToken());
        }
        if (sign) {
            params.put("sign", sign());
        }
        return params;
    }

    /**
     * The multipart form of getParams(): one text part per entry, after the file parts.
     */
    public List<MultipartBody.Part> buildParts() {
        List<MultipartBody.Part> parts = new ArrayList<>(files);
        for (Map.Entry<String, String> entry : getParams().entrySet()) {
            parts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue()));
        }
        return parts;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
