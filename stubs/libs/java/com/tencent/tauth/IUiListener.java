package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's result listener (the QQ SDK is served by no registry): one of the three
 * methods is called once the QQ app answers a request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
