/*
 * Request for the rcp/discover call of the WSADMIN type. It sends package-name and request-id
 * attributes and a dependencies list of uri elements, and it is answered by
 * DiscoverRcpIDsResponse.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.net.URI;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the RCP ids on the sites of the given dependency URIs; sites not yet scanned are
 * scanned by a background task named by requestId.
 */
@XmlRootElement(name = "discover-rcp-ids-request")
public class DiscoverRcpIDsRequest extends DeliveryWebServiceRequest<DiscoverRcpIDsResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "rcp/discover");

	private String packageName;
	private String requestId;
	/**
	 * A plain Set, unlike the SortedSet fields of the other requests, so the order of the uri
	 * elements is whatever the chosen Set implementation iterates in; it stays null until set.
	 */
	private Set<URI> dependencyURIs;

	@Override
	public Class<DiscoverRcpIDsResponse> getResponseClass() {
		return DiscoverRcpIDsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "package-name")
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@XmlAttribute(name = "request-id")
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Each URI is written as its string form; a null set writes no dependencies wrapper, while an
	 * empty one writes an empty wrapper.
	 */
	@XmlElementWrapper(name = "dependencies")
	@XmlElement(name = "uri")
	public Set<URI> getDependencyURIs() {
		return dependencyURIs;
	}

	public void setDependencyURIs(Set<URI> dependencyURIs) {
		this.dependencyURIs = dependencyURIs;
	}
}
