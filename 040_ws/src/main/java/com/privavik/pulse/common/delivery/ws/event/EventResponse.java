package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The events after the polled sequence id, and the latest sequence id to poll from next.
 */
@XmlRootElement(name = "event-response")
public class EventResponse extends AbstractDeliveryWebServiceResponse {

	private long latestSequenceID;
	private List<DeliveryEvent> events = new ArrayList<DeliveryEvent>();

	@XmlAttribute(name = "latest-sequence-id")
	public long getLatestSequenceID() {
		return latestSequenceID;
	}

	public void setLatestSequenceID(long latestSequenceID) {
		this.latestSequenceID = latestSequenceID;
	}

	/**
	 * The element name selects the event class on both read and write.
	 */
	@XmlElements({
		@XmlElement(name = "alert", type = AlertEvent.class),
		@XmlElement(name = "sync", type = SyncEvent.class),
		@XmlElement(name = "data-files-reset", type = DataFilesResetEvent.class),
		@XmlElement(name = "admin-changed", type = AdminChangedEvent.class),
		@XmlElement(name = "targeted-message", type = TargetedMessageEvent.class)
	})
	public List<DeliveryEvent> getEvents() {
		return events;
	}

	public void setEvents(List<DeliveryEvent> events) {
		this.events = events;
	}
}
