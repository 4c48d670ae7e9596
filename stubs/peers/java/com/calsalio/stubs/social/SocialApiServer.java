package com.calsalio.stubs.social;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the WeChat and Weibo open APIs that the third-party login calls (api.weixin.qq.com:
 * code exchange, token refresh, token check, user info; api.weibo.com: user lookup): an HTTP server
 * on 127.0.0.1 (okhttp's MockWebServer) that keeps apps, users, sign-in codes and tokens in memory
 * and computes every answer from the request and that state. Failures answer
 * {"errorCode":n,"errorMsg":"..."}: 40001 unknown app secret or token, 40003 wrong openid, 40029
 * unknown code, 40030 unknown refresh token, 42001 access token expired, 42002 refresh token expired.
 * <p>
 * Runs and tests: {@code SocialApiServer api = SocialApiServer.start();} then
 * {@code ApiConstant.WEIXIN_HOST = ApiConstant.WEIBO_HOST = api.url();}
 */
public class SocialApiServer {

    /** WeChat app id to app secret. */
    public final Map<String, String> weChatApps = Collections.synchronizedMap(new HashMap<String, String>());
    /** WeChat openid to the user's profile (openid, unionid, nickname, sex, city, headimgurl). */
    public final Map<String, Map<String, Object>> weChatUsers = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
    /** Weibo uid to the user's profile (screen_name, location, gender, profile_image_url). */
    public final Map<String, Map<String, Object>> weiboUsers = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
    /** "path errorCode" of every answer, errorCode 0 for a success. */
    public final java.util.List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());
    private final Map<String, String[]> codes = Collections.synchronizedMap(new HashMap<String, String[]>());
    private final Map<String, Token> tokens = Collections.synchronizedMap(new HashMap<String, Token>());
    private final Map<String, String> weiboTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final Gson gson = new Gson();
    private MockWebServer server;

    private static class Token {
        String appId;
        String openid;
        String accessToken;
        String refreshToken;
        boolean accessExpired;
        boolean refreshExpired;
    }

    public static SocialApiServer start() throws IOException {
        final SocialApiServer api = new SocialApiServer();
        api.server = new MockWebServer();
        api.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return api.answer(request.getRequestUrl());
            }
        });
        api.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The WeChat user consents to sign in to the app: the code the WeChat app hands back. */
    public String authorize(String appId, String openid) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{appId, openid});
        return code;
    }

    /** The Weibo user signs in: the access token the Weibo app hands back. */
    public String weiboSignIn(String uid) {
        String token = UUID.randomUUID().toString();
        weiboTokens.put(token, uid);
        return token;
    }

    /** Ends the lifetime of every WeChat access token (and refresh token, with refreshToo). */
    public void expireWeChatTokens(boolean refreshToo) {
        synchronized (tokens) {
            for (Token token : tokens.values()) {
                token.accessExpired = true;
                token.refreshExpired |= refreshToo;
            }
        }
    }

    private MockResponse answer(HttpUrl url) {
        Object data;
        int errorCode = 0;
        try {
            data = route(url.encodedPath(), url);
        } catch (ApiError e) {
            errorCode = e.code;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("errorCode", e.code);
            error.put("errorMsg", e.getMessage());
            data = error;
        }
        calls.add(url.encodedPath() + " " + errorCode);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(data));
    }

    private Object route(String path, HttpUrl url) {
        switch (path) {
            case "/sns/oauth2/access_token": {
                String appId = need(url, "appid");
                if (!need(url, "secret").equals(weChatApps.get(appId))) {
                    throw new ApiError(40001, "invalid appsecret");
                }
                String[] code = codes.remove(need(url, "code"));
                if (code == null || !code[0].equals(appId) || !"authorization_code".equals(url.queryParameter("grant_type"))) {
                    throw new ApiError(40029, "invalid code");
                }
                Token token = new Token();
                token.appId = appId;
                token.openid = code[1];
                token.refreshToken = UUID.randomUUID().toString();
                tokens.put(token.refreshToken, token);
                return issue(token);
            }
            case "/sns/oauth2/refresh_token": {
                Token token = tokens.get(need(url, "refresh_token"));
                if (token == null || !token.refreshToken.equals(url.queryParameter("refresh_token"))
                        || !token.appId.equals(url.queryParameter("appid"))) {
                    throw new ApiError(40030, "invalid refresh_token");
                }
                if (token.refreshExpired) {
                    throw new ApiError(42002, "refresh_token expired");
                }
                tokens.remove(token.accessToken);
                token.accessExpired = false;
                return issue(token);
            }
            case "/sns/userinfo":
                return weChatUsers.get(openidOf(url));
            case "/sns/auth":
                openidOf(url);
                throw new ApiError(0, "ok");
            case "/2/users/show.json": {
                String uid = weiboTokens.get(need(url, "access_token"));
                if (uid == null || !uid.equals(url.queryParameter("uid"))) {
                    throw new ApiError(40001, "invalid access_token");
                }
                return weiboUsers.get(uid);
            }
            default:
                throw new ApiError(40066, "invalid url " + path);
        }
    }

    private Map<String, Object> issue(Token token) {
        token.accessToken = UUID.randomUUID().toString();
        tokens.put(token.accessToken, token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", token.accessToken);
        data.put("expires_in", 7200);
        data.put("refresh_token", token.refreshToken);
        data.put("openid", token.openid);
        data.put("scope", "snsapi_userinfo");
        data.put("unionid", weChatUsers.containsKey(token.openid) ? weChatUsers.get(token.openid).get("unionid") : null);
        return data;
    }

    /** The openid of a live access token that the request names with its openid. */
    private String openidOf(HttpUrl url) {
        Token token = tokens.get(need(url, "access_token"));
        if (token == null || !token.accessToken.equals(url.queryParameter("access_token"))) {
            throw new ApiError(40001, "invalid access_token");
        }
        if (token.accessExpired) {
            throw new ApiError(42001, "access_token expired");
        }
        if (!token.openid.equals(url.queryParameter("openid"))) {
            throw new ApiError(40003, "invalid openid");
        }
        return token.openid;
    }

    private static String need(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        if (value == null) {
            throw new ApiError(41001, "missing " + name);
        }
        return value;
    }

    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
