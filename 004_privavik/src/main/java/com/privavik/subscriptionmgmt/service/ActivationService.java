package com.privavik.subscriptionmgmt.service;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse2.common.util.StringUtil;
import com.privavik.subscriptionmgmt.core.ActivationCode;
import com.privavik.subscriptionmgmt.core.InvalidLicenseDataException;
import com.privavik.subscriptionmgmt.core.LicenseInspector;
import com.privavik.subscriptionmgmt.core.LicenseKey;
import com.privavik.subscriptionmgmt.core.LicenseKeyDetails;

import java.util.Date;
import java.util.Set;

/**
 * Activates a licence key for one system. The key must be one of the server's installed licences
 * (their "myeclipse.license.key" parameter); it is decoded and checked against that licence's
 * licensee, and the licence must not have expired. The activation data is the activation code of
 * the system for that key, valid until the licence expires.
 */
public class ActivationService {

    public static final String ERROR_MSG = "Activation is not available: this server holds no valid server licence";

    private final String code;
    private final String systemId;
    private final int mode;
    private final String ip;
    private final String host;
    private String productID;

    public ActivationService(String code, String systemId, int mode, String ip, String host) {
        this.code = code;
        this.systemId = systemId;
        this.mode = mode;
        this.ip = ip;
        this.host = host;
    }

    public ActivationStatus process() {
        LoggingSystem.info("Activation of " + code + " for system " + systemId + " from " + ip + " (" + host + "), mode " + mode);
        if (StringUtil.isNullOrEmpty(code) || StringUtil.isNullOrEmpty(systemId))
            return new ActivationStatus(ActivationStatus.INVALID_REQUEST, "An activation code and a system id are required", null);
        Set<License> licenses = LicensesServices.getInstance().getFilteredLicenses("myeclipse.license.key", code);
        if (licenses.isEmpty())
            return new ActivationStatus(ActivationStatus.UNKNOWN_CODE, "The activation code " + code + " is not known to this server", null);
        License license = licenses.iterator().next();
        LicenseKeyDetails details;
        try {
            details = LicenseInspector.computeLicenseKeyDetails(new LicenseKey(license.getParameter("myeclipse.licensee"), code));
        } catch (InvalidLicenseDataException e) {
            return new ActivationStatus(ActivationStatus.INVALID_CODE, e.getMessage(), null);
        }
        productID = details.getProductId();
        if (license.isExpired())
            return new ActivationStatus(ActivationStatus.EXPIRED_CODE, "The licence of " + code + " has expired", null);
        ActivationCode activation = new ActivationCode(systemId, code, new Date(license.getExpiresOn() * 1000));
        return new ActivationStatus(ActivationStatus.OK, null, activation.getCode());
    }

    /**
     * The product id of the activated key (e.g. E3SP), known once process() has decoded it.
     */
    public String getProductID() {
        return productID;
    }
}
