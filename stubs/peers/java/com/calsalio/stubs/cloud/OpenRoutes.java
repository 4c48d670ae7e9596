package com.calsalio.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Endpoints of the SDK's open cloud API (open.lib api, api2, net): authorization codes and tokens,
 * the product catalog and the user's devices, managing and binding devices, their config parameters,
 * data lists and records, sharing, messages, QR codes and protocols.
 * <p>
 * A device (CloudState.devices) is the user's own when its "userId" is the user's (listed with share
 * 2) and shared with the user through an accepted share (listed with share 1). A share
 * (CloudState.shares) is {shareId, deviceId, ownerId, userId, account, permission, status}: status
 * "invited" (by account), "accepted", or "code" (a share code with shareType and shareCode, which
 * any user accepts, each acceptance giving an accepted share). A message (CloudState.messages) is a
 * MessageModel's fields with the "userId" it is for.
 */
class OpenRoutes implements CloudRoutes {

    static final int BAD_VALUE = 100020001;
    static final int USER_NOT_FOUND = 100021002;
    static final int CODE_INVALID = 100021003;
    static final int NOT_FOUND = 100022010;
    static final int NOT_ALLOWED = 100022011;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        // authorization codes and tokens
        on(cloud, "/v1/oauth2/getAuthorizationCode", r -> {
            CloudState.User user = account(state, r.need("account"));
            String code = token();
            String random = code.substring(0, 6);
            state.authCodes.put(random, new String[]{user.account, code});
            return map("authorizationCode", code, "randomCode", random);
        });
        on(cloud, "/v1/oauth2/checkRandomCode", r -> {
            String[] code = state.authCodes.remove(r.need("randomCode"));
            String verification = r.params.get("verificationCode");
            if (code == null || verification != null && !verification.equals(code[1])) {
                throw new CloudError(CODE_INVALID, "random code invalid", null);
            }
            Map<String, Object> data = tokens(state, r, code[0]);
            data.put("expiresIn", data.remove("accessTokenExpires"));
            return data;
        });
        on(cloud, "/telecom/getAuthToken", r -> {
            r.need("token");
            return tokens(state, r, account(state, r.need("teleAccount")).account);
        });

        // the catalog and the user's devices
        on(cloud, "/v1/device/type/list", r -> {
            Map<Object, Map<String, Object>> types = new LinkedHashMap<>();
            for (Map<String, Object> p : state.products) {
                types.put(p.get("deviceTypeId"), map("deviceTypeId", p.get("deviceTypeId"),
                        "deviceTypeName", p.get("deviceTypeName"), "deviceTypeIcon", p.get("deviceTypeIcon")));
            }
            return new ArrayList<>(types.values());
        });
        on(cloud, "/v1/device/product/list", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : state.products) {
                if (same(p.get("deviceTypeId"), r.need("deviceTypeId"))) {
                    list.add(map("productId", p.get("productId"), "productName", p.get("productName"), "productIcon",
                            p.get("productIcon"), "productCode", p.get("productCode"), "deviceSubtypeName", p.get("deviceSubtypeName")));
                }
            }
            return list;
        });
        on(cloud, "/v1/device/getBind", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> device : devicesOf(state, r.user())) {
                String type = r.params.get("deviceTypeId");
                if (type == null || same(device.get("deviceTypeId"), type)) {
                    list.add(device);
                }
            }
            return list;
        });
        on(cloud, "/v1/device/getDeviceInfo", r -> {
            Map<String, Object> device = device(state, r, false);
            String code = r.params.get("code");
            if (code == null) {
                return device;
            }
            if (!device.containsKey(code)) {
                throw new CloudError(BAD_VALUE, "no device detail " + code, null);
            }
            return String.valueOf(device.get(code));
        });

        // managing and binding devices
        on(cloud, "/v1/device/update", r -> {
            Map<String, Object> device = state.devices.get(device(state, r, true).get("deviceId"));
            for (String name : new String[]{"deviceName", "roomId"}) {
                if (r.params.containsKey(name)) {
                    device.put(name, r.params.get(name));
                }
            }
            return null;
        });
        on(cloud, "/v1/device/unbind", r -> {
            String way = r.need("way");
            String deviceId = (String) device(state, r, "offline".equals(way)).get("deviceId");
            if ("offline".equals(way)) {
                state.devices.get(deviceId).put("userId", null);
                removeShares(state, deviceId, null);
            } else if (!"owner".equals(way)) {
                throw new CloudError(BAD_VALUE, "way must be offline or owner", null);
            } else if (!removeShares(state, deviceId, r.user().userId)) {
                throw new CloudError(NOT_ALLOWED, "device " + deviceId + " is not shared with the user", null);
            }
            return null;
        });
        on(cloud, "/v1/device/bindUser", r -> {
            r.user();
            Map<String, Object> device = state.devices.get(r.need("deviceId"));
            CloudState.User user = userById(state, r.need("userId"));
            if (device == null) {
                throw new CloudError(NOT_FOUND, "device not found", null);
            }
            if (device.get("userId") != null && !user.userId.equals(device.get("userId"))) {
                throw new CloudError(NOT_ALLOWED, "device bound by another user", null);
            }
            device.put("userId", user.userId);
            return null;
        });
        // "/v1/device/bind" is BindRoutes' (it also finds the products listed here)

        // config parameters, data lists and records
        on(cloud, "/v1/device/config/getParam", r -> {
            Map<String, Object> device = state.devices.get(device(state, r, false).get("deviceId"));
            Map<String, Object> all = map("hetsetting", orEmpty(device.get("hetsetting")), "customsetting", orEmpty(device.get("customsetting")));
            String range = r.params.get("range");
            if (range == null || "all".equals(range)) {
                return all;
            }
            if (!all.containsKey(range)) {
                throw new CloudError(BAD_VALUE, "range must be all, hetsetting or customsetting", null);
            }
            return all.get(range);
        });
        for (final String type : new String[]{"Run", "Config", "Error"}) {
            on(cloud, "/v1/device/data/get" + type + "DataList", r -> {
                String start = r.need("startDate");
                String end = r.params.get("endDate");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> data : data(state, r, type.toLowerCase())) {
                    String time = (String) data.get("dataTime");
                    if (time.compareTo(start) >= 0 && (end == null || time.compareTo(end) <= 0)) {
                        list.add(data);
                    }
                }
                return page(list, r);
            });
        }
        on(cloud, "/v1/device/record/summary", r -> {
            List<Map<String, Object>> list = data(state, r, null);
            return GSON.toJson(map("deviceId", r.need("deviceId"), "count", list.size(),
                    "first", list.isEmpty() ? null : list.get(list.size() - 1).get("dataTime"),
                    "last", list.isEmpty() ? null : list.get(0).get("dataTime")));
        });
        on(cloud, "/v1/device/record/detail", r -> {
            List<Map<String, Object>> list = data(state, r, null);
            return list.isEmpty() ? null : GSON.toJson(list.get(0));
        });
        on(cloud, "/v1/device/record/history", r -> GSON.toJson(data(state, r, null)));
        on(cloud, "/v1/device/record/range", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> data : data(state, r, null)) {
                if (((String) data.get("dataTime")).startsWith(r.need("date"))) {
                    list.add(data);
                }
            }
            return GSON.toJson(list);
        });

        // sharing
        on(cloud, "/v1/device/auth/invite", r -> {
            Map<String, Object> device = device(state, r, true);
            CloudState.User to = state.users.get(r.need("account"));
            if (to == null || to.userId.equals(device.get("userId"))) {
                throw new CloudError(USER_NOT_FOUND, "no other user " + r.need("account"), null);
            }
            Map<String, Object> share = share(state, device, "invited", r.params.get("permission"));
            share.put("userId", to.userId);
            share.put("account", to.account);
            return share.get("shareId");
        });
        on(cloud, "/v1/device/share/authorize", r -> {
            r.user();
            Map<String, Object> share = shareOf(state, r.need("shareId"));
            CloudState.User user = userById(state, r.need("userId"));
            if (user.userId.equals(share.get("ownerId"))) {
                throw new CloudError(NOT_ALLOWED, "the owner's own share", null);
            }
            if ("code".equals(share.get("status"))) {
                share = share(state, state.devices.get(share.get("deviceId")), "invited", (String) share.get("permission"));
                share.put("userId", user.userId);
                share.put("account", user.account);
            } else if (!user.userId.equals(share.get("userId"))) {
                throw new CloudError(NOT_ALLOWED, "share is for another user", null);
            }
            share.put("status", "accepted");
            return share.get("shareId");
        });
        on(cloud, "/v1/device/share/cancel", r -> {
            Map<String, Object> device = device(state, r, true);
            CloudState.User to = account(state, r.need("account"));
            if (!removeShares(state, (String) device.get("deviceId"), to.userId)) {
                throw new CloudError(NOT_FOUND, "device not shared with " + to.account, null);
            }
            return null;
        });
        on(cloud, "/v1/device/share/permission", r -> {
            Map<String, Object> share = shareOf(state, r.need("shareId"));
            owner(state, r, share);
            share.put("permission", r.need("permission"));
            return share.get("shareId");
        });
        on(cloud, "/v1/device/share/detail", r -> {
            r.user();
            Map<String, Object> share = new LinkedHashMap<>(shareOf(state, r.need("shareId")));
            share.put("deviceName", state.devices.get(share.get("deviceId")).get("deviceName"));
            share.put("ownerName", userById(state, (String) share.get("ownerId")).userName);
            return GSON.toJson(share);
        });
        on(cloud, "/v1/device/auth/getDeviceAuthUser", r -> authUsers(state, (String) device(state, r, true).get("deviceId"), null));
        on(cloud, "/v1/device/auth/del", r -> {
            String deviceId = (String) device(state, r, true).get("deviceId");
            if (!removeShares(state, deviceId, r.need("userId"))) {
                throw new CloudError(NOT_FOUND, "device not shared with user " + r.need("userId"), null);
            }
            return null;
        });
        on(cloud, "/v1/device/share/devices", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> device : devicesOf(state, r.user())) {
                if (same(device.get("share"), 1)) {
                    list.add(device);
                }
            }
            return map("list", list);
        });
        on(cloud, "/v1/device/auth/allUsers", r -> map("list", authUsers(state, null, r.user().userId)));
        on(cloud, "/v1/device/share/code", r -> {
            Map<String, Object> share = share(state, device(state, r, true), "code", "1");
            share.put("shareType", shareType(r));
            return shareCode(share, r);
        });
        on(cloud, "/v1/device/share/refreshCode", r -> {
            Map<String, Object> share = shareOf(state, r.need("shareId"));
            if (!"code".equals(share.get("status")) || !same(share.get("deviceId"), device(state, r, true).get("deviceId"))) {
                throw new CloudError(NOT_FOUND, "no share code " + r.need("shareId") + " of the device", null);
            }
            share.put("shareType", shareType(r));
            return shareCode(share, r);
        });
        on(cloud, "/v1/device/share/url", r -> {
            r.user();
            Map<String, Object> share = shareOf(state, r.need("shareId"));
            return map("deviceId", share.get("deviceId"), "h5Url", base(r) + "share?shareId=" + share.get("shareId"));
        });
        on(cloud, "/v1/device/share/buyLink", r -> {
            Map<String, Object> device = device(state, r, false);
            String price = r.need("price");
            return map("deviceId", device.get("deviceId"), "price", price,
                    "buyUrl", base(r) + "buy?productId=" + device.get("productId") + "&price=" + price);
        });

        // messages
        on(cloud, "/v1/message/list", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> message : state.messages) {
                if (r.user().userId.equals(message.get("userId"))) {
                    list.add(message);
                }
            }
            list.sort(Comparator.comparing(m -> -((Number) m.get("createTime")).longValue()));
            return page(list, r);
        });
        on(cloud, "/v1/message/delete", r -> {
            state.messages.remove(message(state, r));
            return null;
        });
        on(cloud, "/v1/message/read", r -> {
            message(state, r).put("status", 1);
            return null;
        });
        on(cloud, "/v1/message/markRead", r -> {
            for (Map<String, Object> message : state.messages) {
                if (r.user().userId.equals(message.get("userId")) && same(message.get("messageType"), r.need("messageType"))) {
                    message.put("status", 1);
                }
            }
            return null;
        });
        on(cloud, "/v1/message/deviceDetail", r -> {
            Map<String, Object> device = device(state, r, false);
            return map("deviceId", device.get("deviceId"), "deviceName", device.get("deviceName"), "productId", device.get("productId"),
                    "productName", device.get("productName"), "productIcon", device.get("productIcon"), "onlineStatus", device.get("onlineStatus"));
        });

        // QR codes and protocols
        on(cloud, "/v1/qrcode/decode", r -> {
            Map<String, Object> product = new LinkedHashMap<>(product(state, "productCode", r.need("code")));
            product.remove("protocol");
            return GSON.toJson(product);
        });
        on(cloud, "/v1/protoManage/getProtocolListByProductId", r -> {
            String deviceId = r.params.get("deviceId");
            Object productId = deviceId != null ? device(state, r, false).get("productId") : r.need("productId");
            Object protocol = product(state, "productId", String.valueOf(productId)).get("protocol");
            if (protocol == null) {
                throw new CloudError(NOT_FOUND, "no protocol for product " + productId, null);
            }
            return protocol;
        });
    }

    /** Adds an endpoint that runs with the state to itself. */
    private static void on(final CloudServer cloud, String path, final Handler handler) {
        cloud.route(path, r -> {
            synchronized (cloud.state) {
                return handler.handle(r);
            }
        });
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static boolean same(Object value, Object text) {
        return value != null && String.valueOf(value).equals(String.valueOf(text));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Object orEmpty(Object value) {
        return value != null ? value : new LinkedHashMap<>();
    }

    /** The cloud's base URL as the caller addressed it. */
    private static String base(CloudRequest r) {
        return r.recorded.getRequestUrl().scheme() + "://" + r.recorded.getHeader("Host") + "/";
    }

    private static CloudState.User account(CloudState state, String account) {
        CloudState.User user = state.users.get(account);
        if (user == null) {
            throw new CloudError(USER_NOT_FOUND, "user not found " + account, null);
        }
        return user;
    }

    private static CloudState.User userById(CloudState state, String userId) {
        for (CloudState.User user : state.users.values()) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        throw new CloudError(USER_NOT_FOUND, "user not found " + userId, null);
    }

    /** A new session of account, as the token answers give it. */
    private static Map<String, Object> tokens(CloudState state, CloudRequest r, String account) {
        CloudState.Session session = state.login(account);
        return map("accessToken", session.accessToken, "accessTokenExpires", (session.expiresAt - state.now()) / 1000,
                "refreshToken", session.refreshToken, "openId", r.params.get("appId") + "." + state.users.get(account).userId);
    }

    private static Map<String, Object> product(CloudState state, String field, String value) {
        for (Map<String, Object> product : state.products) {
            if (same(product.get(field), value)) {
                return product;
            }
        }
        throw new CloudError(NOT_FOUND, "no product with " + field + " " + value, null);
    }

    /** The devices the user sees: own ones with share 2, accepted shares with share 1. */
    private static List<Map<String, Object>> devicesOf(CloudState state, CloudState.User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> device : state.devices.values()) {
            if (user.userId.equals(device.get("userId"))) {
                Map<String, Object> view = new LinkedHashMap<>(device);
                view.put("share", 2);
                list.add(view);
            }
        }
        for (Map<String, Object> share : state.shares) {
            Map<String, Object> device = state.devices.get(share.get("deviceId"));
            if ("accepted".equals(share.get("status")) && user.userId.equals(share.get("userId")) && device != null) {
                Map<String, Object> view = new LinkedHashMap<>(device);
                view.put("share", 1);
                view.put("permission", share.get("permission"));
                list.add(view);
            }
        }
        return list;
    }

    /** The request's device as the caller sees it; owner: only the caller's own device. */
    private static Map<String, Object> device(CloudState state, CloudRequest r, boolean owner) {
        String deviceId = r.need("deviceId");
        for (Map<String, Object> device : devicesOf(state, r.user())) {
            if (deviceId.equals(device.get("deviceId"))) {
                if (owner && !same(device.get("share"), 2)) {
                    throw new CloudError(NOT_ALLOWED, "not the owner of " + deviceId, null);
                }
                return device;
            }
        }
        throw new CloudError(NOT_FOUND, "device not found " + deviceId, null);
    }

    /** The request device's data of a type (all types for null), newest first. */
    private static List<Map<String, Object>> data(CloudState state, CloudRequest r, String type) {
        Object deviceId = device(state, r, false).get("deviceId");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> data : state.deviceData) {
            if (deviceId.equals(data.get("deviceId")) && (type == null || type.equals(data.get("type")))) {
                list.add(data);
            }
        }
        list.sort(Comparator.comparing(d -> (String) d.get("dataTime")));
        Collections.reverse(list);
        return list;
    }

    /** One page ("pageIndex" from 1, "pageRows" each, default 1 and 20) of list, with its pager. */
    private static Map<String, Object> page(List<Map<String, Object>> list, CloudRequest r) {
        int index = Integer.parseInt(r.params.containsKey("pageIndex") ? r.params.get("pageIndex") : "1");
        int rows = Integer.parseInt(r.params.containsKey("pageRows") ? r.params.get("pageRows") : "20");
        if (index < 1 || rows < 1) {
            throw new CloudError(BAD_VALUE, "pageIndex and pageRows must be positive", null);
        }
        int from = Math.min(list.size(), (index - 1) * rows);
        int to = Math.min(list.size(), from + rows);
        int pages = (list.size() + rows - 1) / rows;
        return map("list", new ArrayList<>(list.subList(from, to)), "pager", map("pageIndex", index, "pageRows", rows,
                "totalRows", String.valueOf(list.size()), "totalPages", pages, "currPageRows", to - from,
                "hasNextPage", index < pages, "hasPrevPage", index > 1));
    }

    private static Map<String, Object> share(CloudState state, Map<String, Object> device, String status, String permission) {
        Map<String, Object> share = map("shareId", String.valueOf(state.shares.size() + 1) + token().substring(0, 4),
                "deviceId", device.get("deviceId"), "ownerId", device.get("userId"), "userId", null, "account", null,
                "permission", permission, "status", status);
        state.shares.add(share);
        return share;
    }

    /** The share of an id or a share code. */
    private static Map<String, Object> shareOf(CloudState state, String idOrCode) {
        for (Map<String, Object> share : state.shares) {
            if (idOrCode.equals(share.get("shareId")) || idOrCode.equals(share.get("shareCode"))) {
                return share;
            }
        }
        throw new CloudError(NOT_FOUND, "share not found " + idOrCode, null);
    }

    private static void owner(CloudState state, CloudRequest r, Map<String, Object> share) {
        if (!r.user().userId.equals(share.get("ownerId"))) {
            throw new CloudError(NOT_ALLOWED, "not the owner of the share", null);
        }
    }

    /** The request's shareType: "5" face to face, "6" remote. */
    private static String shareType(CloudRequest r) {
        String type = r.need("shareType");
        if (!"5".equals(type) && !"6".equals(type)) {
            throw new CloudError(BAD_VALUE, "shareType must be 5 or 6", null);
        }
        return type;
    }

    /** A new code for a code share, which ends its former code. */
    private static Map<String, Object> shareCode(Map<String, Object> share, CloudRequest r) {
        String code = String.valueOf(100000 + (token().hashCode() & 0x7fffffff) % 900000);
        share.put("shareCode", code);
        return map("shareCode", code, "h5Url", base(r) + "share?code=" + code + "&type=" + share.get("shareType"));
    }

    /** Ends the shares of a device with a user (every share for null); false when there was none. */
    private static boolean removeShares(CloudState state, String deviceId, String userId) {
        boolean removed = false;
        for (Iterator<Map<String, Object>> it = state.shares.iterator(); it.hasNext(); ) {
            Map<String, Object> share = it.next();
            if (deviceId.equals(share.get("deviceId")) && (userId == null || userId.equals(share.get("userId")))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** The accepted users of a device, or of every device of an owner. */
    private static List<Object> authUsers(CloudState state, String deviceId, String ownerId) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> share : state.shares) {
            if ("accepted".equals(share.get("status")) && (deviceId != null ? deviceId.equals(share.get("deviceId")) : ownerId.equals(share.get("ownerId")))) {
                CloudState.User user = userById(state, (String) share.get("userId"));
                list.add(map("deviceId", share.get("deviceId"), "userId", user.userId, "userName", user.userName,
                        "avatar", user.avatar, "permission", share.get("permission")));
            }
        }
        return list;
    }

    /** The request's message of the caller. */
    private static Map<String, Object> message(CloudState state, CloudRequest r) {
        for (Map<String, Object> message : state.messages) {
            if (same(message.get("messageId"), r.need("messageId")) && r.user().userId.equals(message.get("userId"))) {
                return message;
            }
        }
        throw new CloudError(NOT_FOUND, "message not found " + r.need("messageId"), null);
    }
}
