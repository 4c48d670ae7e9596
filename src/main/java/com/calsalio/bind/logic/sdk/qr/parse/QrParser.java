/*
 * Contract for turning a scanned code string into a typed result.
 */
package com.calsalio.bind.logic.sdk.qr.parse;

/**
 * Description: 二维码解析对象
 */

public interface QrParser<T> {

    public T parse(String str);
}
