package com.privavik.intellij.runtime.sync;

import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A simple class for checking connectivity to a package or server.
 */
public abstract class ConnectivityWorkJob extends Job {

	protected ConnectivityCheck connectivityCheck;

	public ConnectivityWorkJob(String name) {
		super(name);
	}

	/**
	 * Must be set before the job runs, because run uses it without a null check.
	 */
	protected void setConnectivityCheck(ConnectivityCheck connectivityCheck) {
		this.connectivityCheck = connectivityCheck;
	}

	/**
	 * Always returns OK to the job framework. The real outcome goes to the check through
	 * setStatus, and any Throwable becomes an ERROR status.
	 */
	protected final IStatus run(IProgressMonitor monitor) {
		Object lock = connectivityCheck.getLock();
		// Without a free lock, the job reschedules itself 20 to 39 ms later and records no status.
		if (lock != null) {
			try {
				connectivityCheck.setStatus(this, checkConnectivity(monitor));
			} catch (Throwable t) {
				connectivityCheck
						.setStatus(this, new Status(IStatus.ERROR, "com.privavik.sdc.runtime", "Could not determine if the server is available", t));
			} finally {
				// Released in finally so a failing check does not shrink the lock pool.
				connectivityCheck.releaseLock(lock);
			}
		} else {
			// no free lock: retry shortly
			this.schedule(new Random().nextInt(20) + 20L);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Check the connectivity to the server and / or package
	 * 
	 * @param monitor
	 *            a monitor for tracking progress
	 * @return the result of the check
	 */
	protected abstract IStatus checkConnectivity(IProgressMonitor monitor);
}
