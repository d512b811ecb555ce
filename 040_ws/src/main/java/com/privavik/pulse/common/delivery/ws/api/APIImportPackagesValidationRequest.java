/*
 * Build-area request posted to PATH that carries only the identifier of an uploaded export zip;
 * the result comes back as APIImportPackagesValidationResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Checks that the packs and libraries the packages of an uploaded export zip need are on the
 * server.
 */
@XmlRootElement(name = "api-import-packages-validation-request")
public class APIImportPackagesValidationRequest extends
		AuthenticatedWebServiceRequest<APIImportPackagesValidationResponse> {

	/**
	 * getWSRelativePath returns this constant, so the server's registration and the client's post
	 * use one path.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/packages/validate");

	/**
	 * Only the identifier travels: this class is not an IBinaryWebServiceRequest, so the zip must
	 * already be on the server.
	 */
	private UploadedFileIdentifier exportZipFileIdentifier;

	@Override
	public Class<APIImportPackagesValidationResponse> getResponseClass() {
		return APIImportPackagesValidationResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "export-zip-file-identifier")
	public UploadedFileIdentifier getExportZipFileIdentifier() {
		return exportZipFileIdentifier;
	}

	public void setExportZipFileIdentifier(UploadedFileIdentifier exportZipFileIdentifier) {
		this.exportZipFileIdentifier = exportZipFileIdentifier;
	}
}
