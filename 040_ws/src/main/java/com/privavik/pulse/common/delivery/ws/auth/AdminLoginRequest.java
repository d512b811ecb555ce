/*
 * Sign-in request carrying a user name and password as XML attributes. It extends
 * DeliveryWebServiceRequest rather than the authenticated base, and it expects AdminLoginResponse
 * from the login path of the WSADMIN service.
 */
package com.privavik.pulse.common.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signs in to the admin web services with a user name and password.
 */
@XmlRootElement(name = "admin-login-request")
public class AdminLoginRequest extends DeliveryWebServiceRequest<AdminLoginResponse> {

	/**
	 * One shared path object, so every instance reports the same path.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "auth/login");

	private String username;
	private String password;

	@Override
	public Class<AdminLoginResponse> getResponseClass() {
		return AdminLoginResponse.class;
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
