/*
 * Classifies a scanned code string by trying three decoders in a fixed order, and wraps the first
 * match in a HeTQrResultBean tagged with a kind constant. A slash-separated route ending in six
 * fields is tried first. Next comes a JSON object carried in the "param" query parameter of a URI,
 * then a 13-character string starting with "69". A decoder returns null when it does not match,
 * which hands control to the next one; if none match, the result is null.
 */
package com.calsalio.bind.logic.sdk.qr.parse.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.bind.logic.sdk.qr.bean.HeTQrResultBean;
import com.calsalio.bind.logic.sdk.qr.bean.QrCodeBean;
import com.calsalio.bind.logic.sdk.qr.parse.QrParser;
import com.calsalio.bind.logic.utils.BleWifiUtils;

/**
 * Description: 二维码解析实现
 */

public class QrParserImpl implements QrParser {
    /**
     * Kind tags stored in the result bean, so callers can tell which decoder produced it and what
     * payload type it holds.
     */
    public static final int KIND_URL = 0x000;
    public static final int KIND_JSON = 0x001;
    public static final int KIND_BARCODE = 0x002;
    public static final int KIND_RESERVED = 0x003;


    /**
     * The raw QrParser type makes this return Object; the value is always a HeTQrResultBean or
     * null.
     */
    @Override
    public Object parse(String str) {
        return parseResult(str);
    }



    /**
     * The input must not be null, because the route decoder splits it before any check. A route
     * with bind type 1 yields null there and still falls through to the JSON and barcode decoders.
     */
    public HeTQrResultBean parseResult(String str) {
        HeTQrResultBean hetQrResultBean = null;
        HeTQrResultBean json = null;
        HeTQrResultBean barCode = null;
        //1 判断是否为url解析出品类型
        json = parseDeviceCode(str);

        //2 解析json
        if (json == null) {
            json = parseJson(str);

            //3 判断是否为条形码
            if (json == null) {
                barCode = parseBarcode(str);
            }
        }

        if (json != null) {
            hetQrResultBean = json;

        } else if (barCode != null) {
            hetQrResultBean = barCode;

        } else {
            hetQrResultBean = null;
        }
        return hetQrResultBean;
    }

    /**
     * url为路由形式，首选方案
     */
    private HeTQrResultBean parseDeviceCode(String url) {
        HeTQrResultBean deviceCodeResult = null;
        String[] strings = url.split("/");
        int dataLength = 6;
        if (strings != null && strings.length > dataLength) {
            DeviceProductBean deviceBindCodeBean = new DeviceProductBean();
            int mac = strings.length - 1;
            int productSubtype = strings.length - 2;
            int deviceType = strings.length - 3;
            int brandId = strings.length - 4;
            int bindType = strings.length - 5;
            int qrCode = strings.length - 6;
            String deviceMac = strings[mac];
            String deviceSubtypeId = strings[productSubtype];
            String deviceTypeId = strings[deviceType];
            String productBrandId = strings[brandId];
            String bindIntType = strings[bindType];
            String qrCodeStr = strings[qrCode];

            //验证命名字段完整性
            if (qrCodeStr != null && qrCodeStr.equalsIgnoreCase("qrcode")) {
                deviceBindCodeBean.setDeviceMacAddr(deviceMac);
                // Non-numeric ids are skipped, leaving whatever value the bean already holds.
                if (deviceSubtypeId != null && BleWifiUtils.isNumeric(deviceSubtypeId)) {
                    deviceBindCodeBean.setDeviceSubtypeId(Integer.valueOf(deviceSubtypeId));
                }
                if (deviceTypeId != null && BleWifiUtils.isNumeric(deviceTypeId)) {
                    deviceBindCodeBean.setDeviceTypeId(Integer.valueOf(deviceTypeId));
                }
                if (productBrandId != null && BleWifiUtils.isNumeric(productBrandId)) {
                    deviceBindCodeBean.setBrandId(Integer.valueOf(productBrandId));
                }
                if (bindIntType != null && BleWifiUtils.isNumeric(bindIntType)) {
                    deviceBindCodeBean.setBindType(Integer.valueOf(bindIntType));
                }
                //验证命名字段完整性
                if (deviceBindCodeBean.getBindType() != 1) {
                    deviceBindCodeBean.setBindType(2);//ap配网类型
                    deviceBindCodeBean.setBindMode(BindMode.QRCODE);
                    deviceBindCodeBean.setModuleId(1);
                    deviceCodeResult = new HeTQrResultBean(KIND_URL, deviceBindCodeBean);

                }
            }


        }
        return deviceCodeResult;
    }

    private HeTQrResultBean parseJson(String url) {
        HeTQrResultBean hetQrResultBean = null;

        Uri uri = Uri.parse(url);
        String param = uri.isHierarchical() ? uri.getQueryParameter("param") : null;
        if (TextUtils.isEmpty(param)) {
            hetQrResultBean = null;
        } else {
            // Malformed JSON makes Gson throw, and nothing here catches it, so the exception
            // reaches the caller of parseResult.
            QrCodeBean qrCodeBean = new Gson().fromJson(param, QrCodeBean.class);
            if (qrCodeBean == null) {
                hetQrResultBean = null;
            } else {
                hetQrResultBean = new HeTQrResultBean(KIND_JSON, qrCodeBean);
            }
        }


        return hetQrResultBean;
    }

    private HeTQrResultBean parseBarcode(String str) {
        HeTQrResultBean hetQrResultBean = null;
        // Only strings of exactly 13 characters beginning with "69" match; the raw string is kept
        // as the payload.
        if (str != null && str.length() == 13 && str.startsWith("69")) {
            hetQrResultBean = new HeTQrResultBean(KIND_BARCODE, str);
        }
        return hetQrResultBean;
    }
}
