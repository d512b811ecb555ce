package com.privavik.subscriptionmgmt.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivationCode {

    public static final int STD_FORMAT = 1;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    private int format = STD_FORMAT;
    private String systemId;
    private String licenseCode;
    private Date expirationDate;

    public static ActivationCode fromCode(String code) throws InvalidLicenseDataException {
        if (code == null || code.length() < 40)
            throw new InvalidLicenseDataException();
        int pos = 0;
        int format = Integer.parseInt(code.substring(pos, pos + 1));
        pos++;
        if (format != STD_FORMAT) {
            throw new InvalidLicenseDataException();
        }
        String systemId = code.substring(pos, pos + 19);
        pos += 19;
        int licenseCodeLen = Integer.parseInt(code.substring(pos, pos + 2));
        pos += 2;
        String licenseCode = code.substring(pos, pos + licenseCodeLen);
        pos += licenseCodeLen;
        String dateStr = code.substring(pos, pos + 6);
        Date expirationDate;
        try {
            expirationDate = DATE_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            throw new InvalidLicenseDataException("Corrupt activation code");
        }
        return new ActivationCode(format, systemId, licenseCode, expirationDate);
    }

    public ActivationCode(String systemId, String licenseCode, Date expirationDate) {
        this(STD_FORMAT, systemId, licenseCode, expirationDate);
    }

    public ActivationCode(int format, String systemId, String licenseCode, Date expirationDate) {
        super();
        this.format = format;
        this.systemId = systemId;
        this.licenseCode = licenseCode;
        this.expirationDate = expirationDate;
    }

    public int getFormat() {
        return format;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getLicenseCode() {
        return licenseCode;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(STD_FORMAT); // format
        sb.append(getSystemId()); // systemId
        sb.append(getLicenseCode().length()); // length of license code
        sb.append(getLicenseCode()); // license code
        sb.append(DATE_FORMAT.format(getExpirationDate())); // activation
        // code
        // expiration
        // date
        return sb.toString();
    }

}
