/*
 * Page context for admin views. It adds license usage, computed by the license helper on each
 * call, and a readable label for an Eclipse IStatus severity.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.server.delivery.ws.license.LicenseUsage;
import com.privavik.pulse.server.delivery.ws.license.LicenseUsageHelper;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;

public class AdminContext extends AbstractContext {

    
    public SortedSet<LicenseUsage> getLicensesUsage() {
        return LicenseUsageHelper.getInstance().calculateLicensesUsage();
    }
    
    public String getPrettySeverity( int severity ) {
        switch( severity ) {
        case IStatus.OK:
            return "OK";
        case IStatus.INFO:
            return "Info";
        case IStatus.WARNING:
            return "Warning";
        case IStatus.ERROR:
            return "Error";
        case IStatus.CANCEL:
            return "Cancel";
        }
        // A severity that matches none of the five constants gives an empty string.
        return "";
    }
}
