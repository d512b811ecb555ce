/*
 * Request for the metavc/build call of the WSADMIN type, carrying one package guid as an attribute
 * of build-package-request and answered by the empty BuildPackageResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Builds the installers of a package's latest promotion.
 */
@XmlRootElement(name = "build-package-request")
public class BuildPackageRequest extends AuthenticatedWebServiceRequest<BuildPackageResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/build");

	private String guid;

	@Override
	public Class<BuildPackageResponse> getResponseClass() {
		return BuildPackageResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * Marshalled as an XML attribute; when guid is null the attribute is left out entirely.
	 */
	@XmlAttribute(name = "guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
