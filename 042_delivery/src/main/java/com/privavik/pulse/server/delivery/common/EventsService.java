package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.server.delivery.api.ServerEventsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's event queue. Each published or updated event gets the next sequence id; clients
 * poll for the events after the last id they saw, and server listeners are told at once. The
 * latest events are kept, and events that still stand (running alerts) are kept until they are
 * over, so a client that joins late still gets them.
 */
public class EventsService implements ServerEventsService {

	private static final int KEPT_EVENTS = 500;

	private static final EventsService instance = new EventsService();

	/**
	 * Events after a client's sequence id, and the id to send on the next poll.
	 */
	public static class Events {
		public long latestSequenceID;
		public List<DeliveryEvent> events;
	}

	private final LinkedList<DeliveryEvent> events = new LinkedList<DeliveryEvent>();
	private final List<ServerDeliveryEventListener> listeners = new CopyOnWriteArrayList<ServerDeliveryEventListener>();

	/**
	 * Starts at the time of start, so ids keep growing across restarts of the server.
	 */
	private long lastSequenceID = System.currentTimeMillis();

	public static EventsService getInstance() {
		return instance;
	}

	public void publish(DeliveryEvent event) {
		synchronized (this) {
			queue(event);
		}
		tellListeners(event);
	}

	/**
	 * The event changed (e.g. an alert's status or progress): it goes out again under a new
	 * sequence id.
	 */
	public void update(DeliveryEvent event) {
		synchronized (this) {
			events.remove(event);
			queue(event);
		}
		tellListeners(event);
	}

	private void queue(DeliveryEvent event) {
		event.setSequenceID(++lastSequenceID);
		events.add(event);
		if (events.size() > KEPT_EVENTS) {
			for (Iterator<DeliveryEvent> iterator = events.iterator(); iterator.hasNext();) {
				if (!iterator.next().isActive()) {
					iterator.remove();
					break;
				}
			}
		}
		notifyAll();
	}

	private void tellListeners(DeliveryEvent event) {
		for (ServerDeliveryEventListener listener : listeners) {
			try {
				listener.received(event);
			} catch (Throwable t) {
				Logger.getLogger(EventsService.class.getName()).log(Level.SEVERE,
						"Unable to notify listener " + listener + " about event " + event, t);
			}
		}
	}

	/**
	 * The alert events kept whose status has the given code.
	 */
	public synchronized List<AlertEvent> getEventsMatching(int code) {
		List<AlertEvent> result = new ArrayList<AlertEvent>();
		for (DeliveryEvent event : events) {
			if (event instanceof AlertEvent && ((AlertEvent) event).getAlert().getStatus() != null
					&& ((AlertEvent) event).getAlert().getStatus().getCode() == code) {
				result.add((AlertEvent) event);
			}
		}
		return result;
	}

	/**
	 * The events after previousSequenceID, waiting up to maxWait milliseconds for one unless
	 * nonBlocking. A client that has seen nothing yet (a negative id) gets the events that still
	 * stand.
	 */
	public synchronized Events receive(long previousSequenceID, long maxWait, boolean nonBlocking)
			throws InterruptedException {
		long until = System.currentTimeMillis() + maxWait;
		if (previousSequenceID >= 0 && !nonBlocking) {
			long wait;
			while (previousSequenceID >= lastSequenceID && (wait = until - System.currentTimeMillis()) > 0) {
				wait(wait);
			}
		}
		Events result = new Events();
		result.latestSequenceID = lastSequenceID;
		result.events = new ArrayList<DeliveryEvent>();
		for (DeliveryEvent event : events) {
			if (previousSequenceID < 0 ? event.isActive() : event.getSequenceID() > previousSequenceID) {
				result.events.add(event.cloneForTransmission());
			}
		}
		return result;
	}

	public void addListener(ServerDeliveryEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ServerDeliveryEventListener listener) {
		listeners.remove(listener);
	}
}
