/*
 * Adds a Package-Not-Available header when server licensing is not in order, and reuses one
 * decision for a minute across all requests. Calls inside that window read lastChecked and
 * responseHeader without locking. The first caller after the window takes the lock, checks again
 * and rebuilds the decision from LicensesServices.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public class LicenseHeaderProvider implements IHeaderProvider {

	private static final LicenseHeaderProvider instance = new LicenseHeaderProvider();

	public static LicenseHeaderProvider getInstance() {
		return instance;
	}

	/**
	 * Milliseconds of the last decision, where -1 makes the first call compute one; a null
	 * responseHeader means no header is sent.
	 */
	private long lastChecked = -1;
	private String responseHeader = null;

	private LicenseHeaderProvider() {

	}

	@Override
	public void addHeaders(String packageId, HttpServletResponse response) {

		/**
		 * Cache license status for 1 minute
		 */
		if (System.currentTimeMillis() < lastChecked + (1000 * 60)) {
			if (responseHeader != null) {
				response.setHeader("Package-Not-Available", responseHeader);
			}

			return;
		}

		// Checking again inside the lock means only one waiting thread recomputes; the others see
		// its new timestamp and reuse its result.
		synchronized (this) {
			// check within lock

			if (System.currentTimeMillis() < lastChecked + (1000 * 60)) {
				if (responseHeader != null) {
					response.setHeader("Package-Not-Available", responseHeader);
				}

				return;
			}

			responseHeader = null;

			Set<License> licenses = LicensesServices.getInstance().getServerLicenses();

			if (licenses == null || licenses.isEmpty()) {
				DeliveryLog.io().log(Level.WARNING, "Can not find licenses");
				responseHeader = "Secure Delivery Center license has expired";

			} else {

				boolean allExpired = false;
				long timeNow = System.currentTimeMillis();

				// Each license is judged only by its first LicenseServerEnablement: the labelled
				// continue skips its other enablements, and licenses without one are ignored.
				licnseIterator: for (License iterLicense : licenses) {

					for (LicenseEnablement enablement : iterLicense.getEnablements()) {

						if (enablement instanceof LicenseServerEnablement) {

							// A non-evaluation server enablement returns at once, which leaves
							// responseHeader null, so no header is sent for the next minute.
							if (!((LicenseServerEnablement) enablement).isEvaluation()) {
								lastChecked = System.currentTimeMillis();
								return; // We have an active license
							}

							// expiresOn is multiplied by 1000 before it is compared with
							// milliseconds, so 1,000,000 becomes 1,000,000,000 ms; one expired
							// evaluation license is enough to set the header.
							if (iterLicense.getExpiresOn() * 1000L < timeNow) {
								allExpired = true; // continue cycling to make
													// sure we don't have
													// another active license
							}
							continue licnseIterator;
						}
					}
				}

				if (allExpired) {
					this.responseHeader = "Secure Delivery Center license has expired";
				}
			}

			if (responseHeader != null) {
				response.setHeader("Package-Not-Available", responseHeader);
			}

			lastChecked = System.currentTimeMillis();
		}
	}

}
