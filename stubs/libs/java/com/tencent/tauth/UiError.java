package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's error value (the QQ SDK is served by no registry).
 */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
