package com.privavik.subscriptionmgmt.service;

/**
 * The outcome of an activation request: a status code (OK, or why the request was refused), the
 * activation data when it succeeded, and a message for the requester when it did not.
 */
public class ActivationStatus {

    public static final int OK = 0;
    public static final int INVALID_REQUEST = 1;
    public static final int UNKNOWN_CODE = 2;
    public static final int INVALID_CODE = 3;
    public static final int EXPIRED_CODE = 4;

    private final int statusCode;
    private final String message;
    private final String data;

    public ActivationStatus(int statusCode, String message, String data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isOK() {
        return statusCode == OK;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
