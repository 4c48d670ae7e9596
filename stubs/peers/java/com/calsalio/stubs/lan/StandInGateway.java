package com.calsalio.stubs.lan;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands in for the LAN's virtual gateway (a device is not rebuilt): an HTTP server on 127.0.0.1
 * (NetSettings.gatewayPort) that answers GET /{version}/gateway/huawei/hdl?flag=0 (its slashes may
 * come encoded, as the SDK's Retrofit path parameter sends them) with the device
 * that last came onto the gateway, {"code":0,"msg":"ok","data":{"deviceTypeId","deviceSubtypeId",
 * "productId","deviceMacAddr"}}, or code 1 while none has.
 */
public class StandInGateway implements Closeable {

    private final MockWebServer server = new MockWebServer();
    private final List<String> devices = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInGateway() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                if (!("/" + String.join("/", request.getRequestUrl().pathSegments())).matches("/+[^/]+/gateway/huawei/hdl")
                        || !"0".equals(request.getRequestUrl().queryParameter("flag"))) {
                    return new MockResponse().setResponseCode(404);
                }
                String body = devices.isEmpty() ? "{\"code\":1,\"msg\":\"no device\"}"
                        : "{\"code\":0,\"msg\":\"ok\",\"data\":" + devices.get(devices.size() - 1) + "}";
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public int port() {
        return server.getPort();
    }

    /** A device comes onto the gateway. */
    public void attach(String mac, int type, int subtype, int productId) {
        devices.add("{\"deviceTypeId\":" + type + ",\"deviceSubtypeId\":" + subtype + ",\"productId\":" + productId
                + ",\"deviceMacAddr\":\"" + mac + "\"}");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
