package com.privavik.subscriptionmgmt.core;

import com.privavik.pulse2.common.util.StringUtil;

public class LicenseInspector {

    public static LicenseKeyDetails computeLicenseKeyDetails(LicenseKey licenseKey)
            throws InvalidLicenseDataException {
        LicenseInspector inspector = new LicenseInspector(licenseKey.getLicensee(), licenseKey.getCode());
        if (inspector.isKeyDecodeFailed()) {
            throw new InvalidLicenseDataException(inspector.getDecodeFailMsg());
        }
        LicenseKeyDetails details = new LicenseKeyDetails();
        details.setLicenseeNameLetter(inspector.licenseeNameLetter);
        details.setProductId(inspector.productId);
        details.setMajorVersion(inspector.majorVersion);
        details.setMinorVersion(inspector.minorVersion);
        details.setMaintOrTrialInd(inspector.maintOrTrialInd);
        details.getLicenseCount();
        details.setLicenseeNameLetter(inspector.licenseeNameLetter);
        return details;
    }

    protected String licensee;
    protected String licenseeNameLetter;
    protected String licenseKey;
    protected String productId;
    protected int majorVersion;
    protected int minorVersion;
    protected String maintOrTrialInd;
    protected int licenseCount;
    protected String expirationDate;

    private String licenseDescription;

    private boolean keyDecodeFailed;

    private String decodeFailMsg;

    public LicenseInspector(String licensee, String licenseKey) {
        super();
        this.licensee = licensee;
        this.licenseKey = licenseKey;
        populateLicenseFields();
    }

    private void populateLicenseFields() {
        this.licenseKey = StringUtil.performRot13(licenseKey);
        if (licenseKey.charAt(2) == 'L') {
            throw new IllegalArgumentException("Not supported in SDC context at this time");
        }
        String coreKey = licenseKey.substring(0, 21);
        int checksum;
        try {
            checksum = Integer.parseInt(licenseKey.substring(21, licenseKey.length()));
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure";
            return;
        }
        if (licensee != null) {
            int hashCode = LicenseGenerator
                    .computePositiveHashCode(coreKey
                            + "Decompiling this copyrighted software is a violation of both your license agreement and the Digital Millenium Copyright Act of 1998 (http://www.loc.gov/copyright/legislation/dmca.pdf). Under section 1204 of the DMCA, penalties range up to a $500,000 fine or up to five years imprisonment for a first offense. Think about it; pay for a license, avoid prosecution, and feel better about yourself."
                            + licensee);
            if (hashCode != checksum) {
                keyDecodeFailed = true;
                decodeFailMsg =  "Error: inconsistent licensee and key";
                return;
            }
        }
        int x = 0;
        try {
            licenseeNameLetter = licenseKey.substring(x, x + 1);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: counterfeit key";
            return;
        }
        x += 2;
        try {
            productId = licenseKey.substring(x, x + 4);
            majorVersion = Integer.parseInt(licenseKey.substring(x + 5, x + 6));
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ product.majorver";
            return;
        }
        try {
            minorVersion = Integer.parseInt(licenseKey.substring(x + 6, x + 8));
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ product.minorvers";
            return;
        }
        try {
            licenseCount = Integer.parseInt(licenseKey.substring(x + 8, x + 11));
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ license count";
            return;
        }
        try {
            expirationDate = licenseKey.substring(x + 12, x + 18);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ expiration date";
            return;
        }
        try {
            maintOrTrialInd = licenseKey.substring(x - 1, x);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ maint code";
            return;
        }

    }

    protected void populateLLicenseFields() {

        String code = licenseKey.replaceAll("\\-", "");
        String coreCode = code.substring(0, 13);

        int code1Len = Integer.parseInt(code.substring(13, 14).toLowerCase(), 34);
        int code2LengthPos = 13 + code1Len + 1;
        int code2Len = Integer.parseInt(code.substring(code2LengthPos, code2LengthPos + 1),
                34);
        if (code2Len != code.length()) {
            keyDecodeFailed = true;
            decodeFailMsg = "License key decode failed.  Code length was not correct; key is being ignored.";
            return;
        }

        int checksumStart = 14;
        int checkSumEnd = 14 + code1Len;
        int checkSum = Integer.parseInt(code.substring(checksumStart, checkSumEnd).toLowerCase(), 34);
        int hashCode = LicenseGenerator
                .computePositiveHashCode(coreCode
                        + "Decompiling this copyrighted software is a violation of both your license agreement and the Digital Millenium Copyright Act of 1998 (http://www.loc.gov/copyright/legislation/dmca.pdf). Under section 1204 of the DMCA, penalties range up to a $500,000 fine or up to five years imprisonment for a first offense. Think about it; pay for a license, avoid prosecution, and feel better about yourself."
                        + licensee);
        if (hashCode != checkSum) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: inconsistent licensee and key";
            return;
        }

        licenseeNameLetter = licensee.substring(0, 1);
        expirationDate = "501010";
        productId = "M1M1";

        try {
            majorVersion = Integer.parseInt(code.substring(7, 8).toLowerCase(), 34);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid major version";
            return;
        }
        minorVersion = 0;

        try {
            licenseCount = Integer.parseInt(code.substring(11, 13).toLowerCase(), 34);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            decodeFailMsg =  "Error: invalid key structure @ license count";
            return;
        }
        expirationDate = "500101";

        maintOrTrialInd = "N";
    }

    public String getLicenseDescription() {
        if (licenseDescription == null) {
            licenseDescription = keyDecodeFailed ? "\nLicensing Information: <INVALID FORMAT>"
                    : "\nLicensing Information" + "\nLicensee: " + licenseeNameLetter + "\nProduct ID: " + productId
                            + "\nVersion: " + majorVersion + "." + minorVersion + "\nNumber of licenses: "
                            + (licenseCount > 0 ? String.valueOf(licenseCount) : "Unlimited")
                            + (isTrialLicense() ? "\nTrial expiration date: 20" + expirationDate : "")
                            + (hasMaintenance() ? "\nMaintenance expiration date: 20" + expirationDate : "\nNo maintenance");
        }
        return licenseDescription;
    }


    public boolean keyDecodeFailed() {
        return keyDecodeFailed;
    }

    public boolean isTrialLicense() {
        return maintOrTrialInd.equalsIgnoreCase("T");
    }

    public boolean hasMaintenance() {
        return !isTrialLicense() && maintOrTrialInd.equalsIgnoreCase("Y");
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isKeyDecodeFailed() {
        return keyDecodeFailed;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getLicenseeNameLetter() {
        return licenseeNameLetter;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getProductId() {
        return productId;
    }

    public String getDecodeFailMsg() {
        return decodeFailMsg;
    }

}
