/*
 * Reply to the existence check, holding a set of ThirdPartyLibraryVersion elements inside an
 * existent-versions wrapper. Unlike the request's set of bare Version values, it holds model
 * objects.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "check-third-party-library-existence-response")
public class CheckThirdPartyLibraryExistenceResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Null until set, and a null set writes no wrapper, so readers should expect null as well as
	 * empty.
	 */
	private Set<ThirdPartyLibraryVersion> existentVersions;

	@XmlElementWrapper(name = "existent-versions")
	@XmlElement(name = "version")
	public Set<ThirdPartyLibraryVersion> getExistentVersions() {
		return existentVersions;
	}

	public void setExistentVersions(Set<ThirdPartyLibraryVersion> existentVersions) {
		this.existentVersions = existentVersions;
	}
}
