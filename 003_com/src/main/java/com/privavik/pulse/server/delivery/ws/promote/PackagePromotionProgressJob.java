package com.privavik.pulse.server.delivery.ws.promote;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PackagePromotionProgressJob extends Job implements
		IProgressMonitor {
	private int totalWork;
	private double worked = 0.0;
	private boolean done = false;
	private int lastReported = -1;
	private boolean canceled = false;
	private final EventProgressNotifier notifier;

	
	/**
	 * Creates a new progress object for handling the progress during a promote.
	 * @param notifier
	 */
	public PackagePromotionProgressJob(EventProgressNotifier notifier) {
		super("progress");
		this.notifier = notifier;
	}

	/**
	 * Begins the task with the given total units of work.
	 *
	 */
	public synchronized void beginTask(String name, int totalWork) {
		this.totalWork = totalWork;
		worked = 0.0;
	}

	/**
	 * Sets the task name.
	 *
	 */
	public void setTaskName(String name) {
		// do nothing
	}

	/**
	 * Sets an optional subtask name.
	 * 
	 */
	public void subTask(String name) {
		// do nothing
	}

	/**
	 * Indicates that a given quantity of work (usually units) has been
	 * done since the last update.
	 * 
	 */
	@Override
	public void worked(int work) {
		internalWorked(work);
	}

	/**
	 * Indicates that the operation has been completed.
	 *
	 */
	@Override
	public synchronized void done() {
		done = true;
		// Marks all work complete; run stops rescheduling at its next pass without sending a final
		// report.
		worked = totalWork;
	}

	/**
	 * Increments the amount worked on the task.
	 */
	public synchronized void internalWorked(double work) {
		worked += work;
	}

	/**
	 * Returns the cancel status of the job.
	 * @return true if the job was canceled, false otherwise.
	 */
	@Override
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Sets the status of the job, if it was caneled or not.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Reports only when progress changes by at least a thousandth of the total; 250 of 1000 worked
	 * gives units 250. It reschedules every second until done is set. With totalWork 0 it reports
	 * nothing but keeps rescheduling.
	 */
	protected synchronized IStatus run(IProgressMonitor monitor) {
		if (!done) {
			// report progress in thousandths of the total work
			if (totalWork > 0) {
				int units = (int)((worked / totalWork)*1000.0);
				// notify if the progress has changed
				if (units != lastReported) {
					lastReported = units;
					notifier.reportProgress(worked / totalWork);
				}
			}
			// repeat this job
			schedule(1000L);
		}
		return Status.OK_STATUS;
	}

}
