/*
 * Build-service request to library/thirdparty/import that names the library versions to take from
 * a zip uploaded beforehand, which it refers to by its UploadedFileIdentifier. Unlike the
 * single-version admin import, it carries a set of ThirdPartyLibraryVersion model objects and no
 * missing-artifact descriptors. Both fields are child elements, and the zip bytes do not travel in
 * this request.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Imports library versions from an uploaded export zip.
 */
@XmlRootElement(name = "import-third-party-library-request")
public class ImportThirdPartyLibraryRequest extends AuthenticatedWebServiceRequest<ImportThirdPartyLibraryResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "library/thirdparty/import");

	/**
	 * Duplicates are judged by ThirdPartyLibraryVersion's equals; a null set writes no versions
	 * wrapper.
	 */
	private Set<ThirdPartyLibraryVersion> versions;
	private UploadedFileIdentifier fileIdentifier;

	@Override
	public Class<ImportThirdPartyLibraryResponse> getResponseClass() {
		return ImportThirdPartyLibraryResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElementWrapper(name = "versions")
	@XmlElement(name = "version")
	public Set<ThirdPartyLibraryVersion> getVersions() {
		return versions;
	}

	public void setVersions(Set<ThirdPartyLibraryVersion> versions) {
		this.versions = versions;
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}
}
