package com.calsalio.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the device platform's cloud (the HTTPS API behind AppGlobalHost): an HTTP server on
 * 127.0.0.1 (okhttp's MockWebServer) that keeps its state in memory (CloudState) and answers every
 * call in the platform's envelope {"code":0,"msg":"ok","data":...}, computed from the request and
 * the state (a route may answer with a MockResponse of its own, as the login page does). Paths are
 * percent-decoded and "//" collapsed, since Retrofit sends a whole path given to a plain @Path as
 * one escaped segment ("/%2Fv1%2Fuser%2Fget").
 * <p>
 * The platform's rules run before a route: a timestamp more than 5 minutes off the cloud's clock
 * gives 100010104 with the cloud's time as data; a sign that does not match (see HetParamsMerge)
 * gives 100010105; an accessToken that has expired gives 100010101, one replaced by a newer login
 * 100010102, an unknown one 100010100.
 * <p>
 * Runs and tests: {@code CloudServer cloud = CloudServer.start(); AppDelegate.setHost(cloud.url());}
 * Each area adds its endpoints in a CloudRoutes class named in AREAS.
 */
public class CloudServer {

    /** The endpoints of each area, one line per area. */
    static final List<CloudRoutes> AREAS = Arrays.asList(new CloudRoutes[] {
            new BasicRoutes(),
            new SocialRoutes(),
            new OpenRoutes(),
            new BindRoutes(),
            new StartRoutes(),
            new ControlRoutes(),
    });

    static final int OK = 0;
    static final int TOKEN_MISSING = 100010100;
    static final int TOKEN_EXPIRED = 100010101;
    static final int TOKEN_REPLACED = 100010102;
    static final int BAD_TIMESTAMP = 100010104;
    static final int BAD_SIGN = 100010105;

    public final CloudState state = new CloudState();
    /** Every answer so far, as "path code", for runs and tests to follow the traffic. */
    public final List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** The last request answered. */
    public volatile CloudRequest last;
    private final Map<String, CloudRoutes.Handler> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private MockWebServer server;

    /**
     * Starts a server on 127.0.0.1 on a free port whose URL holds neither "50" nor "dp" (the SDK
     * picks other paths for such hosts).
     */
    public static CloudServer start() throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        CloudServer cloud = new CloudServer();
        for (CloudRoutes area : AREAS) {
            area.register(cloud);
        }
        do {
            if (cloud.server != null) {
                cloud.server.shutdown();
            }
            cloud.server = new MockWebServer();
            cloud.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return cloud.answer(request);
                }
            });
            cloud.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } while (cloud.url().contains("50") || cloud.url().contains("dp"));
        return cloud;
    }

    /** Adds an endpoint; path is the decoded path, as "/v1/user/get". */
    public void route(String path, CloudRoutes.Handler handler) {
        routes.put(path, handler);
    }

    /** The base URL, "http://127.0.0.1:port/". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    MockResponse answer(RecordedRequest recorded) {
        CloudRequest request = CloudRequest.parse(recorded, state);
        last = request;
        Object data;
        int code = OK;
        String msg = "ok";
        try {
            CloudRoutes.Handler handler = routes.get(request.path);
            if (handler == null) {
                return new MockResponse().setResponseCode(404).setBody("no endpoint " + request.path);
            }
            checkRules(request);
            data = handler.handle(request);
        } catch (CloudError e) {
            code = e.code;
            msg = e.getMessage();
            data = e.data;
        }
        calls.add(request.path + " " + code);
        if (data instanceof MockResponse) {
            return (MockResponse) data;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", data == null ? null : gson.toJsonTree(data));
        return new MockResponse().setHeader("Content-Type", "application/json;charset=utf-8").setBody(gson.toJson(envelope));
    }

    private void checkRules(CloudRequest request) {
        String timestamp = request.params.get("timestamp");
        if (timestamp != null && Math.abs(parseLong(timestamp) - state.now()) > 5 * 60 * 1000) {
            throw new CloudError(BAD_TIMESTAMP, "timestamp out of range", state.now());
        }
        String sign = request.params.get("sign");
        if (sign != null && !sign.equals(sign(request))) {
            throw new CloudError(BAD_SIGN, "sign error", null);
        }
        String token = request.params.get("accessToken");
        if (token != null && !token.isEmpty()) {
            request.session = state.session(token);
        }
    }

    /** The platform's signature of a request, as HetParamsMerge makes it for a plain-http host. */
    String sign(CloudRequest request) {
        StringBuilder text = new StringBuilder("http://").append(request.path).append('?');
        for (Map.Entry<String, String> e : new TreeMap<>(request.params).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        String secret = state.apps.get(request.params.get("appId"));
        if (secret == null) {
            throw new CloudError(BAD_SIGN, "unknown appId", null);
        }
        text.append("secret=").append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE / 2;
        }
    }

    /** Reads a JSON request body's top-level fields as text. */
    static void readJson(String body, Map<String, String> into) {
        JsonElement json = JsonParser.parseString(body);
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                into.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
    }

    static String decodedPath(HttpUrl url) {
        return ("/" + String.join("/", url.pathSegments())).replaceAll("/{2,}", "/");
    }
}
