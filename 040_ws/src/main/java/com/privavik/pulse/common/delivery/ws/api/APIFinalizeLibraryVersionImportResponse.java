/*
 * Adds one boolean attribute, whether signing was scheduled, to the inherited status.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of the import: whether the site was scheduled for a signing check.
 */
@XmlRootElement(name = "api-finalize-library-version-import-response")
public class APIFinalizeLibraryVersionImportResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Primitive, so it is always marshalled, and it reads as false when the server never set it.
	 */
	private boolean signingScheduled;

	@XmlAttribute(name = "signing-scheduled")
	public boolean isSigningScheduled() {
		return signingScheduled;
	}

	public void setSigningScheduled(boolean signingScheduled) {
		this.signingScheduled = signingScheduled;
	}
}
