/*
 * User edit request. getResponseClass tells the caller to read an EditUserResponse, and PATH
 * addresses the request under WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Changes a user's name, password or system administrator flag.
 */
@XmlRootElement(name = "edit-user-request")
public class EditUserRequest extends AuthenticatedWebServiceRequest<EditUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/edit");

	/**
	 * id picks the user to change. name, password and systemAdmin carry the values to store. The
	 * string attributes are omitted while they are null.
	 */
	private String id;
	private String name;
	private String password;
	/**
	 * Primitive, so the flag is always sent and is false unless set. A caller that only changes
	 * the name must still set the current flag value.
	 */
	private boolean systemAdmin;

	@Override
	public Class<EditUserResponse> getResponseClass() {
		return EditUserResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * Exposed as the XML attribute id through the getID and setID pair.
	 */
	@XmlAttribute(name = "id")
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlAttribute(name = "system-admin")
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}
}
