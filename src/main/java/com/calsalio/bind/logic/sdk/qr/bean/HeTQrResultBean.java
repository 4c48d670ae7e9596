package com.calsalio.bind.logic.sdk.qr.bean;

/**
 * What a scanned code turned out to be: its kind (QrParserImpl.KIND_*) and the parsed data (a
 * DeviceProductBean, a QrCodeBean or the barcode text).
 */
public class HeTQrResultBean {
    private final int kind;
    private final Object data;

    public HeTQrResultBean(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    public int getKind() {
        return kind;
    }

    public Object getData() {
        return data;
    }
}
