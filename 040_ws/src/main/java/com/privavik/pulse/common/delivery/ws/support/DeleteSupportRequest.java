/*
 * Asks the support/delete endpoint of the WSBUILD service to delete support bundles named by id.
 * The reply, DeleteSupportResponse, clears its success flag when some bundle could not be deleted,
 * while the others are still deleted.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Deletes support bundles.
 */
@XmlRootElement(name = "delete-support-request")
public class DeleteSupportRequest extends AuthenticatedWebServiceRequest<DeleteSupportResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "support/delete");

	/**
	 * Each id goes out as a bundle element inside a bundles wrapper; the Set sends a repeated id
	 * only once.
	 */
	private Set<String> bundlesToDelete;

	@Override
	public Class<DeleteSupportResponse> getResponseClass() {
		return DeleteSupportResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElementWrapper(name = "bundles")
	@XmlElement(name = "bundle")
	public Set<String> getBundlesToDelete() {
		return bundlesToDelete;
	}

	public void setBundlesToDelete(Set<String> bundlesToDelete) {
		this.bundlesToDelete = bundlesToDelete;
	}
}
