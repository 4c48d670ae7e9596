/*
 * Covers the api2 path to a device in four parts: DeviceDataFacade listening to cloud data by
 * device ID, then DeviceApi connecting over the LAN; the demo DeviceControlDelegate's throttled
 * sends; MqttClient's subscribe and publish paths; and a session that ends when the protocol
 * cannot be fetched. Both listener objects, states and status, append tagged strings to the one
 * events list that the assertions read. Tests that open a session disconnect or unregister it
 * themselves, so the shared singletons start idle for the next test.
 */
package com.calsalio.open.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.mqtt.sdk.bean.MessageBean;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.api.facade.DeviceController;
import com.calsalio.open.lib.api2.DeviceApi;
import com.calsalio.open.lib.api2.DeviceDataFacade;
import com.calsalio.open.lib.callback.BaseStatusCallback;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.DeviceControlDelegate;
import com.calsalio.stubs.cloud.ControlRoutes;
import com.calsalio.udp.core.UdpManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The api2 device session over DeviceController, the demo's send delegate, the MQTT push.
 */
public class DeviceSessionTest extends ControlTestBase {

    /**
     * A copy-on-write list, because callbacks may add to it while an await condition is iterating
     * over it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected String mac() {
        return "ACCF23000002";
    }

    @Test
    public void api2SessionByIdThenOverTheLan() throws Exception {
        // The run report is already in the cloud when the listener registers. It reaches the
        // listener as a warn event, with the number parsed to 5.0.
        ControlRoutes.report(cloud, LED, "run", "{\"minutesOn\":5}");
        DeviceDataFacade.getInstance().registerListener(LED, states);
        await(() -> events.contains("warn {\"minutesOn\":5.0}"));
        // The info event echoes only lightness, leaving out the updateTime and updateFlag that
        // were sent with it.
        ok(l -> DeviceDataFacade.getInstance().updateDeviceData(l, LED, "{\"lightness\":\"7\",\"updateTime\":1,\"updateFlag\":\"4\"}"));
        await(() -> events.contains("info {\"lightness\":\"7\"}"));
        DeviceDataFacade.getInstance().unregisterListener(LED);

        // Clearing the list keeps the cloud-side events from satisfying the LAN checks below.
        events.clear();
        DeviceApi.getInstance().connectDevice(led(), states);
        await(() -> DeviceApi.getInstance().isDeviceConnected());
        ok(l -> DeviceApi.getInstance().sendDeviceJson(l, LED, "{\"lightness\":66,\"updateTime\":1}"));
        // The LED answers with its full config packet, so lightness arrives as the number 66 and
        // the unsent fields read 0.
        await(() -> events.contains("info {\"updateFlag\":\"f\",\"colorTemp\":0,\"switchStatus\":0,\"lightness\":66,\"sceneMode\":0}"));
        assertEquals(66L, (long) lan.values.get("lightness"));
        DeviceApi.getInstance().disconnectDevice(LED);
        // DeviceController reports offline as soon as disconnectDevice returns, with no wait.
        assertFalse(DeviceController.getInstance().isOnline());
    }

    @Test
    public void demoDelegateSendsOnlyTheLastValueOfASecond() throws Exception {
        DeviceControlDelegate delegate = new DeviceControlDelegate();
        // The delegate takes a DeviceModel, built by passing the cloud's device map through JSON,
        // just as led() builds a DeviceBean.
        delegate.init(RuntimeEnvironment.getApplication(), GsonUtil.getInstance().toObject(
                GsonUtil.getInstance().toJson(cloud.state.devices.get(LED)), DeviceModel.class));
        delegate.setListener(status);
        delegate.register();
        WifiControlTest.Done first = new WifiControlTest.Done();
        WifiControlTest.Done dropped = new WifiControlTest.Done();
        WifiControlTest.Done last = new WifiControlTest.Done();
        // All three sends fall within one second. The first goes out at once, the second is
        // replaced by the third, and the third waits for the clock to move on.
        delegate.send("{\"lightness\":\"1\"}", first);
        delegate.send("{\"lightness\":\"2\"}", dropped);
        delegate.send("{\"lightness\":\"3\",\"updateTime\":9}", last);
        await(() -> "complete".equals(first.result) && events.contains("message {\"lightness\":\"1\"}"));
        // The third send is still held back, because the clock has not yet passed a second.
        assertEquals(null, last.result);
        pass(1);
        await(() -> "complete".equals(last.result) && events.contains("message {\"lightness\":\"3\"}"));
        // The replaced send's callback never fires, and its value never reaches the listener.
        assertEquals(null, dropped.result);
        assertFalse(events.contains("message {\"lightness\":\"2\"}"));
        delegate.unregister();
    }

    @Test
    public void mqttClientPostsPushesOnTheBus() throws Exception {
        // Pushes arrive on the bus under the device ID joined with the subscription type, which is
        // the key registered here.
        RxManage.getInstance().register(LED + "TYPE_DEVICE_CONTROL", o -> events.add(((MessageBean) o).getType() + " " + ((MessageBean) o).getContent()));
        MqttClient.getInstance().subscribe(LED, "TYPE_DEVICE_CONTROL");
        // The error report arrives as a MessageBean of type 102 carrying the report's JSON.
        pushUntil(() -> ControlRoutes.report(cloud, LED, "error", "{\"fault\":3}"), () -> events.contains("102 {\"fault\":3}"));
        MqttClient.getInstance().publish(LED, "hello", (code, msg) -> events.add("published " + code));
        await(() -> events.contains("published 0"));
        MqttClient.getInstance().unsubscribe(LED, "TYPE_DEVICE_CONTROL");
        MqttClient.getInstance().disconnect();
        assertFalse(MqttClient.getInstance().isConnected());
        // Publishing while disconnected hands 32104 to the callback straight away, so no await is
        // needed before the check.
        MqttClient.getInstance().publish(LED, "hello", (code, msg) -> events.add("published " + code));
        assertTrue(events.contains("published 32104"));
        RxManage.getInstance().unregister(LED + "TYPE_DEVICE_CONTROL");
    }

    @Test
    public void aFailedProtocolFetchEndsTheUdpSession() throws Exception {
        // The last product added is the LED's, set up in startControl. Without its protocol, the
        // cloud answers the protocol fetch with 100022010.
        cloud.state.products.get(cloud.state.products.size() - 1).remove("protocol");
        DeviceApi.getInstance().connectDevice(led(), states);
        try {
            await(() -> cloud.calls.contains("/v1/protoManage/getProtocolListByProductId 100022010"));
            // Four seconds on the clock let the session act on the failed fetch. Afterwards no
            // device is connected, and UdpManager reports -1 as its port.
            pass(4);
            assertFalse(DeviceApi.getInstance().isDeviceConnected());
            assertEquals(-1, UdpManager.getInstance().getLocalPort());
        } finally {
            DeviceApi.getInstance().disconnectDevice(LED);
        }
    }

    /**
     * Turns each StateListener call into a tagged entry in events.
     */
    private final StateListener states = new StateListener() {
        @Override
        public void onCode(int code) {
            events.add("code " + code);
        }

        @Override
        public void onCodeMessage(int code, String msg) {
            events.add("code " + code + " " + msg);
        }

        @Override
        public void onInfo(String msg) {
            events.add("info " + msg);
        }

        @Override
        public void onWarn(String msg) {
            events.add("warn " + msg);
        }

        @Override
        public void onErrorText(String text) {
            events.add("error " + text);
        }
    };

    /**
     * Does the same for the demo delegate's callback. The send test reads its message entries.
     */
    private final BaseStatusCallback status = new BaseStatusCallback() {
        @Override
        protected void onMessage(String message) {
            events.add("message " + message);
        }

        @Override
        protected void onWarning(String warning) {
            events.add("warning " + warning);
        }

        @Override
        protected void onError(String error) {
            events.add("error " + error);
        }

        @Override
        protected void onOffline() {
            events.add("offline");
        }

        @Override
        protected void onOnline() {
            events.add("online");
        }

        @Override
        protected void onInfo(String info) {
            events.add("info " + info);
        }
    };
}
