/*
 * Request to remove versions of a third-party library. A single identifier field names the
 * library, and the request carries both a specific OSGi version and a count of unused versions to
 * keep; the request itself does not enforce which of the two is used. It expects
 * APIRemoveLibraryVersionsResponse from the library remove path of WSBUILD.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Removes one version of a third-party library, or all but the given number of its unused versions.
 */
@XmlRootElement(name = "api-remove-library-versions-request")
public class APIRemoveLibraryVersionsRequest extends
		AuthenticatedWebServiceRequest<APIRemoveLibraryVersionsResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/library/remove");

	private String guidOrName;
	/**
	 * Converted to and from attribute text by VersionXmlAdapter.
	 */
	private Version version;
	/**
	 * The field is a primitive int, so it is 0 unless set and reads as 0 when the attribute is
	 * missing. Nothing here rejects negative values.
	 */
	private int numberOfUnusedVersionsToKeep;

	@Override
	public Class<APIRemoveLibraryVersionsResponse> getResponseClass() {
		return APIRemoveLibraryVersionsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "guid-or-name")
	public String getGuidOrName() {
		return guidOrName;
	}

	public void setGuidOrName(String guidOrName) {
		this.guidOrName = guidOrName;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "number-of-unused-versions-to-keep")
	public int getNumberOfUnusedVersionsToKeep() {
		return numberOfUnusedVersionsToKeep;
	}

	public void setNumberOfUnusedVersionsToKeep(int numberOfUnusedVersionsToKeep) {
		this.numberOfUnusedVersionsToKeep = numberOfUnusedVersionsToKeep;
	}
}
