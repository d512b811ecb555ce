/*
 * Build-service request to library/thirdparty/check that names a library by id and the set of
 * versions to ask about, with its reply read as CheckThirdPartyLibraryExistenceResponse. The
 * versions travel as version elements inside a versions wrapper, each turned to text by
 * VersionXmlAdapter.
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
 * Asks which of the given versions of a third-party library the server holds.
 */
@XmlRootElement(name = "check-third-party-library-existence-request")
public class CheckThirdPartyLibraryExistenceRequest extends AuthenticatedWebServiceRequest<CheckThirdPartyLibraryExistenceResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "library/thirdparty/check");

	private String id;
	/**
	 * Being a Set, a version given twice is sent once; equality is that of OSGi Version, under
	 * which 1.0 and 1.0.0 are equal. A null set writes no versions wrapper.
	 */
	private Set<Version> versions;

	@Override
	public Class<CheckThirdPartyLibraryExistenceResponse> getResponseClass() {
		return CheckThirdPartyLibraryExistenceResponse.class;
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
