/*
 * Exercises helpers that need no cloud: QrParserImpl on route URLs, JSON URLs, barcodes and
 * foreign text, plus the handler registry, BindCallbacks and DebugUtils. One test changes the
 * default time zone. The zone read when the test instance is built is therefore restored after
 * every test, so later tests do not depend on it.
 */
package com.calsalio.bind.logic.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.bind.logic.sdk.handler.ActionHandler;
import com.calsalio.bind.logic.sdk.qr.bean.HeTQrResultBean;
import com.calsalio.bind.logic.sdk.qr.bean.QrCodeBean;
import com.calsalio.bind.logic.sdk.qr.parse.impl.QrParserImpl;
import com.calsalio.bind.logic.utils.DebugUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * QR and barcode parsing, the handler registry, BindCallbacks and DebugUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class BindHelpersTest {

    private final QrParserImpl parser = new QrParserImpl();
    /**
     * Read when the instance is created, before any test changes the default, so restoreZone can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void routeFormReadsItsSegmentsFromTheEnd() {
        // After the fixed qrcode segment, the path holds the bind type segment 0, brand 5, type 6,
        // subtype 7 and finally the MAC.
        HeTQrResultBean result = parser.parseResult("https://qr.example.com/x/qrcode/0/5/6/7/AABBCCDDEEFF");
        assertEquals(QrParserImpl.KIND_URL, result.getKind());
        DeviceProductBean product = (DeviceProductBean) result.getData();
        assertEquals("AABBCCDDEEFF", product.getDeviceMacAddr());
        // Brand, type and subtype come straight from the path, while the parser sets bind type 2
        // and module 1 for a bind type segment of 0.
        assertEquals(Arrays.asList(5, 6, 7, 2, 1), Arrays.asList(product.getBrandId(), product.getDeviceTypeId(),
                product.getDeviceSubtypeId(), product.getBindType(), product.getModuleId()));
        assertEquals(BindMode.QRCODE, product.getBindMode());
        // the bind type segment decides: type 1 is not a device to configure by QR
        assertNull(parser.parseResult("https://qr.example.com/x/qrcode/1/5/6/7/AABBCCDDEEFF"));
        // A path without the qrcode segment is not read as the route form.
        assertNull(parser.parseResult("https://qr.example.com/x/other/0/5/6/7/AABBCCDDEEFF"));
    }

    @Test
    public void jsonFormBarcodeAndAnythingElse() {
        // The param value is URL-encoded JSON, {"productId":501,"mac":"A1B2"}, which becomes a
        // QrCodeBean.
        HeTQrResultBean json = (HeTQrResultBean) parser.parse("https://qr.example.com/bind?param=%7B%22productId%22%3A501%2C%22mac%22%3A%22A1B2%22%7D");
        assertEquals(QrParserImpl.KIND_JSON, json.getKind());
        assertEquals(501, ((QrCodeBean) json.getData()).getProductId());
        assertEquals("A1B2", ((QrCodeBean) json.getData()).getMac());

        HeTQrResultBean barcode = parser.parseResult("6901234567892");
        assertEquals(QrParserImpl.KIND_BARCODE, barcode.getKind());
        assertEquals("6901234567892", barcode.getData());
        // The same digits starting with 7 instead of 6 are rejected, and so are an ordinary web
        // link and a Wi-Fi join string.
        assertNull(parser.parseResult("7901234567892"));
        assertNull(parser.parseResult("https://example.com/page?x=1"));
        assertNull(parser.parseResult("WIFI:S:home;T:WPA;P:secret;;"));
    }

    @Test
    public void handlerRegistryKeepsTheLastHandlerOfEachType() {
        HandlerRegistry registry = new HandlerRegistry();
        ActionHandler first = handler(1, 2);
        ActionHandler second = handler(2, null);
        registry.register(first);
        registry.register(second);
        // A null handler is ignored, as the count of two below shows.
        registry.register(null);
        // first supports types 1 and 2, and second supports 2; type 2 goes to the handler
        // registered last, while type 1 stays with first.
        assertSame(first, registry.find(1));
        assertSame(second, registry.find(2));
        // second lists null among its types, yet a lookup of null still finds nothing.
        assertNull(registry.find(null));
        assertEquals(2, registry.getHandlers().size());
    }

    @Test
    public void bindCallbacksForwardToTheirListeners() {
        BindCallbacks callbacks = new BindCallbacks();
        final List<Object> heard = new ArrayList<>();
        // Sent before any listener is set, so it is dropped without an error and never reaches
        // heard.
        callbacks.notifySuccess("lost");
        callbacks.setSuccessListener(heard::add);
        callbacks.setErrorListener(heard::add);
        callbacks.setProductsListener(heard::add);
        callbacks.notifySuccess("ok");
        callbacks.notifyError("err");
        callbacks.notifyProducts();
        assertEquals(Arrays.asList("ok", "err"), heard.subList(0, 2));
        // notifyProducts with no arguments delivers an empty DeviceProductBean array.
        assertEquals(0, ((DeviceProductBean[]) heard.get(2)).length);
    }

    @Test
    public void debugHexAndTimeZones() {
        // Each byte becomes two lowercase hex digits followed by a space, including after the last
        // byte.
        assertEquals("0a ff ", DebugUtils.toHexString(new byte[]{0x0A, (byte) 0xFF}));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("+0530", DebugUtils.timezoneOffsetString());
        // For +05:30 the result is 330, that is 5 × 60 + 30, so the value is in minutes; at
        // GMT-05:00 it is -300.
        assertEquals("330", DebugUtils.timezoneOffsetSeconds());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        assertEquals("-0500", DebugUtils.timezoneOffsetString());
        assertEquals("-300", DebugUtils.timezoneOffsetSeconds());
    }

    private static ActionHandler handler(final Integer... types) {
        return new ActionHandler() {
            @Override
            public Iterable<Integer> getSupportedTypes() {
                return Arrays.asList(types);
            }
        };
    }
}
