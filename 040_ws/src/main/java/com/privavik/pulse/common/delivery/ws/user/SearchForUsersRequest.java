/*
 * User search request. getResponseClass tells the caller to read a SearchForUsersResponse, and
 * PATH addresses the request at user/search under WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Finds the users whose id or name contains the query.
 */
@XmlRootElement(name = "search-for-users-request")
public class SearchForUsersRequest extends AuthenticatedWebServiceRequest<SearchForUsersResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/search");

	/**
	 * The text to match, sent as the query attribute. A null query is left out of the message.
	 */
	private String query;

	@Override
	public Class<SearchForUsersResponse> getResponseClass() {
		return SearchForUsersResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "query")
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
