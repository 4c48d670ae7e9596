package com.calsalio.thirdlogin.model.exception;

/**
 * A failed third-login call as ApiSubscriber hands it on: the code (HTTP status, result code or -1)
 * and the message to show.
 */
public class ApiException extends Exception {
    private final int code;
    private String displayMessage;

    public ApiException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }
}
