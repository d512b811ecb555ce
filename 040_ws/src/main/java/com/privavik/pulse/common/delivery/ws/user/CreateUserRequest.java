/*
 * User creation request. getResponseClass tells the caller to read a CreateUserResponse, and PATH
 * addresses the request under WSADMIN. The user's details are the four JAXB attribute properties
 * below.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a user.
 */
@XmlRootElement(name = "create-user-request")
public class CreateUserRequest extends AuthenticatedWebServiceRequest<CreateUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/create");

	/**
	 * The identifier and the name are separate values, sent as user-id and user-name. JAXB leaves
	 * out any of these string attributes while it is null.
	 */
	private String userID;
	private String userName;
	private String password;
	/**
	 * Primitive, so it is always written to the message and is false unless set. A message read
	 * without the system-admin attribute also leaves it false.
	 */
	private boolean systemAdmin;

	@Override
	public Class<CreateUserResponse> getResponseClass() {
		return CreateUserResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "user-id")
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	@XmlAttribute(name = "user-name")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
