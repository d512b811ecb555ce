/*
 * Gathers the result of checking each license entry read from a license pack jar; accept is called
 * once per entry. The flags build up across entries and are never reset. After a scan they tell
 * whether any entry was valid, was bound to another server, or was corrupt. License expirations in
 * seconds are converted to milliseconds.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.license.IJarEntryListener;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.io.InputStream;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.logging.Level;

public class ValidateLicensePackListener implements IJarEntryListener {

	private boolean validLicense = false;
	private boolean wrongServer = false;
	private boolean corruptLicense = false;
	private boolean validServerLicense = false;
	private String serverURL;
	private boolean isPaid = false;
	/**
	 * Stays -1 until an expired entry is seen, then holds the latest expiration among expired
	 * entries, in milliseconds; valid entries never change it.
	 */
	private long expirationDate = -1;
	
	public ValidateLicensePackListener(String serverURL) {
		this.serverURL = serverURL;
	}

	public boolean hasValidLicense() {
		return validLicense;
	}
	
	public boolean hasValidServerLicense() {
		return validServerLicense;
	}

	public boolean hasWrongServer() {
		return wrongServer;
	}
	
	public boolean hasCorruptLicense() {
		return corruptLicense;
	}
	
	public String getServerURL() {
		return serverURL;
	}
	
	public boolean isPaid() {
		return isPaid;
	}
	
	public long getExpirationDate() {
		return expirationDate;
	}
	
	public void accept(JarEntry entry, InputStream inputStream) {
		try {
			// The listener is an inner-class instance bound to the LicensesServices singleton and
			// receives the decoded license.
			LicensesServices.LicenseListener licenseListener = LicensesServices.getInstance().new LicenseListener();
			LicensesServices.getInstance().secureRead(inputStream, licenseListener);
			License license = licenseListener.getLicense();
			validateLicense(entry, license);
		} catch (Exception e) {
			// Any error while reading marks the pack corrupt but does not stop the other entries.
			DeliveryLog.io().log(Level.WARNING, "Corrupt license detected in licensepack: " + entry.getName(),
					e);
			corruptLicense = true;
		}
	}
	
	private void validateLicense(JarEntry entry, License license) {
		if (license == null) {
			DeliveryLog.io().log(Level.WARNING, "Missing/invalid license detected in licensepack: " + entry.getName());
			corruptLicense = true;
		} else if (!serverURL.equalsIgnoreCase(license.getServerURL())) {
			DeliveryLog.io().log(Level.WARNING, "Wrong server detected in licensepack: " + entry.getName() 
					+ "; licensepack server is " + license.getServerURL());
			wrongServer = true;
		} else {
			long now = System.currentTimeMillis();
			long licenseExpiration = license.getExpiresOn() * 1000L;
			// An expiration exactly equal to now counts as expired.
			if (licenseExpiration > now) {
				validLicense = true;
				
				if (license.getEnablements() != null) {
					for (LicenseEnablement enablement: license.getEnablements()) {
						if (enablement instanceof LicenseServerEnablement) {
							validServerLicense = true;
							// isPaid reflects the last server enablement seen, across all entries,
							// so later entries overwrite earlier ones.
							isPaid = !((LicenseServerEnablement)enablement).isEvaluation();
						}
					}
				}
			} else {
				DeliveryLog.io().log(Level.WARNING, "Expired license detected in licensepack, expiration date: " 
						+ new Date(licenseExpiration));
				if (licenseExpiration > expirationDate)
					expirationDate = licenseExpiration;
			}
		}
	}

}
