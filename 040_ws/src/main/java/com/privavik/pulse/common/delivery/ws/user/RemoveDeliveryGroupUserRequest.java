/*
 * Group removal request. getResponseClass tells the caller to read a
 * RemoveDeliveryGroupUserResponse, and PATH addresses the request at user/group/remove under
 * WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Removes a user from a delivery group.
 */
@XmlRootElement(name = "remove-delivery-group-user-request")
public class RemoveDeliveryGroupUserRequest extends
		AuthenticatedWebServiceRequest<RemoveDeliveryGroupUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/group/remove");

	/**
	 * Sent as the XML attributes group and user. A null value is left out of the message.
	 */
	private String group;
	private String user;

	@Override
	public Class<RemoveDeliveryGroupUserResponse> getResponseClass() {
		return RemoveDeliveryGroupUserResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "group")
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@XmlAttribute(name = "user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
