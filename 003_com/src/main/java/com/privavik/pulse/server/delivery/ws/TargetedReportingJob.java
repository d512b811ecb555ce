/*
 * Base for reporting jobs that send every progress or error text to one fixed target. Each call
 * formats the text with MessageFormat, publishes it as a targeted message event through the shared
 * events service, and then writes the same text to the delivery I/O log.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.text.MessageFormat;
import java.util.logging.Level;

public abstract class TargetedReportingJob extends
		EventReportingJob {

	private String messageTarget;

	/**
	 * The target is assigned before the null check, but a null target still makes the constructor
	 * throw.
	 */
	public TargetedReportingJob(String name,String messageTarget) {
		super(name);
		this.messageTarget = messageTarget;
		if(messageTarget==null)
			throw new IllegalArgumentException("messageTarget must not be null");
	}

	public void message(String message, Object... args) {
		// MessageFormat fills {n} slots from args and treats single quotes as escapes, so a
		// literal apostrophe must be doubled; e.g. ("Copied {0} files", 3) gives "Copied 3 files".
		String text = MessageFormat.format(message, args);
		TargetedMessageEvent event = new TargetedMessageEvent();
		event.setMessage(text);
		event.setTarget(messageTarget);
		EventsService.getInstance().publish(event);
		DeliveryLog.io().log(Level.INFO, text);
	}

	/**
	 * The published event carries only the text, as in message; the exception goes only into the
	 * log record, which is written at INFO level.
	 */
	public void error(Exception e, String message, Object... args) {
		String text = MessageFormat.format(message, args);
		TargetedMessageEvent event = new TargetedMessageEvent();
		event.setMessage(text);
		event.setTarget(messageTarget);
		EventsService.getInstance().publish(event);
		DeliveryLog.io().log(Level.INFO, text, e);
	}

}
