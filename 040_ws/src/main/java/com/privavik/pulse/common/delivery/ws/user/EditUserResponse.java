/*
 * Reply to EditUserRequest. Its nested enum maps each named refusal to a fixed number.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of EditUserRequest.
 */
@XmlRootElement(name = "edit-user-response")
public class EditUserResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Status codes of a refused edit.
	 */
	public enum EditUserError {
		UNKNOWN(1), LAST_ADMIN(2);

		private final int code;

		private EditUserError(int code) {
			this.code = code;
		}

		/**
		 * Returns the number given at construction: 1 for UNKNOWN and 2 for LAST_ADMIN.
		 */
		public int code() {
			return code;
		}
	}
}
