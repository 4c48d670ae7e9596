package com.calsalio.stubs.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The stand-in cloud's memory: registered apps, users and their sessions, bound devices, shares,
 * messages and uploaded records. Tests and runs fill it; endpoints read and change it.
 */
public class CloudState {

    /** appId to app secret. */
    public final Map<String, String> apps = Collections.synchronizedMap(new HashMap<String, String>());
    /** account to user. */
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
    /** accessToken and refreshToken to their session. */
    public final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
    /** channel to the strategy text handed to apps of that channel. */
    public final Map<String, String> strategies = Collections.synchronizedMap(new HashMap<String, String>());
    /** deviceId to the device's fields as the cloud sends them (with "userId" of its owner). */
    public final Map<String, Map<String, Object>> devices = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    public final List<Map<String, Object>> shares = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** Uploaded device data: deviceId, userId, name, size, bytes, time. */
    public final List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    // Bind area (BindRoutes): the product catalogue and its version, the hot products, the
    // parameters of getParamValue, the bind configuration and the firmware versions devices report.
    /**
     * Device types: deviceTypeId, deviceTypeName, deviceIcon, "product" (products listed under the
     * type) and "brand" (brandId, brandName and their "product"). A product: productId, productName,
     * productCode, barCode, deviceTypeId, deviceSubtypeId, brandId, moduleId, bindType, radioCastName.
     */
    public final List<Map<String, Object>> deviceTypes = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public volatile int catalogueVersion = 1;
    public final List<Map<String, Object>> hotProducts = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public final Map<String, String> paramValues = Collections.synchronizedMap(new HashMap<String, String>());
    /** serverIp, serverPort, localServerIp. */
    public final Map<String, Object> bindConfig = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** deviceId, extVersion, mainVersion, versionType, deviceBrandId as sent. */
    public final List<Map<String, String>> firmware = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    // social: third-party accounts
    /** "type:thirdId" (type 1 WeChat, 2 QQ, 3 Weibo) to the account of the user it signs in. */
    public final Map<String, String> thirdAccounts = Collections.synchronizedMap(new HashMap<String, String>());
    // Open API area (OpenRoutes): the product catalog, pending authorization codes, device data.
    /**
     * Products: productId, productName, productCode, productIcon, deviceTypeId, deviceTypeName,
     * deviceTypeIcon, deviceSubtypeId, deviceSubtypeName, protocol (text).
     */
    public final List<Map<String, Object>> products = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** randomCode to the account and the authorization code it was made with. */
    public final Map<String, String[]> authCodes = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** Device data: deviceId, type ("run", "config" or "error"), dataTime ("yyyy-MM-dd HH:mm"), data (JSON text). */
    public final List<Map<String, Object>> deviceData = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    // Wi-Fi control area (ControlRoutes)
    /** The push broker the cloud publishes device data to (tcp://127.0.0.1:port); null: no push. */
    public volatile String mqttUri;
    /** Added to this machine's clock to give the cloud's. */
    public volatile long clockSkew;
    /** Lifetime of new access tokens, in seconds. */
    public volatile long tokenSeconds = 7200;

    public long now() {
        return System.currentTimeMillis() + clockSkew;
    }

    public User addUser(String account, String password, String userName) {
        User user = new User();
        user.userId = String.valueOf(10000 + users.size());
        user.account = account;
        user.password = password;
        user.userName = userName;
        users.put(account, user);
        return user;
    }

    /**
     * A new session for account; the user's older sessions end ("logged in elsewhere").
     */
    public synchronized Session login(String account) {
        synchronized (sessions) {
            for (Session old : sessions.values()) {
                if (old.account.equals(account) && old.replacedAt == null) {
                    old.replacedAt = now();
                }
            }
        }
        Session session = new Session();
        session.account = account;
        session.accessToken = UUID.randomUUID().toString().replace("-", "");
        session.refreshToken = UUID.randomUUID().toString().replace("-", "");
        session.expiresAt = now() + tokenSeconds * 1000;
        sessions.put(session.accessToken, session);
        sessions.put(session.refreshToken, session);
        return session;
    }

    /** Ends the lifetime of every access token now. */
    public void expireTokens() {
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                session.expiresAt = Math.min(session.expiresAt, now() - 1);
            }
        }
    }

    /** The live session of an access token; see CloudServer for the codes of the others. */
    Session session(String accessToken) {
        Session session = sessions.get(accessToken);
        if (session == null || !accessToken.equals(session.accessToken)) {
            throw new CloudError(CloudServer.TOKEN_MISSING, "accessToken invalid", null);
        }
        if (session.replacedAt != null) {
            throw new CloudError(CloudServer.TOKEN_REPLACED, utc(session.replacedAt), null);
        }
        if (session.expiresAt < now()) {
            throw new CloudError(CloudServer.TOKEN_EXPIRED, "accessToken expired", null);
        }
        return session;
    }

    static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public static class User {
        public String userId;
        public String account;
        public transient String password;
        public String userName;
        public String avatar;
    }

    public static class Session {
        public String account;
        public String accessToken;
        public String refreshToken;
        public long expiresAt;
        public Long replacedAt;
    }
}
