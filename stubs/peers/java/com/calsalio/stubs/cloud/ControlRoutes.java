package com.calsalio.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of Wi-Fi device control (open.lib.control, DeviceDataService, DeviceController): the
 * config a user sends a device (refused while it is offline unless sent as offline data), its
 * config, run and error data, remote commands and values, a user by account; and the cloud's push
 * to the apps over MQTT. A device's data is its newest CloudState.deviceData of each type; its
 * "onlineStatus" (1 online, 2 offline) and "commands" sit in its CloudState.devices entry. What the
 * device reports (report, online) and each change of its config is published to the broker at
 * CloudState.mqttUri on the topic "deviceId/TYPE_DEVICE_CONTROL" as {"type":100|101|102|110,"data":...}.
 */
public class ControlRoutes implements CloudRoutes {

    static final int REMOVED = 100022000;
    static final int OFFLINE = 100022006;
    private static final Gson GSON = new Gson();
    private static MqttClient publisher;

    @Override
    public void register(final CloudServer cloud) {
        final CloudState state = cloud.state;
        on(cloud, "/v1/device/config/set", r -> {
            Map<String, Object> device = device(state, r, r.params.containsKey("isOfflineSend"));
            JsonObject config = JsonParser.parseString(r.need("json")).getAsJsonObject();
            apply(state, device, config);
            return null;
        });
        on(cloud, "/v1/device/config/get", r -> newest(state, device(state, r, true), "config"));
        on(cloud, "/v1/device/data/get", r -> newest(state, device(state, r, false), "run"));
        on(cloud, "/v1/device/data/getErrorData", r -> newest(state, device(state, r, true), "error"));
        on(cloud, "/v1/device/control/command", r -> {
            Map<String, Object> device = device(state, r, false);
            if (!device.containsKey("commands")) {
                device.put("commands", new ArrayList<String>());
            }
            ((List<String>) device.get("commands")).add(r.need("commandCode"));
            return null;
        });
        on(cloud, "/v1/device/control/value", r -> {
            JsonObject config = new JsonObject();
            config.addProperty(r.need("code"), Integer.parseInt(r.need("value")));
            apply(state, device(state, r, false), config);
            return null;
        });
        on(cloud, "/v1/user/getUserByAccount", r -> {
            r.user();
            CloudState.User user = state.users.get(r.need("account"));
            if (user == null) {
                throw new CloudError(OpenRoutes.USER_NOT_FOUND, "user not found " + r.need("account"), null);
            }
            return OpenRoutes.map("userId", user.userId, "account", user.account, "userName", user.userName, "avatar", user.avatar);
        });
    }

    /** The device reports its data of a type ("config", "run" or "error", JSON): kept and pushed. */
    public static void report(CloudServer cloud, String deviceId, String type, String json) {
        synchronized (cloud.state) {
            Map<String, Object> data = OpenRoutes.map("deviceId", deviceId, "type", type,
                    "dataTime", CloudState.utc(cloud.state.now()).substring(0, 16), "data", json);
            cloud.state.deviceData.add(data);
        }
        push(cloud.state, deviceId, "config".equals(type) ? 100 : "run".equals(type) ? 101 : 102, json);
    }

    /** The device comes online (1) or goes offline (2): kept and pushed. */
    public static void online(CloudServer cloud, String deviceId, int status) {
        cloud.state.devices.get(deviceId).put("onlineStatus", status);
        push(cloud.state, deviceId, 110, "deviceId=" + deviceId + "&onlineStatus=" + status);
    }

    private static void on(final CloudServer cloud, String path, final Handler handler) {
        cloud.route(path, r -> {
            synchronized (cloud.state) {
                return handler.handle(r);
            }
        });
    }

    /** The request's device, the user's own or shared with the user; online unless offline is allowed. */
    private static Map<String, Object> device(CloudState state, CloudRequest r, boolean offline) {
        String userId = r.user().userId;
        String deviceId = r.need("deviceId");
        Map<String, Object> device = state.devices.get(deviceId);
        boolean theirs = device != null && userId.equals(device.get("userId"));
        for (Map<String, Object> share : state.shares) {
            theirs |= device != null && "accepted".equals(share.get("status")) && deviceId.equals(share.get("deviceId"))
                    && userId.equals(share.get("userId"));
        }
        if (!theirs) {
            throw new CloudError(REMOVED, "device " + deviceId + " is not the user's", deviceId);
        }
        if (!offline && "2".equals(String.valueOf(device.get("onlineStatus")))) {
            throw new CloudError(OFFLINE, "device " + deviceId + " is offline", null);
        }
        return device;
    }

    /** The newest data of a type of the device, as JSON; null when it has none. */
    private static Object newest(CloudState state, Map<String, Object> device, String type) {
        Map<String, Object> newest = null;
        for (Map<String, Object> data : state.deviceData) {
            if (device.get("deviceId").equals(data.get("deviceId")) && type.equals(data.get("type"))
                    && (newest == null || ((String) data.get("dataTime")).compareTo((String) newest.get("dataTime")) >= 0)) {
                newest = data;
            }
        }
        return newest == null ? null : JsonParser.parseString((String) newest.get("data"));
    }

    /** Sets fields of the device's config; the new config is its newest and goes to the apps. */
    private static void apply(CloudState state, Map<String, Object> device, JsonObject fields) {
        Object old = newest(state, device, "config");
        JsonObject config = old == null ? new JsonObject() : ((JsonObject) old);
        for (Map.Entry<String, com.google.gson.JsonElement> field : fields.entrySet()) {
            config.add(field.getKey(), field.getValue());
        }
        state.deviceData.add(new LinkedHashMap<>(OpenRoutes.map("deviceId", device.get("deviceId"), "type", "config",
                "dataTime", CloudState.utc(state.now()).substring(0, 16), "data", config.toString())));
        if (!"2".equals(String.valueOf(device.get("onlineStatus")))) {
            push(state, (String) device.get("deviceId"), 100, config.toString());
        }
    }

    private static synchronized void push(CloudState state, String deviceId, int type, String data) {
        if (state.mqttUri == null) {
            return;
        }
        try {
            if (publisher == null || !publisher.isConnected() || !publisher.getServerURI().equals(state.mqttUri)) {
                publisher = new MqttClient(state.mqttUri, "cloud-" + System.nanoTime(), new MemoryPersistence());
                publisher.connect();
            }
            String message = GSON.toJson(OpenRoutes.map("type", type, "data", data));
            publisher.publish(deviceId + "/TYPE_DEVICE_CONTROL", message.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException("push to " + state.mqttUri + " failed", e);
        }
    }
}
