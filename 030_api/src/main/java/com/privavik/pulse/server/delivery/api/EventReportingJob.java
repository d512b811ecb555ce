/*
 * Runs a long operation as a platform job and mirrors its progress to clients as one alert event.
 * run publishes the initial alert, starts a ProgressJob that serves as doRun's monitor and polls
 * it every second, then stops the poller and posts the final status through notifyResult.
 */
package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Template for long running and reporting operations on a job to the UI via
 * events.
 */
public abstract class EventReportingJob extends Job {

	protected static final Logger logger = Logger
			.getLogger(EventReportingJob.class.getName());
	private AlertEvent event;
	private IProgressMonitor delegate;

	public EventReportingJob(String name) {
		super(name);
	}

	/**
	 * Override this method to perform all the work. The returned status will
	 * form a final alert status posted to the client.
	 */
	protected abstract IStatus doRun(IProgressMonitor monitor);

	/**
	 * Override this method to setup the initial values of alert to be posted
	 * immediately when the job starts.
	 */
	protected abstract void setupInitialAlert(Alert alert);

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Kept so the ProgressJob can forward cancellation checks to the monitor the job framework
		// supplied.
		delegate = monitor;
		
		IStatus result;
		event = newAlertEvent();
		setupInitialAlert(event.getAlert());
		DeliveryServerServices.getInstance().getEventsService().publish(event);
		ProgressJob progress = new ProgressJob();
		progress.schedule();
		try {
			// doRun gets the poller rather than the framework monitor, so its beginTask and worked
			// calls drive the alert's progress.
			result = doRun(progress);
		} catch (Throwable t) {
			// Any throwable becomes an ERROR status that keeps the plugin id of the alert's
			// current status and prefixes its message with "Fatal error: ".
			IStatus orig = event.getAlert().getStatus();
			result = new Status(IStatus.ERROR, orig.getPlugin(),
					"Fatal error: " + orig.getMessage(), t);
			DeliveryLog.io().log(
					Level.WARNING,
					"Unexpected error running event reporting job "
							+ getClass().getName(), t);
		}
		// Marks the poller done so its next run does not reschedule itself.
		progress.done();
		notifyResult(result);
		// The job itself always reports OK; success or failure reaches clients only through the
		// alert status.
		return Status.OK_STATUS;
	}

	protected AlertEvent newAlertEvent() {
		Alert a = new Alert();
		a.setId(Alert.assignNextID());
		a.setStartedAt(System.currentTimeMillis());
		a.setStatus(new Status(IStatus.INFO,
				"com.privavik.pulse.server.delivery.api", "..."));
		a.setProgress(0.0);

		AlertEvent e = new AlertEvent();
		e.setAlert(a);
		return e;
	}

	/**
	 * Once notifyResult has set a stop time, updates are dropped, so a poll that fires late cannot
	 * overwrite the final alert.
	 */
	protected void reportProgress(double value) {
		// an update attempt after stopped
		if (event.getAlert().getStoppedAt() > 0)
			return; 

		event.getAlert().setProgress(value);
		DeliveryServerServices.getInstance().getEventsService().update(event);
	}

	protected void notifyResult(IStatus status) {
		event.getAlert().setStoppedAt(System.currentTimeMillis());
		if (status == null) {
			DeliveryLog.io()
					.warning(
							"Received null result, assuming job has completed ["
									+ this + "]");
		} else if (Status.OK_STATUS == status
				|| !status.matches(IStatus.INFO)) {
			// Reached for OK_STATUS or any status whose severity is not INFO, such as ERROR: the
			// alert jumps to full progress and takes the new status.
			event.getAlert().setProgress(1.0);
			event.getAlert().setStatus(status);
		} else {
			// an informational result leaves the progress as it is and only
			// replaces the status when it carries a message
			if (status.getMessage() != null && status.getMessage().length() > 0) {
				event.getAlert().setStatus(status);
			}
		}
		DeliveryServerServices.getInstance().getEventsService().update(event);
	}
	
	private class ProgressJob extends Job implements IProgressMonitor {

		private int totalWork;
		private double worked = 0;
		private boolean done = false;
		private int lastReported = -1;

		ProgressJob() {
			super("progress");
		}

		public synchronized void beginTask(String name, int totalWork) {
			this.totalWork = totalWork;
			this.worked = 0;
		}

		public synchronized void done() {
			this.done = true;
			this.worked = totalWork;
		}

		public synchronized void internalWorked(double work) {
			this.worked += work;
		}

		public boolean isCanceled() {
			if (delegate != null)
				return delegate.isCanceled();
			return false;
		}

		public void setCanceled(boolean value) {
			// ignore
		}

		public void setTaskName(String name) {
			// ignore
		}

		public void subTask(String name) {
			// ignore
		}

		public synchronized void worked(int work) {
			this.worked += work;
		}

		@Override
		protected synchronized IStatus run(IProgressMonitor monitor) {
			if (!this.done) {
				// Before beginTask sets a positive total nothing is reported, but polling
				// continues.
				if (totalWork > 0) {
					// Progress is compared in thousandths: worked 37 of totalWork 200 gives 0.185,
					// rounded 185, and an update is sent only when this number changes.
					int rounded = (int) ((worked / totalWork) * 1000);
					if (rounded != lastReported) {
						lastReported = rounded;
						reportProgress(worked / totalWork);
					}
				}
				schedule(1000);
			}
			return Status.OK_STATUS;
		}

	}
}
