/*
 * Reply that holds the library version returned for a prepare request, as one nested element.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The library version to fill in and import.
 */
@XmlRootElement(name = "api-prepare-library-version-import-response")
public class APIPrepareLibraryVersionImportResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Null until it is set. A reply without a library-version element leaves it null.
	 */
	private ThirdPartyLibraryVersion libraryVersion;

	@XmlElement(name = "library-version")
	public ThirdPartyLibraryVersion getLibraryVersion() {
		return libraryVersion;
	}

	public void setLibraryVersion(ThirdPartyLibraryVersion libraryVersion) {
		this.libraryVersion = libraryVersion;
	}
}
