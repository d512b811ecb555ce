/*
 * One console notification as JAXB maps it: an id attribute plus optional alert and popup child
 * elements. Each child is null when the XML omits it. ServerRuntime holds a list of these under
 * console-notifications.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ConsoleNotification {

	private String id;
	private ConsoleNotificationAlert alert;
	private ConsoleNotificationPopup popup;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "alert")
	public ConsoleNotificationAlert getAlert() {
		return alert;
	}

	public void setAlert(ConsoleNotificationAlert alert) {
		this.alert = alert;
	}

	@XmlElement(name = "popup")
	public ConsoleNotificationPopup getPopup() {
		return popup;
	}

	public void setPopup(ConsoleNotificationPopup popup) {
		this.popup = popup;
	}

}
