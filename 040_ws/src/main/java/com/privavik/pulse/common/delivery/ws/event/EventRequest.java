package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Polls for the events after the given sequence id. The server holds the call until there are
 * some (up to 200 s) unless it is non-blocking.
 */
@XmlRootElement(name = "event-request")
public class EventRequest extends AuthenticatedWebServiceRequest<EventResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "events");

	private long previousSequenceID = -1;
	private boolean nonBlocking;

	@Override
	public Class<EventResponse> getResponseClass() {
		return EventResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * Longer than the server may hold the call.
	 */
	@Override
	public int getTimeout() {
		return 5 * 60 * 1000;
	}

	@XmlAttribute(name = "previous-sequence-id")
	public long getPreviousSequenceID() {
		return previousSequenceID;
	}

	public void setPreviousSequenceID(long previousSequenceID) {
		this.previousSequenceID = previousSequenceID;
	}

	@XmlAttribute(name = "non-blocking")
	public boolean isNonBlocking() {
		return nonBlocking;
	}

	public void setNonBlocking(boolean nonBlocking) {
		this.nonBlocking = nonBlocking;
	}
}
