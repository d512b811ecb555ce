package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The server's data files were reset (its sequence went out of step with them); clients start over
 * from the server's data.
 */
public class DataFilesResetEvent extends DeliveryEvent {

	private String originatorID;

	public DataFilesResetEvent() {
		super(EventType.DATA_FILES_RESET);
	}

	public DataFilesResetEvent(String originatorID) {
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
