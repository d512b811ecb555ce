/*
 * Password request in the user package. getResponseClass tells the caller to read an
 * AdminChangePasswordResponse, and getWSRelativePath addresses the request at PATH under WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets a user's password.
 */
@XmlRootElement(name = "admin-change-password-request")
public class AdminChangePasswordRequest extends
		AuthenticatedWebServiceRequest<AdminChangePasswordResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/password");

	/**
	 * Both values travel as plain XML attributes of the request element, the new password
	 * included. Either one is omitted from the message while it is null.
	 */
	private String username;
	private String password;

	@Override
	public Class<AdminChangePasswordResponse> getResponseClass() {
		return AdminChangePasswordResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "username")
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlAttribute(name = "password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
