/*
 * User deletion request. getResponseClass tells the caller to read a DeleteUserResponse, and PATH
 * addresses the request under WSADMIN.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Deletes a user.
 */
@XmlRootElement(name = "delete-user-request")
public class DeleteUserRequest extends AuthenticatedWebServiceRequest<DeleteUserResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/delete");

	/**
	 * The user is named only by username. The numeric codes for a refused deletion are declared in
	 * DeleteUserResponse.DeleteAdminError.
	 */
	private String username;

	@Override
	public Class<DeleteUserResponse> getResponseClass() {
		return DeleteUserResponse.class;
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
}
