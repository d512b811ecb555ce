package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlValue;

/**
 * The alert text a console notification shows in the admin console.
 */
public class ConsoleNotificationAlert {

	private String message;

	@XmlValue
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
