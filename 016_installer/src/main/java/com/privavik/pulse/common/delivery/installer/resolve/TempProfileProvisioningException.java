/*
 * Checked exception whose message names the temporary profile id that could not be registered.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

public class TempProfileProvisioningException extends Exception {
    private static final long serialVersionUID = -4848235014553431073L;

    public TempProfileProvisioningException(String profileId) {
        super("Can not registry the temporary profile " + profileId + " to the registry");
    }
}
