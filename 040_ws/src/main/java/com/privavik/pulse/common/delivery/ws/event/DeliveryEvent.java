package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An event the server publishes; clients poll for the events after the last sequence id they saw.
 */
public abstract class DeliveryEvent {

	private final EventType type;
	private long sequenceID;

	protected DeliveryEvent(EventType type) {
		this.type = type;
	}

	@XmlTransient
	public EventType getType() {
		return type;
	}

	@XmlAttribute(name = "sequence-id")
	public long getSequenceID() {
		return sequenceID;
	}

	public void setSequenceID(long sequenceID) {
		this.sequenceID = sequenceID;
	}

	/**
	 * Whether the event still stands (e.g. a running alert) and is also owed to clients that join
	 * later; a one-off notice is not.
	 */
	@XmlTransient
	public boolean isActive() {
		return false;
	}

	/**
	 * The copy of this event that goes to a client. Events that never change go as they are.
	 */
	public DeliveryEvent cloneForTransmission() {
		return this;
	}
}
