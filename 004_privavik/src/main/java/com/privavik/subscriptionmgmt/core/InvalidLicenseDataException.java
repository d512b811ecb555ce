package com.privavik.subscriptionmgmt.core;

public class InvalidLicenseDataException extends Exception {

    private static final long serialVersionUID = -7483091166875293926L;

    public InvalidLicenseDataException() {
        super();
    }

    public InvalidLicenseDataException(String message) {
        super(message);
    }

    public InvalidLicenseDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseDataException(Throwable cause) {
        super(cause);
    }

}
