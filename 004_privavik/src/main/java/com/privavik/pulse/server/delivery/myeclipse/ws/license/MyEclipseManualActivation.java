/*
 * Runs a manual activation for a system and user and returns the code the user types in, or null.
 * The status data from ActivationService is encrypted with the key of the first non-expired server
 * license, then formatted by ManualActivationEncoder. When the product id maps to a license group,
 * the activation is stored in ManuallyAssignedLicenses, license usage is updated and rechecked,
 * and a "metrics" publish is scheduled if usage changed.
 */
package com.privavik.pulse.server.delivery.myeclipse.ws.license;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.ManuallyAssignedLicense;
import com.privavik.pulse.common.delivery.model.license.ManuallyAssignedLicenseGroup;
import com.privavik.pulse.common.delivery.model.license.ManuallyAssignedLicenses;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.license.LicenseExtraFiles;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.license.CheckLicensesUsage;
import com.privavik.pulse.server.delivery.ws.license.LicenseUsageHelper;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.subscriptionmgmt.service.ActivationService;
import com.privavik.subscriptionmgmt.service.ActivationStatus;
import com.privavik.subscriptionmgmt.util.Encryptor;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.Path;

@SuppressWarnings("restriction")
public class MyEclipseManualActivation {

	/**
	 * Manually activate a license. If successful, the encoded activation code
	 * will be returned, otherwise null.
	 */
	public static String activate(String activationKey, String systemID,
			String userName) throws Exception {
		ActivationService activationService = null;
		ActivationStatus activationStatus = null;
		
		// Errors from the activation service are logged and swallowed; activationStatus then stays
		// null, so the method ends up returning null instead of throwing.
		try {
			activationService = new ActivationService(activationKey, systemID,
					2, "0.0.0.0", "");
			activationStatus = activationService.process();
		} catch( Exception e ) {
			DeliveryLog.io().log(Level.WARNING,"Failed manual activation attempt for system "+systemID+" for user "+userName+": "+e);
		}
		
		// The server-license check runs even after a failed activation, so a missing license is
		// logged in either case.
		License serverLicense = getValidServerLicense(LicensesServices
				.getInstance().getServerLicenses());
		if (serverLicense == null) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to manually activate MyEclipse; no server license");
			return null;
		} else {
			byte[] privateKey = serverLicense
					.getDecorator(LicenseExtraFiles.class, null)
					.getExtraFile("privatekey");

			if (activationStatus != null && activationStatus.isOK()) {
				// The status string's bytes, in the platform default charset, are encrypted with
				// the key loaded from the license's "privatekey" extra file.
				Cipher cipher = Cipher.getInstance("rsa");
				cipher.init(Cipher.ENCRYPT_MODE, Encryptor.getKey(privateKey));
				String encoded = ManualActivationEncoder.encode(cipher
						.doFinal(activationStatus.getData().getBytes()));
				// If no group matches, nothing is recorded or republished, but the encoded code is
				// still returned.
				String groupId = determineLicenseGroup(activationService, activationStatus);
				if( groupId != null ) {
					recordManualActivation(groupId, systemID, userName, encoded);
					//update the license usage so the manual activation gets published
					boolean changed = LicenseUsageHelper.getInstance().updateLicenseUsage(groupId, null);
					//and reconfigure 
					new CheckLicensesUsage().check();
					// A publish is scheduled only when the usage update reports a change.
					if( changed ) {
						new ScanAndPublishJob(null, new String[] { "metrics" }).schedule();
					}
				}
				return encoded;
			} else {
				if (activationStatus != null && activationStatus.getMessage() != null) {
					DeliveryLog.io().log(
							Level.WARNING,
							"Unable to manually activate MyEclipse; "
									+ activationStatus.getMessage());
				}
				return null;
			}
		}
	}
	
	/**
	 * Suffixes are checked in the order SS, SL, SB, SP; for example, a product id ending in "SB"
	 * maps to "MyEclipse Blue". Any other suffix is logged and gives null.
	 */
	private static String determineLicenseGroup(
			ActivationService activationService, ActivationStatus activationStatus) {
		String productID = activationService.getProductID();
		if( productID.endsWith("SS") ) {
			return "MyEclipse Spring";
		} else if( productID.endsWith("SL")) {
			return "MyEclipse Bling";
		} else if( productID.endsWith("SB")) {
			return "MyEclipse Blue";
		} else if( productID.endsWith("SP")) {
			return "MyEclipse Professional";
		} else {
			DeliveryLog.io().log(Level.WARNING, "Unable to determine license group for "+productID);
			return null;
		}
		
	}
	
	/**
	 * The store is created if absent, with non-VC path "metrics", and the group is found or
	 * created by id. A license is appended unless the same system id and user name already exist
	 * there; in that case the stored code is kept unchanged. The store is saved only when
	 * something changed, and is always unlocked. Any exception is logged and not rethrown, so
	 * activate still returns its code.
	 */
	private static void recordManualActivation(String id, String systemId, String username, String encoded) {
		try {
			ModelTransaction t = new ModelTransaction();
			try {
				boolean changed = false;
				ManuallyAssignedLicenses licenses = t.getImmutable(ManuallyAssignedLicenses.class, null);
				if( licenses == null ) {
					changed = true;
					licenses = new ManuallyAssignedLicenses();
					licenses.setNonVCPath(new Path("metrics"));
				}
				if( licenses.getLicenseGroups() == null ) {
					licenses.setLicenseGroups( new TreeSet<ManuallyAssignedLicenseGroup>() );
				}
				ManuallyAssignedLicenseGroup group = null;
				for( ManuallyAssignedLicenseGroup existing : licenses.getLicenseGroups() ) {
					if( id.equals(existing.getId())) {
						group = existing;
						break;
					}
				}
				if( group == null ) {
					changed = true;
					group = new ManuallyAssignedLicenseGroup();
					group.setId(id);
					licenses.getLicenseGroups().add(group);
				}
				if( group.getLicenses() == null ) {
					group.setLicenses(new ArrayList<ManuallyAssignedLicense>());
				}
				boolean found = false;
				for( ManuallyAssignedLicense license : group.getLicenses() ) {
					if( systemId.equals(license.getSystemID()) && username.equals(license.getUserName()) ) {
						found = true;
						break;
					}
				}
				if( !found ) {
					changed = true;
					ManuallyAssignedLicense license = new ManuallyAssignedLicense();
					// Stored as one line; decode ignores the dashes anyway.
					license.setActivationCode(encoded.replace('\n', '-'));
					license.setAssignedOn(System.currentTimeMillis());
					license.setSystemID(systemId);
					license.setUserName(username);
					group.getLicenses().add(license);
				}
				if( changed ) {
					t.saveImmutable(licenses);
				}
			} finally {
				t.unlock();
			}
		} catch( Exception e ) {
			
			DeliveryLog.io().log(Level.WARNING, "Unable to record manual activation of MyEclipse", e);
		}
		
	}
	
    /**
     * Returns the first non-expired license in the set's iteration order, or null.
     */
    private static License getValidServerLicense(Set<License> licenses) {
        if (licenses == null || licenses.isEmpty()) {
            return null;
        }

        for (License license : licenses) {
            if (!license.isExpired()) {
                return license;
            }
        }

        return null;
    }


}
