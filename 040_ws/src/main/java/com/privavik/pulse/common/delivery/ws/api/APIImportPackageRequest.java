/*
 * Build-area request posted to PATH. It points to an uploaded export zip and carries an optional
 * promote flag, and only whether that flag is present decides promotion.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Imports the delivery packages of an uploaded export zip, promoting them when asked.
 */
@XmlRootElement(name = "api-import-package-request")
public class APIImportPackageRequest extends
		AuthenticatedWebServiceRequest<APIImportPackageResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/packages/import");

	private UploadedFileIdentifier fileIdentifier;
	/**
	 * Only null versus non-null matters; shouldPromote never looks at what the FlagValue holds.
	 */
	private FlagValue promote;

	@Override
	public Class<APIImportPackageResponse> getResponseClass() {
		return APIImportPackageResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	@XmlElement(name = "promote")
	public FlagValue getPromote() {
		return promote;
	}

	public void setPromote(FlagValue promote) {
		this.promote = promote;
	}

	/**
	 * Returns true for any non-null FlagValue. If promote is left unset, no <promote> element is
	 * sent and the packages are not promoted.
	 */
	public boolean shouldPromote() {
		return promote != null;
	}
}
