/*
 * Build-area request posted to PATH. It names the pack, its three version parts and a request id,
 * and it points to the contents zip through uploadedAt. The strings travel as attributes of the
 * root element and the upload identifier as a child element; JAXB writes no attribute for a string
 * left null.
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
 * Builds a software pack from an uploaded zip of its contents.
 */
@XmlRootElement(name = "api-build-pack-request")
public class APIBuildPackRequest extends AuthenticatedWebServiceRequest<APIBuildPackResponse> {

	/**
	 * getWSRelativePath returns this constant, and WSPath.getFullURL joins it to the build area's
	 * prefix with one slash.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/pack/build");

	/**
	 * None of the strings is checked or parsed here; each is marshalled exactly as it was set.
	 */
	private String packID;
	private String versionInternal;
	private String versionPublic;
	private String versionQualifier;
	private String requestID;
	/**
	 * Refers to a file uploaded before this call. This class is not an IBinaryWebServiceRequest,
	 * so the zip itself never travels with this request.
	 */
	private UploadedFileIdentifier uploadedAt;

	@Override
	public Class<APIBuildPackResponse> getResponseClass() {
		return APIBuildPackResponse.class;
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

	@XmlAttribute(name = "version-public")
	public String getVersionPublic() {
		return versionPublic;
	}

	public void setVersionPublic(String versionPublic) {
		this.versionPublic = versionPublic;
	}

	@XmlAttribute(name = "version-qualifier")
	public String getVersionQualifier() {
		return versionQualifier;
	}

	public void setVersionQualifier(String versionQualifier) {
		this.versionQualifier = versionQualifier;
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
