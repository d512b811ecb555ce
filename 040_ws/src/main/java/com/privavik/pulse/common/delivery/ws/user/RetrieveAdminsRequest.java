/*
 * Request with no parameters of its own. getResponseClass points to RetrieveAdminsResponse, and
 * PATH addresses the request at user/admins under WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lists the system and delivery group administrators.
 */
@XmlRootElement(name = "retrieve-admins-request")
public class RetrieveAdminsRequest extends AuthenticatedWebServiceRequest<RetrieveAdminsResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/admins");

	@Override
	public Class<RetrieveAdminsResponse> getResponseClass() {
		return RetrieveAdminsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}
}
