/*
 * Job that, when publish is true, has the directory service scan the given base directories. It
 * then publishes a SyncEvent tagged with the originator if the scan found changes, or if no job
 * has notified since this one was created.
 */
package com.privavik.pulse.server.delivery.ws.common;

import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ScanAndPublishJob extends Job {

	private String originatorID;
	private String[] baseDirectoriesToScan;
	private final boolean publish;
	private long requestedAt;
	
	/**
	 * Shared by all jobs; -1 ensures the first job always notifies.
	 */
	private static long lastNotified = -1;
	
	public enum ScanNotify {
		ALWAYS,ON_CHANGE,NEVER
	};
	
	public ScanAndPublishJob(String originatorID, String... baseDirectoriesToScan) {
		this(originatorID, true, baseDirectoriesToScan);
	}
	
	public ScanAndPublishJob(String originatorID, boolean publish, String... baseDirectoriesToScan) {
		super("Scan and publish");
		this.originatorID = originatorID;
		this.baseDirectoriesToScan = baseDirectoriesToScan;
		this.publish = publish;
		// Compared with lastNotified so that a request made after the last notification is still
		// answered.
		this.requestedAt = System.currentTimeMillis();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// foundChanges is evaluated first, so the scan always runs when publish is true. Example:
		// a job created at time 1000 runs after another notified at 1200, so it publishes only if
		// its scan finds changes.
		if (publish && ( foundChanges() || requestedAt > lastNotified)) {
			lastNotified = System.currentTimeMillis();
			sendSyncEvent(originatorID);
		}
		
		return Status.OK_STATUS;
	}
	
	protected boolean foundChanges() {
		return AdminConsoleDirectoryService.getInstance().scanForChanges(baseDirectoriesToScan);
	}

	protected void sendSyncEvent(String originatorID) {
		EventsService.getInstance().publish(new SyncEvent(originatorID));
	}
	
}
