/*
 * Calls each BindApi request against the cloud and checks both the decoded answer and what the
 * cloud stored or received. The requests cover product lookups, user info, binding in its three
 * parameter shapes, bind status and device detail, server and parameter config, device
 * authorisation and firmware reports. Each test relies on the login and catalogue set up by
 * BindTestBase.
 */
package com.calsalio.bind.logic.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bind.logic.BindTestBase;
import com.calsalio.bind.logic.bean.BindSucessBean;
import com.calsalio.bind.logic.bean.RouterBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Map;

/**
 * The cloud bind API (BindApi) against the stand-in cloud.
 */
public class BindApiTest extends BindTestBase {

    @Test
    public void productLookupByIdCodeBarcodeAndBoundMac() throws Exception {
        BindApi api = BindApi.getInstance();
        // A product id and a product code both find product 501. An unknown barcode returns code
        // 100022010 instead of data.
        assertEquals(501, await(api.queryProductByCode("501", null)).getData().getProductId());
        assertEquals(501, await(api.queryProductByCode(null, "LAMP-1")).getData().getProductId());
        assertEquals(501, await(api.queryProductByBarCode("6901234567892")).getData().getProductId());
        assertEquals(100022010, await(api.queryProductByBarCode("6900000000000")).getCode());

        // Of the two macs queried only the first is bound, so the map has one entry.
        await(api.bindDevice(device(502, 70, "A1B2C3D4E5F6")));
        Map macs = await(api.queryMacDevices("A1B2C3D4E5F6,001122334455")).getData();
        assertEquals(1, macs.size());
        // The product id reads as 502.0 because Gson decodes untyped JSON numbers into a raw Map
        // as Double.
        assertEquals(502.0, macs.get("A1B2C3D4E5F6"));
    }

    @Test
    public void userInfo() throws Exception {
        assertEquals("10000", await(BindApi.getInstance().queryUserInfo()).getUserId());
    }

    @Test
    public void bindInItsThreeParameterShapes() throws Exception {
        BindApi api = BindApi.getInstance();
        DeviceProductBean normal = device(501, 10, "AA0000000001");
        // The normal shape sends the bind code and leaves out the deviceId parameter.
        normal.setBindCode("code1234");
        BindSucessBean bound = await(api.bindDevice(normal));
        assertNotNull(bound.getUserKey());
        assertEquals("code1234", cloud.state.devices.get(bound.getDeviceId()).get("bindCode"));
        assertFalse(cloud.last.params.containsKey("deviceId"));

        // With product id 0, subtype 2 and BLE mode, the cloud finds the product from type,
        // subtype and brand, which here gives 502.
        DeviceProductBean byType = device(0, 10, "AA0000000002");
        byType.setDeviceSubtypeId(2);
        byType.setBindMode(BindMode.BLE);
        bound = await(api.bindDevice(byType));
        assertEquals(502, cloud.state.devices.get(bound.getDeviceId()).get("productId"));
        assertEquals("7", cloud.last.params.get("deviceBrandId"));

        // Module 1 with QRCODE mode sends an empty deviceId.
        DeviceProductBean other = device(501, 1, "AA0000000003");
        other.setBindMode(BindMode.QRCODE);
        await(api.bindDevice(other));
        assertEquals("", cloud.last.params.get("deviceId"));
        // Each of the three shapes created a device.
        assertEquals(3, cloud.state.devices.size());
    }

    @Test
    public void bindAndDeviceState() throws Exception {
        BindApi api = BindApi.getInstance();
        // For the same product and mac, the status is 0 before the bind and 1 after it.
        assertEquals(0, (int) await(api.queryBindStatus(501, "AA0000000004")));
        BindSucessBean bound = await(api.bindDevice(device(501, 10, "AA0000000004")));
        assertEquals(1, (int) await(api.queryBindStatus(501, "AA0000000004")));
        DeviceBean detail = await(api.queryDeviceDetail(bound.getDeviceId()));
        assertEquals("AA0000000004", detail.getMacAddress());
        assertEquals(501, detail.getProductId());
    }

    @Test
    public void serverAndParameterConfig() throws Exception {
        // The config and parameter values are set on the cloud directly, and the queries must
        // return them.
        cloud.state.bindConfig.put("serverIp", "127.0.0.1");
        cloud.state.bindConfig.put("serverPort", 1883);
        cloud.state.paramValues.put("calsalio", "ap-secret");
        ServerInfoBean server = await(BindApi.getInstance().queryServerInfo());
        assertEquals("127.0.0.1", server.getServerIp());
        assertEquals(1883, server.getServerPort());
        assertEquals("ap-secret", await(BindApi.getInstance().queryParamValueByName("calsalio")).getValue());
    }

    @Test
    public void deviceAuthorisation() throws Exception {
        await(BindApi.getInstance().bindDevice(device(501, 10, "AA0000000005")));
        // The product id is passed as a String. The answer carries the bound device's type and
        // mac.
        RouterBean router = await(BindApi.getInstance().queryRouter("AA0000000005", "501"));
        assertEquals(501, router.getProductId());
        assertEquals(5, router.getDeviceTypeId());
        assertEquals("AA0000000005", router.getDeviceMacAddr());
    }

    @Test
    public void firmwareVersionReport() throws Exception {
        BindSucessBean bound = await(BindApi.getInstance().bindDevice(device(501, 31, "AA0000000006")));
        // Only deviceId and brandId are filled in, parsed from JSON.
        DeviceProductBean product = new Gson().fromJson("{\"deviceId\":\"" + bound.getDeviceId() + "\",\"brandId\":7}", DeviceProductBean.class);
        ApiResult result = await(BindApi.getInstance().updateFirmware(product, "V1.2.3.4", 1));
        assertEquals(0, result.getCode());
        Map<String, String> report = cloud.state.firmware.get(0);
        assertEquals("123", report.get("mainVersion"));
        assertEquals("V1.2.3.4", report.get("extVersion"));
        assertEquals(bound.getDeviceId(), report.get("deviceId"));
    }
}
