/*
 * Build-service request to library/thirdparty/export with the same shape as the existence check: a
 * library id attribute and a wrapped set of version elements converted by VersionXmlAdapter. Its
 * reply type extends BinaryWebServiceResponse rather than the plain XML response base.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Asks for a zip of the given versions of a third-party library.
 */
@XmlRootElement(name = "export-third-party-library-request")
public class ExportThirdPartyLibraryRequest extends AuthenticatedWebServiceRequest<ExportThirdPartyLibraryResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "library/thirdparty/export");

	private String id;
	/**
	 * A duplicate version is collapsed by Set equality before sending; versions the library lacks
	 * come back in the reply's mismatchedVersions.
	 */
	private Set<Version> versions;

	@Override
	public Class<ExportThirdPartyLibraryResponse> getResponseClass() {
		return ExportThirdPartyLibraryResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElementWrapper(name = "versions")
	@XmlElement(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Set<Version> getVersions() {
		return versions;
	}

	public void setVersions(Set<Version> versions) {
		this.versions = versions;
	}
}
