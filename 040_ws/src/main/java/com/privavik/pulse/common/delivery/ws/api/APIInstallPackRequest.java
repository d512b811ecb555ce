/*
 * Request object for installing a pack. It names the pack, its internal version and the source to
 * install from, and it gives its base class the reply type and the service path. Every value
 * travels as an XML attribute except the uploaded file identifier, which is a nested element.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Installs a software pack from an uploaded installer, a file on the server or an earlier pack
 * build.
 */
@XmlRootElement(name = "api-install-pack-request")
public class APIInstallPackRequest extends AuthenticatedWebServiceRequest<APIInstallPackResponse> {

	/**
	 * Relative path under the WSBUILD service type, held in one static object that every instance
	 * returns.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/pack/install");

	private String packID;
	private String versionInternal;
	private String packBuildID;
	private String installerFile;
	/**
	 * The field is primitive, so it is false unless it is set, and a missing attribute unmarshals
	 * as false.
	 */
	private boolean overwrite;
	private String requestID;
	/**
	 * Held as a nested element rather than an attribute because UploadedFileIdentifier is a
	 * structured type. It stays null unless it is set.
	 */
	private UploadedFileIdentifier uploadedAt;

	/**
	 * Returns the reply class. It must match the type argument given to
	 * AuthenticatedWebServiceRequest, because the reply is expected as that class.
	 */
	@Override
	public Class<APIInstallPackResponse> getResponseClass() {
		return APIInstallPackResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "pack-id")
	public String getPackID() {
		return packID;
	}

	public void setPackID(String packID) {
		this.packID = packID;
	}

	@XmlAttribute(name = "version-internal")
	public String getVersionInternal() {
		return versionInternal;
	}

	public void setVersionInternal(String versionInternal) {
		this.versionInternal = versionInternal;
	}

	@XmlAttribute(name = "pack-build-id")
	public String getPackBuildID() {
		return packBuildID;
	}

	public void setPackBuildID(String packBuildID) {
		this.packBuildID = packBuildID;
	}

	@XmlAttribute(name = "installer-file")
	public String getInstallerFile() {
		return installerFile;
	}

	public void setInstallerFile(String installerFile) {
		this.installerFile = installerFile;
	}

	@XmlAttribute(name = "overwrite")
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	@XmlAttribute(name = "request-id")
	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	@XmlElement(name = "uploaded-at")
	public UploadedFileIdentifier getUploadedAt() {
		return uploadedAt;
	}

	public void setUploadedAt(UploadedFileIdentifier uploadedAt) {
		this.uploadedAt = uploadedAt;
	}
}
