/*
 * Reply carrying the administrators as ResolvedUser entries. They are ordered by their wrapped
 * user, and each one is written as a repeated admin element.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of RetrieveAdminsRequest.
 */
@XmlRootElement(name = "retrieve-admins-response")
public class RetrieveAdminsResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Left null until set; a null set writes no admin elements.
	 */
	private SortedSet<ResolvedUser> admins;

	@XmlElement(name = "admin")
	public SortedSet<ResolvedUser> getAdmins() {
		return admins;
	}

	public void setAdmins(SortedSet<ResolvedUser> admins) {
		this.admins = admins;
	}
}
