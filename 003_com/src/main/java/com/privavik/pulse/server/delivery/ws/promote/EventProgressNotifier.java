/*
 * Pushes status text and progress for an alert event through EventsService, dropping every update
 * once the alert has a stop time above zero.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import org.eclipse.core.runtime.Status;

public class EventProgressNotifier {

	private AlertEvent event;
	private final String alertTitle;
	
	public EventProgressNotifier(AlertEvent event, String alertTitle) {
		this.event = event;
		this.alertTitle = alertTitle;
	}
	
	protected void reportStatus(int integer, int max, String status) {
		if (event.getAlert().getStoppedAt() > 0) {
			return;
		}
		// The text is the bracketed counter, the status, then the title with no separator, e.g. 2,
		// 5, "Copying " and title "files" give "[2/5] Copying files".
		event.getAlert().setStatus(new Status(Status.INFO, Activator.PLUGIN_ID, "[" + integer + "/" + max + "] " + status + this.alertTitle));
		EventsService.getInstance().update(event);
	}
	
	protected void reportProgress(double percentage) {
		if (event.getAlert().getStoppedAt() > 0) {
			return;
		}
		event.getAlert().setProgress(percentage);
		EventsService.getInstance().update(event);
	}
}
