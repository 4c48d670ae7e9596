package com.calsalio.stubs.cloud;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One request to the stand-in cloud: the decoded path, the parameters from the query, a form, a
 * JSON object or multipart text parts, the multipart files, and the caller's session when the
 * request carries a known accessToken.
 */
public class CloudRequest {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public final String method;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** File parts by part name: the file name and the bytes. */
    public final Map<String, Map.Entry<String, byte[]>> files = new HashMap<>();
    public final RecordedRequest recorded;
    public final CloudState state;
    CloudState.Session session;

    private CloudRequest(RecordedRequest recorded, CloudState state) {
        this.recorded = recorded;
        this.state = state;
        this.method = recorded.getMethod();
        HttpUrl url = recorded.getRequestUrl();
        this.path = CloudServer.decodedPath(url);
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
    }

    static CloudRequest parse(RecordedRequest recorded, CloudState state) {
        CloudRequest request = new CloudRequest(recorded, state);
        String type = recorded.getHeader("Content-Type");
        byte[] body = recorded.getBody().readByteArray();
        if (type == null || body.length == 0) {
            return request;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            HttpUrl form = HttpUrl.get("http://form/?" + new String(body, UTF8).replace("+", "%20"));
            for (String name : form.queryParameterNames()) {
                request.params.put(name, form.queryParameter(name));
            }
        } else if (type.startsWith("application/json")) {
            CloudServer.readJson(new String(body, UTF8), request.params);
        } else if (type.startsWith("multipart/")) {
            request.readParts(type.substring(type.indexOf("boundary=") + 9), new String(body, LATIN1));
        }
        return request;
    }

    private void readParts(String boundary, String body) {
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(name, new java.util.AbstractMap.SimpleEntry<>(fileName, content.getBytes(LATIN1)));
            } else if (name != null) {
                params.put(name, new String(content.getBytes(LATIN1), UTF8));
            }
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** A parameter the endpoint needs; missing gives code 100020000. */
    public String need(String name) {
        String value = params.get(name);
        if (value == null) {
            throw new CloudError(100020000, "missing parameter " + name, null);
        }
        return value;
    }

    /** The logged-in user making the request; none gives 100010100. */
    public CloudState.User user() {
        if (session == null) {
            throw new CloudError(CloudServer.TOKEN_MISSING, "accessToken invalid", null);
        }
        return state.users.get(session.account);
    }
}
