/*
 * Group membership request in the user package. getResponseClass tells the caller to read the
 * answer as an AddDeliveryGroupUserResponse. getWSRelativePath addresses the request at PATH,
 * under the WSADMIN service type.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Adds a user to a delivery group.
 */
@XmlRootElement(name = "add-delivery-group-user-request")
public class AddDeliveryGroupUserRequest extends
		AuthenticatedWebServiceRequest<AddDeliveryGroupUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/group/add");

	/**
	 * The group and the user travel as the XML attributes group and user. JAXB writes no attribute
	 * for a null value, so a name left unset is simply missing from the message.
	 */
	private String group;
	private String user;

	@Override
	public Class<AddDeliveryGroupUserResponse> getResponseClass() {
		return AddDeliveryGroupUserResponse.class;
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
