/*
 * Request for the pack/delete call of the WSBUILD type, sent as
 * delete-software-pack-version-request with request-id, id and version attributes and answered by
 * DeleteSoftwarePackVersionResponse.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Schedules the removal of a pack version; the outcome comes as an alert on the background task
 * named by requestId.
 */
@XmlRootElement(name = "delete-software-pack-version-request")
public class DeleteSoftwarePackVersionRequest extends AuthenticatedWebServiceRequest<DeleteSoftwarePackVersionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "pack/delete");

	/**
	 * An identifier chosen by the caller and carried through as an attribute; this class neither
	 * generates nor validates it.
	 */
	private String requestId;
	private String id;
	private Version version;

	@Override
	public Class<DeleteSoftwarePackVersionResponse> getResponseClass() {
		return DeleteSoftwarePackVersionResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "request-id")
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * An OSGi Version is not a simple type, so it cannot sit in an XML attribute by itself;
	 * VersionXmlAdapter converts it in both directions, and a null version leaves the attribute
	 * out.
	 */
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}
