package com.privavik.subscriptionmgmt.core;

public class IDEPlatformInfo {

    public static final IDEPlatformInfo ECLIPSE1 = new IDEPlatformInfo("Eclipse", 1, 'E');
    public static final IDEPlatformInfo ECLIPSE2 = new IDEPlatformInfo("Eclipse", 2, 'E');
    public static final IDEPlatformInfo ECLIPSE3 = new IDEPlatformInfo("Eclipse", 3, 'E');
    public static final IDEPlatformInfo WSAD4 = new IDEPlatformInfo("WSAD", 4, 'W');
    public static final IDEPlatformInfo WSAD5 = new IDEPlatformInfo("WSAD", 5, 'W');
    public static final IDEPlatformInfo MOBIONE = new IDEPlatformInfo("MOBIONE", 1, 'M');


    private String name;
    private int majorVersion;
    private char platformCode;

    public IDEPlatformInfo(String name, int majorVersion, char platformCode) {
        super();
        this.name = name;
        this.majorVersion = majorVersion;
        this.platformCode = platformCode;
    }

    public String getFullName() {
        return getName() + getMajorVersion();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public String getName() {
        return name;
    }

    public char getPlatformCode() {
        return platformCode;
    }

}
