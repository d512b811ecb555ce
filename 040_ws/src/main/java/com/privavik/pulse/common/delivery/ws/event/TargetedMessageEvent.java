package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A progress message of a server job, for the client that started it (the target is the request
 * id that client chose).
 */
public class TargetedMessageEvent extends DeliveryEvent {

	private String target;
	private String message;

	public TargetedMessageEvent() {
		super(EventType.TARGETED_MESSAGE);
	}

	@XmlAttribute(name = "target")
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
