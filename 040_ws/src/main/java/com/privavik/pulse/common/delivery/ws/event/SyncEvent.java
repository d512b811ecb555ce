package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The server's data changed; clients synchronize. The originator is the client whose change caused
 * it (none for a full sync).
 */
public class SyncEvent extends DeliveryEvent {

	private String originatorID;

	public SyncEvent() {
		super(EventType.SYNC);
	}

	public SyncEvent(String originatorID) {
		this();
		this.originatorID = originatorID;
	}

	@XmlAttribute(name = "originator-id")
	public String getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(String originatorID) {
		this.originatorID = originatorID;
	}
}
