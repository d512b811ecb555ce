/*
 * Plain holder for the parts of a decoded licence key: licensee name letter, product id, major and
 * minor version, maintenance-or-trial indicator and licence count. Only the product id and the
 * licence count can be read back.
 */
package com.privavik.subscriptionmgmt.core;

/**
 * What a licence key says, as LicenseInspector decodes it.
 */
public class LicenseKeyDetails {

    private String licenseeNameLetter;
    private String productId;
    private int majorVersion;
    private int minorVersion;
    private String maintOrTrialInd;
    /**
     * No setter for this field exists here, so it stays at the int default of 0 unless something
     * else sets it.
     */
    private int licenseCount;

    public void setLicenseeNameLetter(String licenseeNameLetter) {
        this.licenseeNameLetter = licenseeNameLetter;
    }

    /**
     * Null until setProductId is called.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setMaintOrTrialInd(String maintOrTrialInd) {
        this.maintOrTrialInd = maintOrTrialInd;
    }

    public int getLicenseCount() {
        return licenseCount;
    }
}
