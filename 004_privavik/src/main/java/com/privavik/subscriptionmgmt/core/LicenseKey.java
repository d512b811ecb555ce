package com.privavik.subscriptionmgmt.core;

public class LicenseKey {

    private String licensee;
    private String code;

    public LicenseKey(String licensee, String code) {
        super();
        this.licensee = licensee;
        this.code = code;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getCode() {
        return code;
    }

}
