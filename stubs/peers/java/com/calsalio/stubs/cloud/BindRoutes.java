package com.calsalio.stubs.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Endpoints of the device binding (bind.logic.api.BindApi): the product catalogue and its version,
 * hot products, product lookup by id, code, barcode or bound MAC, binding a device (by product id,
 * or by type, subtype and brand) and its bind state, the bind configuration, parameters, device
 * authorisation and firmware version reports. A bound device is a CloudState.devices entry with the
 * "userId" of its owner.
 */
class BindRoutes implements CloudRoutes {

    static final int NOT_FOUND = 100022010;
    static final int NOT_ALLOWED = 100022011;

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        cloud.route("/v1/device/getDeviceType", r -> {
            r.user();
            // The catalogue is sent only when the app's copy is of another version.
            if (String.valueOf(state.catalogueVersion).equals(r.need("dataVersion"))) {
                return null;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("dataVersion", state.catalogueVersion);
            data.put("deviceTypeVos", state.deviceTypes);
            return data;
        });
        cloud.route("/v1/device/hotDevice", r -> {
            r.user();
            return state.hotProducts;
        });
        cloud.route("/v1/device/getProductByIdOrCode", r -> {
            r.user();
            for (Map<String, Object> product : products(state)) {
                if (same(product.get("productId"), r.params.get("productId")) || same(product.get("productCode"), r.params.get("deviceCode"))
                        || same(product.get("barCode"), r.params.get("barCode"))) {
                    return product;
                }
            }
            throw new CloudError(NOT_FOUND, "product not found", null);
        });
        cloud.route("/v1/device/getProductIdByMac", r -> {
            r.user();
            Map<String, Object> found = new LinkedHashMap<>();
            for (String mac : r.need("macs").split(",")) {
                Map<String, Object> device = deviceByMac(state, mac.trim());
                if (device != null) {
                    found.put(mac.trim(), device.get("productId"));
                }
            }
            return found;
        });
        cloud.route("/v1/device/bind", r -> bind(state, r));
        cloud.route("/v1/device/isBind", r -> {
            Map<String, Object> device = deviceByMac(state, r.need("macAddress"));
            return device != null && r.user().userId.equals(device.get("userId"))
                    && same(device.get("productId"), r.need("productId")) ? 1 : 0;
        });
        cloud.route("/v1/device/getBindState", r -> {
            Map<String, Object> device = state.devices.get(r.need("deviceId"));
            if (device == null || !r.user().userId.equals(device.get("userId"))) {
                throw new CloudError(NOT_FOUND, "device not bound", null);
            }
            return device;
        });
        cloud.route("/v1/device/getBindConfig", r -> {
            r.user();
            return state.bindConfig;
        });
        cloud.route("/v1/device/getParamValue", r -> {
            String name = r.need("name");
            if (!state.paramValues.containsKey(name)) {
                throw new CloudError(NOT_FOUND, "no parameter " + name, null);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", name);
            data.put("value", state.paramValues.get(name));
            return data;
        });
        cloud.route("/v1/device/authDevice", r -> {
            r.user();
            Map<String, Object> device = deviceByMac(state, r.need("mac"));
            if (device == null || r.params.containsKey("productId") && !same(device.get("productId"), r.params.get("productId"))) {
                throw new CloudError(NOT_FOUND, "device not found", null);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("deviceTypeId", device.get("deviceTypeId"));
            data.put("deviceSubtypeId", device.get("deviceSubtypeId"));
            data.put("productId", device.get("productId"));
            data.put("deviceMacAddr", device.get("macAddress"));
            return data;
        });
        cloud.route("/v1/device/setBleVersion", r -> {
            Map<String, Object> device = state.devices.get(r.need("deviceId"));
            if (device == null || !r.user().userId.equals(device.get("userId"))) {
                throw new CloudError(NOT_FOUND, "device not bound", null);
            }
            Map<String, String> report = new LinkedHashMap<>();
            for (String name : new String[]{"deviceId", "extVersion", "mainVersion", "versionType", "deviceBrandId"}) {
                report.put(name, r.need(name));
            }
            state.firmware.add(report);
            return null;
        });
    }

    /**
     * Binds the device of mac (or imei) to the caller: of productId, or else of the product with the
     * given type, subtype and brand; the device, with its deviceId and userKey.
     */
    private static Object bind(CloudState state, CloudRequest r) {
        CloudState.User user = r.user();
        String mac = r.params.get("mac");
        String imei = r.params.get("imei");
        if (mac == null && imei == null) {
            r.need("mac");
        }
        Map<String, Object> product = null;
        for (Map<String, Object> p : products(state)) {
            if (r.params.containsKey("productId") ? same(p.get("productId"), r.params.get("productId"))
                    : same(p.get("deviceTypeId"), r.need("deviceTypeId")) && same(p.get("deviceSubtypeId"), r.need("deviceSubtypeId"))
                    && same(p.get("brandId"), r.need("deviceBrandId"))) {
                product = p;
            }
        }
        if (product == null && !r.params.containsKey("productId")) {
            throw new CloudError(NOT_FOUND, "no product of this type", null);
        }
        Map<String, Object> device = mac != null ? deviceByMac(state, mac) : null;
        for (Map<String, Object> d : state.devices.values()) {
            if (device == null && imei != null && imei.equals(d.get("imei"))) {
                device = d;
            }
        }
        if (device == null) {
            device = new LinkedHashMap<>();
            String id = String.valueOf(20000 + state.devices.size());
            while (state.devices.containsKey(id)) {
                id = String.valueOf(Integer.parseInt(id) + 1);
            }
            device.put("deviceId", id);
            device.put("macAddress", mac);
            device.put("imei", imei);
            device.put("userKey", UUID.randomUUID().toString().replace("-", ""));
            device.put("productId", product != null ? product.get("productId") : Integer.valueOf(r.params.get("productId")));
            if (product != null) {
                for (String name : new String[]{"productName", "productIcon", "deviceTypeId", "deviceSubtypeId", "moduleId"}) {
                    device.put(name, product.get(name));
                }
                device.put("deviceName", product.get("productName"));
                device.put("deviceBrandId", product.get("brandId"));
            }
            device.put("onlineStatus", 1);
            state.devices.put(id, device);
        } else if (device.get("userId") != null && !user.userId.equals(device.get("userId"))) {
            throw new CloudError(NOT_ALLOWED, "device bound by another user", null);
        }
        device.put("userId", user.userId);
        device.put("bindCode", r.params.get("bindCode"));
        return device;
    }

    /** Every product of the catalogue: those under the types and those under their brands, and the open API's list. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> products(CloudState state) {
        List<Map<String, Object>> all = new ArrayList<>(state.products);
        synchronized (state.deviceTypes) {
            for (Map<String, Object> type : state.deviceTypes) {
                if (type.get("product") != null) {
                    all.addAll((List<Map<String, Object>>) type.get("product"));
                }
                if (type.get("brand") != null) {
                    for (Map<String, Object> brand : (List<Map<String, Object>>) type.get("brand")) {
                        all.addAll((List<Map<String, Object>>) brand.get("product"));
                    }
                }
            }
        }
        return all;
    }

    private static Map<String, Object> deviceByMac(CloudState state, String mac) {
        synchronized (state.devices) {
            for (Map<String, Object> device : state.devices.values()) {
                if (mac.equalsIgnoreCase(String.valueOf(device.get("macAddress")))) {
                    return device;
                }
            }
        }
        return null;
    }

    private static boolean same(Object value, String text) {
        return value != null && text != null && String.valueOf(value).equals(text);
    }
}
