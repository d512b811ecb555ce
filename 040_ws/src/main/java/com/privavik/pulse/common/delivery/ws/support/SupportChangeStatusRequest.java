/*
 * Gives one new status to a group of support bundles at the support/status endpoint of the WSBUILD
 * service. A single status attribute applies to every id in the set, so bundles that need
 * different statuses need separate requests.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Gives support bundles a new status.
 */
@XmlRootElement(name = "support-change-status-request")
public class SupportChangeStatusRequest extends AuthenticatedWebServiceRequest<SupportChangeStatusResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "support/status");

	/**
	 * Written as an attribute by the enum constant's name, so renaming a
	 * DeliverySupportBundleStatus constant changes the value sent.
	 */
	private DeliverySupportBundleStatus status;
	/**
	 * Nested as id elements inside a support-ids wrapper; a Set sends each id only once, and a
	 * null set leaves the wrapper out.
	 */
	private Set<String> supportIds;

	@Override
	public Class<SupportChangeStatusResponse> getResponseClass() {
		return SupportChangeStatusResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "status")
	public DeliverySupportBundleStatus getStatus() {
		return status;
	}

	public void setStatus(DeliverySupportBundleStatus status) {
		this.status = status;
	}

	@XmlElementWrapper(name = "support-ids")
	@XmlElement(name = "id")
	public Set<String> getSupportIds() {
		return supportIds;
	}

	public void setSupportIds(Set<String> supportIds) {
		this.supportIds = supportIds;
	}
}
