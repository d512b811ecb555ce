/*
 * Tests EventsService through its singleton. A new client, asking with -1 and true, is expected to
 * get only the events still standing. A client polling from a sequence id is expected to get every
 * event published or updated after that id.
 */
package com.privavik.pulse.server.delivery.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;

import java.util.List;

import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class EventsServiceTest {

	@Test
	void newClientsGetStandingEventsAndOthersWhatCameAfterTheirId() throws Exception {
		EventsService service = EventsService.getInstance();
		// This is the latest sequence id before anything is published, so the poll from it counts
		// only the two events published below.
		long before = service.receive(-1, 0, true).latestSequenceID;

		Alert alert = new Alert();
		alert.setStatus(new Status(Status.WARNING, "test", 42, "running", null));
		AlertEvent running = new AlertEvent();
		running.setAlert(alert);
		service.publish(running);
		service.publish(new SyncEvent());

		// Of the running alert and the sync event, only the alert is expected to reach a new
		// client; its status code 42 is what getEventsMatching finds it by.
		EventsService.Events late = service.receive(-1, 0, true);
		assertEquals(1, late.events.size());
		assertEquals(List.of(running), service.getEventsMatching(42));

		EventsService.Events polled = service.receive(before, 0, false);
		assertEquals(2, polled.events.size());
		assertEquals(late.latestSequenceID, polled.latestSequenceID);

		// Once stopped and updated, the alert is delivered again to a poller but no longer to a
		// new client.
		alert.setStoppedAt(System.currentTimeMillis());
		service.update(running);
		EventsService.Events afterUpdate = service.receive(polled.latestSequenceID, 0, false);
		assertEquals(1, afterUpdate.events.size());
		assertEquals(0, service.receive(-1, 0, true).events.size());
	}
}
