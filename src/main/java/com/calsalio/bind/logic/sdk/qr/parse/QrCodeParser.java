package com.calsalio.bind.logic.sdk.qr.parse;

import com.calsalio.bind.logic.sdk.qr.bean.QrCodeBean;

/**
 * Description: 二维码解析对象
 */

public interface QrCodeParser extends QrParser<QrCodeBean> {
}
