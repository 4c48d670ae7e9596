package com.calsalio.open.lib.control;

import static org.junit.Assert.assertTrue;

import com.calsalio.basic.Await;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.mqtt.sdk.biz.MqttBizManager;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.OpenTestBase;
import com.calsalio.stubs.lan.StandInLan;
import com.calsalio.stubs.mqtt.MqttBroker;
import com.calsalio.udp.core.Utils.NetSettings;
import com.calsalio.xml.protocol.ProtocolManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Ada's Wi-Fi LED "50001" (product 5001, its protocol served by the stand-in cloud) on the LAN as a
 * stand-in device, the cloud's push broker, and the SDK's push connection to it.
 */
public abstract class ControlTestBase extends OpenTestBase {

    protected static final String LED = "50001";
    protected static final String KEY = "key-50001";
    protected static final String PROTOCOL = "<protocols productId=\"5001\" deviceType=\"9\" deviceSubtype=\"1\" date=\"20240501\">"
            + "<protocol version=\"1\"><packet command=\"3 1\" flags=\"true\">" + field("colorTemp", 1) + field("switchStatus", 1)
            + field("lightness", 1) + field("sceneMode", 1) + "</packet><packet command=\"2\">" + field("lightness", 1)
            + field("minutesOn", 2) + "</packet><packet command=\"0x0004\">" + field("fault", 1) + "</packet></protocol></protocols>";
    private static MqttBroker broker;
    private StandInLan network;
    protected StandInLan.Device lan;

    /** The LED's MAC: each test class its own, so no class hears another's device. */
    protected abstract String mac();

    @Before
    public void startControl() throws Exception {
        if (broker == null) {
            broker = MqttBroker.start();
        }
        cloud.state.mqttUri = broker.uri();
        MqttBizManager.serverUri = broker.uri();
        // the app's start connected push to its default broker
        MqttClient.getInstance().init(RuntimeEnvironment.getApplication());
        cloud.state.products.add(map("productId", 5001, "productName", "LED", "deviceTypeId", 9, "deviceSubtypeId", 1, "protocol", PROTOCOL));
        cloud.state.devices.put(LED, map("deviceId", LED, "macAddress", mac(), "userKey", KEY, "userId", ada.userId, "deviceName", "LED",
                "productId", 5001, "deviceTypeId", 9, "deviceSubtypeId", 1, "onlineStatus", 1, "deviceCode", "LED-1"));
        network = new StandInLan();
        lan = network.add(mac(), 9, 1, 5001).join("home", "home-pw", null, "bound").layout(StandInLan.CONFIG, "colorTemp:1", "switchStatus:1",
                "lightness:1", "sceneMode:1").layout(StandInLan.RUN, "lightness:1", "minutesOn:2").layout(StandInLan.ERROR, "fault:1");
        lan.userKey = KEY.getBytes("UTF-8");
        NetSettings.localPort = 0;
        NetSettings.lanPort = network.port();
        NetSettings.broadcastAddress = "127.0.0.1";
        await(MqttClient.getInstance()::isConnected);
        // a device's uptime is long past the throttles' first second
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @After
    public void stopControl() throws Exception {
        network.close();
        for (String name : new String[]{"protocols", "last"}) {
            Field field = ProtocolManager.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(ProtocolManager.getInstance()) instanceof Map) {
                ((Map<?, ?>) field.get(ProtocolManager.getInstance())).clear();
            } else {
                field.set(ProtocolManager.getInstance(), null);
            }
        }
    }

    protected DeviceBean led() {
        return GsonUtil.getInstance().toObject(GsonUtil.getInstance().toJson(cloud.state.devices.get(LED)), DeviceBean.class);
    }

    private static String field(String name, int length) {
        return "<field name=\"" + name + "\" length=\"" + length + "\"/>";
    }

    /** Runs the main looper (its clock standing) until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("condition not met", Await.until(1000, condition));
    }

    /** Has the cloud push until the SDK, whose subscription may still be on its way, has it. */
    protected static void pushUntil(Runnable push, BooleanSupplier arrived) throws InterruptedException {
        for (int i = 0; i < 20 && !arrived.getAsBoolean(); i++) {
            push.run();
            Await.until(40, arrived);
        }
        assertTrue("no push arrived", arrived.getAsBoolean());
    }

    /** Moves the main looper's clock on by seconds, a second at a time, letting answers come in. */
    protected static void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }
}
