/*
 * Search reply whose matches are ResolvedUser entries, kept in user order and written as repeated
 * user elements.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of SearchForUsersRequest.
 */
@XmlRootElement(name = "search-for-users-response")
public class SearchForUsersResponse extends AbstractDeliveryWebServiceResponse {

	private SortedSet<ResolvedUser> users;

	@XmlElement(name = "user")
	public SortedSet<ResolvedUser> getUsers() {
		return users;
	}

	public void setUsers(SortedSet<ResolvedUser> users) {
		this.users = users;
	}
}
