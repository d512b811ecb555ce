/*
 * Request for the metavc/retrieve call of the WSADMIN type, carrying only a sync-type attribute.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the whole meta area as a zip.
 */
@XmlRootElement(name = "retrieve-meta-area-request")
public class RetrieveMetaAreaRequest extends AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/retrieve");

	private String syncType;

	/**
	 * Through the wildcard, this request names RetrieveMetaAreaResponse, whose RetrieveMetaError
	 * enum lists the codes for this call, while the generic type stays BinaryWebServiceResponse.
	 */
	@Override
	public Class<? extends BinaryWebServiceResponse> getResponseClass() {
		return RetrieveMetaAreaResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "sync-type")
	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}
}
