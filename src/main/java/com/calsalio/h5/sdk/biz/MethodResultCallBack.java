/*
 * Turns the host's result for a page send call into webInterface.success or webInterface.error,
 * using the ids given to send. A String result becomes the payload, while any other result, null
 * included, is replaced by the code as text.
 */
package com.calsalio.h5.sdk.biz;

import com.calsalio.h5.sdk.callback.IMethodCallBack;

class MethodResultCallBack implements IMethodCallBack {
    final String successCallbackId;
    final String errorCallbackId;
    final H5JavascriptBridge bridge;

    MethodResultCallBack(H5JavascriptBridge bridge, String successCallbackId, String errorCallbackId) {
        this.bridge = bridge;
        this.successCallbackId = successCallbackId;
        this.errorCallbackId = errorCallbackId;
    }

    @Override
    public void onSucess(int code, Object result) {
        // Code 0 is the only success on this path: onSucess(0, 5) sends success('0') to the
        // success id, while onSucess(3, "busy") sends error('busy') to the error id even though it
        // arrived as a success.
        if (code == 0) {
            if (result == null || !(result instanceof String)) {
                bridge.dispatchCallbackInternal(H5JavascriptBridge.SUCCESS_STATUS, String.valueOf(code), successCallbackId);
            } else {
                String info = (String) result;
                bridge.dispatchCallbackInternal(H5JavascriptBridge.SUCCESS_STATUS, info, successCallbackId);
            }

        } else {
            if (result == null || !(result instanceof String)) {
                bridge.dispatchCallbackInternal(H5JavascriptBridge.ERROR_STATUS, String.valueOf(code), errorCallbackId);
            } else {
                String info = (String) result;
                bridge.dispatchCallbackInternal(H5JavascriptBridge.ERROR_STATUS, info, errorCallbackId);
            }
        }
    }

    /**
     * Failures always use the error id, whatever the code: onFailed(-1, null) sends error('-1').
     */
    @Override
    public void onFailed(int code, Object result) {
        if (result == null || !(result instanceof String)) {
            bridge.dispatchCallbackInternal(H5JavascriptBridge.ERROR_STATUS, String.valueOf(code), errorCallbackId);
        } else {
            String info = (String) result;
            bridge.dispatchCallbackInternal(H5JavascriptBridge.ERROR_STATUS, info, errorCallbackId);
        }
    }
}
