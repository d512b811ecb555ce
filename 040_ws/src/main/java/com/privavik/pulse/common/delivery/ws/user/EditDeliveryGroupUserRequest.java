/*
 * Group member request in the user package. getResponseClass tells the caller to read an
 * EditDeliveryGroupUserResponse, and PATH addresses the request under WSADMIN. Group and user pick
 * the membership, and admin carries the flag's new value.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Changes a delivery group member's administrator flag.
 */
@XmlRootElement(name = "edit-delivery-group-user-request")
public class EditDeliveryGroupUserRequest extends
		AuthenticatedWebServiceRequest<EditDeliveryGroupUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/group/edit");

	private String group;
	private String user;
	/**
	 * Primitive, so it always goes out in the message. A request built without setAdmin(true)
	 * carries admin as false; the value can never be absent.
	 */
	private boolean admin;

	@Override
	public Class<EditDeliveryGroupUserResponse> getResponseClass() {
		return EditDeliveryGroupUserResponse.class;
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

	@XmlAttribute(name = "admin")
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
