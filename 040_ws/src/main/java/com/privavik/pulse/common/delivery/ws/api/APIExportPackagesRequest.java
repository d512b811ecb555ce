/*
 * Build-area request posted to PATH with the ids of the packages to export. The answer type,
 * APIExportPackagesResponse, is a BinaryWebServiceResponse, so the export comes back as a stream
 * with a length instead of as XML.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Exports delivery packages (by id) as one zip.
 */
@XmlRootElement(name = "api-export-packages-request")
public class APIExportPackagesRequest extends
		AuthenticatedWebServiceRequest<APIExportPackagesResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/packages/export");

	private SortedSet<String> deliveryPackages;

	@Override
	public Class<APIExportPackagesResponse> getResponseClass() {
		return APIExportPackagesResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * There is no wrapper element: each id becomes its own <delivery-package> child of the root,
	 * written in the set's sorted order and without duplicates.
	 */
	@XmlElement(name = "delivery-package")
	public SortedSet<String> getDeliveryPackages() {
		return deliveryPackages;
	}

	public void setDeliveryPackages(SortedSet<String> deliveryPackages) {
		this.deliveryPackages = deliveryPackages;
	}
}
