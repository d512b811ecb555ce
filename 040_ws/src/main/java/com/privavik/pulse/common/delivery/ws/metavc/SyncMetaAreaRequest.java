/*
 * Request for the metavc/sync call of the WSADMIN type, pairing a sync-type attribute with a
 * structure element built from a DirectoryStructure.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sends the client's directory structure and asks for a zip of what changed on the server.
 */
@XmlRootElement(name = "sync-meta-area-request")
public class SyncMetaAreaRequest extends AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/sync");

	private String syncType;
	private DirectoryStructure structure;

	/**
	 * Returns SyncMetaAreaResponse, a subclass of the generic BinaryWebServiceResponse, hence the
	 * wildcard in the return type; that subclass defines the SyncMetaError codes for this call.
	 */
	@Override
	public Class<? extends BinaryWebServiceResponse> getResponseClass() {
		return SyncMetaAreaResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * Like RetrieveMetaAreaRequest, this sends the sync type as a free string; nothing in this
	 * class restricts its values.
	 */
	@XmlAttribute(name = "sync-type")
	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	/**
	 * A null structure is simply omitted from the marshalled request.
	 */
	@XmlElement(name = "structure")
	public DirectoryStructure getStructure() {
		return structure;
	}

	public void setStructure(DirectoryStructure structure) {
		this.structure = structure;
	}
}
