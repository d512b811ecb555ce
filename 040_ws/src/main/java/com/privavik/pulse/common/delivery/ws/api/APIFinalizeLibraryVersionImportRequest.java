/*
 * Build-area request posted to PATH. It pairs the description of the library version to create
 * with the identifier of an update-site zip uploaded earlier, and it sends both as child elements.
 * The server answers with APIFinalizeLibraryVersionImportResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Imports an uploaded update-site zip as the given library version.
 */
@XmlRootElement(name = "api-finalize-library-version-import-request")
public class APIFinalizeLibraryVersionImportRequest extends
		AuthenticatedWebServiceRequest<APIFinalizeLibraryVersionImportResponse> {

	/**
	 * getWSRelativePath returns this constant; the client posts to its full URL under the build
	 * area's prefix.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/library/finalize");

	/**
	 * The version the imported site is recorded as; it is marshalled as the nested
	 * <version-to-import> element.
	 */
	private ThirdPartyLibraryVersion versionToImport;
	/**
	 * Refers to a file uploaded before this call, so this request carries no bytes of the zip
	 * itself.
	 */
	private UploadedFileIdentifier uploadIdentifier;

	@Override
	public Class<APIFinalizeLibraryVersionImportResponse> getResponseClass() {
		return APIFinalizeLibraryVersionImportResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "version-to-import")
	public ThirdPartyLibraryVersion getVersionToImport() {
		return versionToImport;
	}

	public void setVersionToImport(ThirdPartyLibraryVersion versionToImport) {
		this.versionToImport = versionToImport;
	}

	@XmlElement(name = "upload-identifier")
	public UploadedFileIdentifier getUploadIdentifier() {
		return uploadIdentifier;
	}

	public void setUploadIdentifier(UploadedFileIdentifier uploadIdentifier) {
		this.uploadIdentifier = uploadIdentifier;
	}
}
