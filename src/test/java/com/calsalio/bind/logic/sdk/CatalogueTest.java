/*
 * Checks the product catalogue, hot products, the bind status poll, the H5 bind page and products
 * by module against the fake cloud from BindTestBase. Results and errors from every call go into
 * one list. Each wait is on that list reaching the next size, and each check reads the entry at
 * that position. The catalogue's stored tables and hot products are cleared before each test, so
 * the first load reaches the cloud.
 */
package com.calsalio.bind.logic.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.BindTestBase;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleManager;
import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;
import com.calsalio.bind.logic.bean.device.DeviceHotProductBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The product catalogue and its cache, hot products, the bind status poll, the H5 bind page and
 * products by module (sdk DeviceBindManager, DeviceBindLogic).
 */
public class CatalogueTest extends BindTestBase {

    /**
     * A new instance per test, but its stored data is also read through static DeviceAllDataBean
     * and DeviceHotProductBean methods, which is why emptyCache runs first.
     */
    private final DeviceBindManager catalogue = new DeviceBindManager();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void emptyCache() {
        catalogue.clearDeviceTables();
        catalogue.clearHotProducts();
    }

    @Test
    public void catalogueComesFromTheCloudThenFromItsCacheWhileUnchanged() throws Exception {
        catalogue.loadDeviceData(results::add, results::add);
        // Waits both for the callback and for the catalogue to be readable through
        // DeviceAllDataBean; the cloud answers with data version 1.
        waitFor(() -> results.size() == 1 && DeviceAllDataBean.getData("10000") != null);
        assertEquals(1, ((DeviceAllDataBean) results.get(0)).getDataVersion());

        catalogue.loadDeviceData(results::add, results::add);
        waitFor(() -> results.size() == 2);
        // The second load sends the stored version, "1", and the answer it gets is read back from
        // the cache.
        assertTrue(cloud.calls.contains("/v1/device/getDeviceType 0"));
        assertEquals("1", cloud.last.params.get("dataVersion"));
        DeviceAllDataBean cached = (DeviceAllDataBean) results.get(1);
        DeviceTypeIdBean type = cached.getDeviceTypeVos().get(0);
        assertEquals("Lamp", type.getDeviceTypeName());
        // The type's own product list holds only 501, while 502 is reached through the type's
        // brand list.
        assertEquals(501, type.getProduct().get(0).getProductId());
        assertEquals(1, type.getProduct().size());
        assertEquals(502, type.getBrand().get(0).getProduct().get(0).getProductId());
        // the BLE scan names devices after the catalogue's types
        assertEquals("Lamp", BleModuleManager.getInstance().getDeviceTypeId(5).getDeviceTypeName());
    }

    @Test
    public void hotProductsComeFromTheCacheFirstThenFromTheCloud() throws Exception {
        cloud.state.hotProducts.add(map("productId", 501, "productName", "Lamp"));
        cloud.state.hotProducts.add(map("productId", 502, "productName", "Lamp 2"));
        catalogue.loadHotProducts(results::add, results::add);
        // Two results arrive: first the empty cache, then the two products from the cloud.
        waitFor(() -> results.size() == 2 && DeviceHotProductBean.getDeviceHotTypes().size() == 2);
        assertEquals(0, ((List<?>) results.get(0)).size());
        assertEquals(2, ((List<?>) results.get(1)).size());

        results.clear();
        catalogue.loadHotProducts(results::add, results::add);
        // Read without waiting, because once cached the first answer is delivered before
        // loadHotProducts returns.
        assertEquals(2, ((List<?>) results.get(0)).size());
    }

    @Test
    public void bindStatusPollAnswersOnlyOnceBound() throws Exception {
        catalogue.subscribeStatus(501, "AA0000000011", results::add, results::add);
        waitFor(() -> cloud.calls.contains("/v1/device/isBind 0"));
        // Once the isBind call has been seen, idling the looper drains any pending answer, and
        // none may arrive for an unbound device.
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
        // After a real bind, a new subscription answers with the MAC exactly once.
        await(BindApi.getInstance().bindDevice(device(501, 10, "AA0000000011")));
        catalogue.subscribeStatus(501, "AA0000000011", results::add, results::add);
        waitFor(() -> results.size() == 1);
        assertEquals(list("AA0000000011"), results);
    }

    @Test
    public void bindPageUrlFromTheCloudsH5Host() throws Exception {
        cloud.state.paramValues.put("html5", "h5.example.com");
        DeviceProductBean product = device(501, 10, null);
        product.setBindType(2);
        catalogue.openBindPage(results::add, results::add, product);
        waitFor(() -> results.size() == 1);
        // The host comes from the cloud parameter html5 and is joined with a fixed path, with the
        // product's bindType and productId as query values.
        assertEquals("http://h5.example.com/manages/mobile/bindDevice/addDevice.html?bindType=2&productId=501", results.get(0));
    }

    @Test
    public void productsByModuleFromTypesAndBrands() throws Exception {
        DeviceBindLogic logic = BindManager.getInstance().getSdkAccount();
        logic.loadProducts(results::add, results::add);
        waitFor(() -> results.size() == 1);
        // The first product in the full list is 502, while the list for module 10 starts with 501.
        assertEquals(502, ((List<DeviceProductBean>) results.get(0)).get(0).getProductId());

        logic.loadProductsByModule(10, results::add, results::add);
        waitFor(() -> results.size() == 2);
        assertEquals(501, ((List<DeviceProductBean>) results.get(1)).get(0).getProductId());

        logic.loadProductsByModule(99, results::add, results::add);
        waitFor(() -> results.size() == 3);
        // A module with no products ends in an error whose message is "list is null".
        assertEquals("list is null", ((Exception) results.get(2)).getMessage());
    }
}
