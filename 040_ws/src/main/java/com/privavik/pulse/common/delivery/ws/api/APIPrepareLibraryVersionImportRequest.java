/*
 * Request to prepare a third-party library version for import. A single field names the library
 * and accepts either of its identifiers, and a second field carries an OSGi version. It expects
 * APIPrepareLibraryVersionImportResponse from the library prepare path of the WSBUILD service.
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
 * Checks that a version of a third-party library (by id or title) may be imported, and gets it
 * described.
 */
@XmlRootElement(name = "api-prepare-library-version-import-request")
public class APIPrepareLibraryVersionImportRequest extends
		AuthenticatedWebServiceRequest<APIPrepareLibraryVersionImportResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/library/prepare");

	/**
	 * One attribute serves both lookup forms, and the request does not mark which form it holds.
	 */
	private String guidOrName;
	private Version version;

	@Override
	public Class<APIPrepareLibraryVersionImportResponse> getResponseClass() {
		return APIPrepareLibraryVersionImportResponse.class;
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

	/**
	 * JAXB reads and writes the Version only through VersionXmlAdapter, which converts it to and
	 * from the attribute text.
	 */
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}
