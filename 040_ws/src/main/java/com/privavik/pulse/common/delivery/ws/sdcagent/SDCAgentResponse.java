/*
 * Returns the packages found for an SDCAgentRequest, nested as package elements inside a packages
 * wrapper.
 */
package com.privavik.pulse.common.delivery.ws.sdcagent;

import com.privavik.pulse.common.delivery.model.sdcagent.SDCAgentPackage;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sdc-agent-response")
public class SDCAgentResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * No initial value, so this stays null until set; the set's own ordering decides the order of
	 * the package elements.
	 */
	private SortedSet<SDCAgentPackage> packages;

	@XmlElementWrapper(name = "packages")
	@XmlElement(name = "package")
	public SortedSet<SDCAgentPackage> getPackages() {
		return packages;
	}

	public void setPackages(SortedSet<SDCAgentPackage> packages) {
		this.packages = packages;
	}
}
