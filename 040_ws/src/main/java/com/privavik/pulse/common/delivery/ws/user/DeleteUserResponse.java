package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of DeleteUserRequest.
 */
@XmlRootElement(name = "delete-user-response")
public class DeleteUserResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Status codes of a refused user creation or deletion.
	 */
	public enum DeleteAdminError {
		UNKNOWN(1), LAST_ADMIN(2), IN_USE(3);

		private final int code;

		private DeleteAdminError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}
	}
}
