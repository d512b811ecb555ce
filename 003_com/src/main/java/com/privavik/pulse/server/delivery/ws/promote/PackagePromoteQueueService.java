package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Promote package queue manager
 * <BR>
 * This class is intended to manage the promote queue of packages to be promoted
 * All the logic for the monitoring and canceling of jobs should go here
 *
 */
public class PackagePromoteQueueService {
	/**
	 * Queue that will hold the promotions
	 */
	private Queue<PromotePackageJob> queue = new ConcurrentLinkedQueue<PromotePackageJob>();
	/**
	 * Null when no alert is active. It is created for the first non-empty notification and cleared
	 * once the queue drains.
	 */
	private AlertEvent queueSizeEvent;

	/**
	 * Static instance of the service
	 */
	public static PackagePromoteQueueService instance = new PackagePromoteQueueService();

	/**
	 * Constructor that is private so it can only called from together with the getInstance() method
	 */
	private PackagePromoteQueueService() {
		// Run the monitoring job only once in the contructor.
		new PackagePromoteMonitorJob().schedule();
	}

	/**
	 * Used by the PackagePromoteMonitorJob to wait for jobs to be added or removed to the queue
	 * If the queue is empty the thread will sleep for 30s
	 * @return the promote job, never null if queue is not empty
	 * @throws InterruptedException
	 */
	private PromotePackageJob waitForPromoteJob() throws InterruptedException {
		// Wakes on notify or after 30 seconds. Even when woken by an added job it returns null, so
		// the caller re-checks the queue on the next pass and also refreshes the alert.
		synchronized (queue) {
			if (queue.isEmpty()){
				queue.wait(30*1000);
		        
				// after waiting, return null so the caller checks the queue again
				return null;
			}
			return queue.remove();
		}
	}

	/**
	 * Get the instance
	 * @return the running PackagePromoteQueueService
	 */
	public static PackagePromoteQueueService getInstance() {
		return instance;
	}

	/**
	 * Add a job to the queue
	 * @param job new job to add to the queue
	 */
	public void addPromoteWork(PromotePackageJob job) {
		// The handoff runs in its own job, so the caller does not block on cancelling a running
		// promote or on the queue lock.
		new AllocateQueueJob(job).schedule();
	}

	/**
	 * Used to notify the queue size
	 */
	protected void notifyQueueSize() {
		// Runs under the queue lock so the count and the id list describe the same snapshot. With
		// queued packages a and b, the status reads "2 promotes waiting" and the identifier ids
		// are "a,b".
		synchronized (queue) {
			if (!queue.isEmpty()){
				boolean firstNotification = queueSizeEvent == null;

		        if (firstNotification)
		        	setupQueueSizeAlert();

		        if (queue.size() == 1)
		        	queueSizeEvent.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, "1 promote waiting"));
		        else
		        	queueSizeEvent.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, queue.size() + " promotes waiting"));

		        StringBuffer ids = new StringBuffer();
				for (PromotePackageJob job : queue) {
					//separate with ","
					if (ids.length()>0)
		        		ids.append(",");
				    ids.append(job.getPackageId());
				}

				queueSizeEvent.getAlert().setIdentifier(new BackgroundTaskIdentifier("promote.queue", ids.toString()));

		        if (firstNotification)
		        	EventsService.getInstance().publish(queueSizeEvent);
		        else
		        	EventsService.getInstance().update(queueSizeEvent);
			} else if (queueSizeEvent != null) {
	            // Closing and clearing the alert means the next non-empty queue publishes a fresh
	            // alert instead of updating this one.
	            queueSizeEvent.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, "Finished promoting packages in queue"));
	            queueSizeEvent.getAlert().setStoppedAt(System.currentTimeMillis());
	            EventsService.getInstance().update(queueSizeEvent);
	            queueSizeEvent = null;
	        }

		}
	}

	/**
	 * Setup an alert
	 */
	private void setupQueueSizeAlert() {
		Alert a = new Alert();
		a.setId(Alert.assignNextID());
		a.setStartedAt(System.currentTimeMillis());
		queueSizeEvent = new AlertEvent();
		queueSizeEvent.setAlert(a);
	}


	/**
	 * Job to be allocated to the queue
	 * Cancel the promote that it is running for a specific model ID
	 * Allocate the promote job in the queue and notify, will not allow double adds to the queue
	 *
	 */
	private class AllocateQueueJob extends Job {

		private final PromotePackageJob job;

		/**
		 * Default AllocateQueueJob constructor
		 * @param job queue job to allocate
		 */
		public AllocateQueueJob(PromotePackageJob job) {
			super("allocate queue " + job.getPackageId());
			this.job = job;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {

			// Cancel any running promote of the same package
			cancelRunningPromote();

			// Cancel happens before enqueueing. An equal job already queued is moved to the tail,
			// so a package is queued at most once.
			synchronized(queue) {
				if (queue.contains(job)) {
					// replace the queued job with the new one at the end of the queue
					queue.remove(job);
				}
				queue.add(job);
				notifyQueueSize();
				// Wakes the monitor if it is waiting in waitForPromoteJob.
				queue.notify();
			}
			return Status.OK_STATUS;
		}

		/**
		 * Cancel any running promote
		 */
		private void cancelRunningPromote() {
			try {
				if (PromotePackageJob.isPromoteRunning(job.getPackageId()))
					PromotePackageJob.cancelPromoteIfRunning(job.getPackageId());
			} catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE, "Error while canceling promote job for package " + job.getPackageId());
			}
		}

	}

	/**
	 * Monitor promote job with a queue of promote work
	 * Always running

	 *
	 */
	private class PackagePromoteMonitorJob extends Job {

		/**
		 * Default constructor for the PackagePromoteMonitorJob
		 */
		public PackagePromoteMonitorJob() {
			super("Package Promote monitor job");

		}

		/**
		 * Run for the monitoring package promote job
		 * @param monitor progress monitor if there is any
		 */
		protected IStatus run(IProgressMonitor monitor) {
            // Never returns. join makes promotes run strictly one at a time, and an exception is
            // logged without stopping the loop.
            while (true) {
            	try {
            		PromotePackageJob job = waitForPromoteJob();
            		notifyQueueSize();
            		if (job != null) {
                		job.schedule();
                		job.join();
            		}
            	} catch (Exception e) {
            		DeliveryLog.io().log(Level.SEVERE, "Error while running package promotion queue", e);
            	}
            }
		}
	}

}
