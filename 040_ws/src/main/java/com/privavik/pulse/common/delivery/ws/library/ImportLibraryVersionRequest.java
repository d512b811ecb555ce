/*
 * Admin request for library/version/import that joins three parts: the library version to create,
 * the identifier of a zip the client uploaded beforehand, and descriptors for artifacts the
 * version lacks. The upload has to exist first so that there is an UploadedFileIdentifier to put
 * in fileIdentifier, because this request carries no bytes itself. All three parts are child
 * elements of the root.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.MissingArtifactDescriptor;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Imports a library version from an uploaded zip.
 */
@XmlRootElement(name = "import-library-version-request")
public class ImportLibraryVersionRequest extends AuthenticatedWebServiceRequest<ImportLibraryVersionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "library/version/import");

	private ThirdPartyLibraryVersion versionToImport;
	private UploadedFileIdentifier fileIdentifier;
	/**
	 * Stays null unless set, and JAXB then writes no missing-descriptors wrapper at all, whereas
	 * an empty list writes an empty wrapper.
	 */
	private List<MissingArtifactDescriptor> missingDescriptors;

	@Override
	public Class<ImportLibraryVersionResponse> getResponseClass() {
		return ImportLibraryVersionResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * Serialized as the version element rather than under the field's own name.
	 */
	@XmlElement(name = "version")
	public ThirdPartyLibraryVersion getVersionToImport() {
		return versionToImport;
	}

	public void setVersionToImport(ThirdPartyLibraryVersion versionToImport) {
		this.versionToImport = versionToImport;
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	@XmlElementWrapper(name = "missing-descriptors")
	@XmlElement(name = "missing-descriptor")
	public List<MissingArtifactDescriptor> getMissingDescriptors() {
		return missingDescriptors;
	}

	public void setMissingDescriptors(List<MissingArtifactDescriptor> missingDescriptors) {
		this.missingDescriptors = missingDescriptors;
	}
}
