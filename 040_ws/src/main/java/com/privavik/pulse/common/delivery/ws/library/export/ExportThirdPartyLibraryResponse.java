/*
 * Binary reply to an export request whose only XML field is the set of requested versions the
 * library does not hold, wrapped as mismatched-versions and converted by VersionXmlAdapter.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Streams the zip; a refused export comes back as XML instead, listing the requested versions
 * the library lacks.
 */
@XmlRootElement(name = "export-third-party-library-response")
public class ExportThirdPartyLibraryResponse extends BinaryWebServiceResponse {

	/**
	 * Null unless set, in which case no mismatched-versions wrapper is written, so check for null
	 * before reading it.
	 */
	private Set<Version> mismatchedVersions;

	@XmlElementWrapper(name = "mismatched-versions")
	@XmlElement(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Set<Version> getMismatchedVersions() {
		return mismatchedVersions;
	}

	public void setMismatchedVersions(Set<Version> mismatchedVersions) {
		this.mismatchedVersions = mismatchedVersions;
	}
}
