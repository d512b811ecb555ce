/*
 * Request that carries a principal package and a standalone flag to the admin service at
 * delegation/principal. It is marshalled as XML, with the target as a child element and the flag
 * as an attribute. getResponseClass names PrincipalPackageChangesResponse as the type the reply is
 * read into. getWSRelativePath returns the shared PATH constant, so every instance addresses the
 * same endpoint.
 */
package com.privavik.pulse.common.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the target package principal with its delegation policy or, with convertToStandalone,
 * makes it standalone again.
 */
@XmlRootElement(name = "principal-package-changes-request")
public class PrincipalPackageChangesRequest extends AuthenticatedWebServiceRequest<PrincipalPackageChangesResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "delegation/principal");

	private PrincipalPackage target;
	/**
	 * Defaults to false, so a request without the attribute marks the target principal rather than
	 * making it standalone.
	 */
	private boolean convertToStandalone;

	@Override
	public Class<PrincipalPackageChangesResponse> getResponseClass() {
		return PrincipalPackageChangesResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "target")
	public PrincipalPackage getTarget() {
		return target;
	}

	public void setTarget(PrincipalPackage target) {
		this.target = target;
	}

	@XmlAttribute(name = "convert-to-standalone")
	public boolean isConvertToStandalone() {
		return convertToStandalone;
	}

	public void setConvertToStandalone(boolean convertToStandalone) {
		this.convertToStandalone = convertToStandalone;
	}
}
