/*
 * Runs package builds one at a time through a process-wide singleton. Callers enqueue through a
 * short Eclipse job; a daemon thread takes jobs from the head of the queue, schedules each and
 * joins it before taking the next. The queue is the lock and wait/notify monitor for every
 * compound step. A queue-size alert is published when builds start waiting, updated as the queue
 * changes and stopped once it empties.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PackageBuildQueueService {

	/**
	 * Every compound step on this queue synchronizes on it, and the monitor thread waits on it for
	 * new builds.
	 */
	private Queue<PackageBuildPhaseJob> buildJobs = new ConcurrentLinkedQueue<PackageBuildPhaseJob>();
	/**
	 * Written only by the monitor thread and read by callers, hence volatile.
	 */
	private volatile PackageBuildPhaseJob runningBuild;
	/**
	 * Eager creation starts the monitor thread during class initialization.
	 */
	private static PackageBuildQueueService buildQueue = new PackageBuildQueueService();
	/**
	 * Null while no alert is open; set when builds start waiting and cleared when the queue
	 * empties.
	 */
	private AlertEvent queueSizeEvent;

	private PackageBuildQueueService() {
		new PackageBuildMonitorThread().start();
	}

	public static PackageBuildQueueService getInstance() {
		return buildQueue;
	}

	/**
	 * True only for an equal build in RUNNING state; one that is scheduled but not yet running
	 * gives false.
	 */
	private boolean isPackageBuildRunning(PackageBuildPhaseJob pkg) {
		if (runningBuild != null
				&& runningBuild.equals(pkg)
				&& runningBuild.getState() == Job.RUNNING)
			return true;
		return false;
	}

	/**
	 * An equal running build is cancelled first; the new job is queued asynchronously, so it may
	 * not be in the queue yet when this returns.
	 */
	public void addBuildPhaseJob(PackageBuildPhaseJob pkg) {
		PackageBuildPhaseJob current = runningBuild;
		if (isPackageBuildRunning(pkg) && pkg.equals(current)) {
			current.cancelPhase();
		}
		new AllocateQueueJob(pkg).schedule();
	}

	/**
	 * A running build whose package id matches is cancelled and the queue is left as is; otherwise
	 * only the first queued build with that id is removed.
	 */
	public void cancelBuildPhaseJob(String packageId) {
		PackageBuildPhaseJob current = runningBuild;
		if (current != null && current.getPackageId().equals(packageId)
				&& current.getState() == Job.RUNNING) {
			current.cancelPhase();
		} else {
			synchronized (buildJobs) {
				PackageBuildPhaseJob toCancel = null;
				for (PackageBuildPhaseJob pkg : buildJobs) {
					if (pkg.getPackageId().equals(packageId)) {
						toCancel = pkg;
						break;
					}
				}
				if (toCancel != null) {
					buildJobs.remove(toCancel);
					notifyQueueSize();
				}
			}
		}
	}

	public int getQueueSize() {
		synchronized (buildJobs) {
			return buildJobs.size();
		}
	}

	private class PackageBuildMonitorThread extends Thread {
		public PackageBuildMonitorThread() {
			super("build queue");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// join() blocks until the build ends, so builds never overlap on this thread;
					// an interrupt is logged and the loop takes the next build.
					runningBuild = waitForBuildJob();
					runningBuild.setSystem(true);
					// Called after the head was removed, so the alert counts only builds still
					// waiting; taking the last one stops it.
					notifyQueueSize();
					runningBuild.schedule();
					runningBuild.join();
				} catch (InterruptedException e) {
					Logger.getLogger(PackageBuildQueueService.class.getName())
							.log(Level.WARNING, "Interrupted", e);
				}
			}
		}

		private PackageBuildPhaseJob waitForBuildJob()
				throws InterruptedException {
			while (true)
				synchronized (buildJobs) {
					if (!buildJobs.isEmpty())
						return buildJobs.remove();
					// The three-second timeout makes the thread check the queue again even if a
					// notify is missed.
					buildJobs.wait(3000L);
				}
		}
	}

	private class AllocateQueueJob extends Job {
		private final PackageBuildPhaseJob deliveryPackageBuild;

		public AllocateQueueJob(PackageBuildPhaseJob deliveryPackageBuild) {
			super("allocate queue " + deliveryPackageBuild.getPackageId());
			this.deliveryPackageBuild = deliveryPackageBuild;
		}

		protected IStatus run(IProgressMonitor monitor) {
			synchronized (buildJobs) {

				// Removing an equal entry first moves a re-added build to the tail, keeping one
				// copy: [A, B] plus A gives [B, A].
				if (buildJobs.contains(deliveryPackageBuild)) {
					buildJobs.remove(deliveryPackageBuild);
				}

				buildJobs.add(deliveryPackageBuild);
				notifyQueueSize();
				// Wakes the monitor thread if it is waiting in waitForBuildJob.
				buildJobs.notify();

			}
			return Status.OK_STATUS;
		}

	}

	/**
	 * With queue [p1, p2] the status reads "2 builds waiting" and the identifier "p1,p2". The
	 * first call after the alert is created publishes it and later calls update it.
	 */
	protected void notifyQueueSize() {
		synchronized (buildJobs) {
			if (!buildJobs.isEmpty()) {
				boolean createAlert = queueSizeEvent == null;
				if (createAlert)
					setupQueueSizeAlert();
				if (buildJobs.size() == 1) {
					queueSizeEvent.getAlert().setStatus(
							new Status(Status.INFO, Activator.PLUGIN_ID, "1 build waiting"));
				} else {
					queueSizeEvent.getAlert().setStatus(
							new Status(Status.INFO, Activator.PLUGIN_ID, buildJobs.size() + " builds waiting"));
				}
				StringBuffer packageIds = new StringBuffer();
				for (Iterator<PackageBuildPhaseJob> iterator = buildJobs.iterator(); iterator.hasNext();) {
					PackageBuildPhaseJob pkg = iterator.next();
					if (packageIds.length() > 0)
						packageIds.append(",");
					packageIds.append(pkg.getPackageId());
				}
				queueSizeEvent.getAlert().setIdentifier(new BackgroundTaskIdentifier("build.queue", packageIds.toString()));
				if (createAlert) {
					EventsService.getInstance().publish(queueSizeEvent);
				} else {
					EventsService.getInstance().update(queueSizeEvent);
				}
			} else if (queueSizeEvent != null) {
				queueSizeEvent.getAlert().setStatus(
						new Status(Status.INFO, Activator.PLUGIN_ID, "Finished building packages in queue"));
				queueSizeEvent.getAlert().setStoppedAt(System.currentTimeMillis());
				EventsService.getInstance().update(queueSizeEvent);
				queueSizeEvent = null;
			}
		}
	}

	/**
	 * Only builds the event; notifyQueueSize fills in status and identifier and publishes it.
	 */
	private void setupQueueSizeAlert() {
		Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		queueSizeEvent = new AlertEvent();
		queueSizeEvent.setAlert(alert);
	}
	
}
