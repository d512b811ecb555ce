/*
 * Holds optional settings for Windows, Linux and Mac. Each platform stays null until set, and the
 * has* methods report which ones are present so callers can skip the rest.
 */
package com.privavik.pulse.installer.model;

public class MPlatforms {
    private MWindowsPlatform windows;
    private MLinuxPlatform linux;
    private MMacPlatform mac;

    /**
     * Each has* check is just a null test on its field.
     */
    public boolean hasWindows() {
        return this.windows == null ? false : true;
    }

    public MWindowsPlatform getWindows() {
        return this.windows;
    }

    public void setWindows( MWindowsPlatform windows ) {
        this.windows = windows;
    }

    public boolean hasLinux() {
        return this.linux == null ? false : true;
    }

    public MLinuxPlatform getLinux() {
        return linux;
    }

    public void setLinux( MLinuxPlatform linux ) {
        this.linux = linux;
    }

    public boolean hasMac() {
        return this.mac == null ? false : true;
    }

    public MMacPlatform getMac() {
        return this.mac;
    }

    public void setMac( MMacPlatform mac ) {
        this.mac = mac;
    }

}
