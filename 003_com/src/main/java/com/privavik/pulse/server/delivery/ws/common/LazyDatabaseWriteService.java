/*
 * Queues database write work and runs it in arrival order on one background thread, giving each
 * entry a fresh EntityManager. Callers enqueue through addWork while holding the queue's monitor.
 * A collapsable entry may be merged into one already queued, and once the backlog passes its limit
 * new work is discarded. A job that runs every 30 minutes counts entries waiting longer than 30
 * minutes. That count and the discard flag together drive one shared alert, which is published,
 * reworded or closed through the events service. Failed work goes back on the queue unless it was
 * scheduled more than 24 hours ago.
 */
package com.privavik.pulse.server.delivery.ws.common;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class LazyDatabaseWriteService {

	/**
	 * Status code that marks this service's alert; retrieveExistingAlert also uses it to find
	 * alerts left from earlier runs.
	 */
	private static final int DATABASE_PROBLEM_ALERT_CODE = 3491283;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; used both as the monitor interval and as the age that counts
	 * as falling behind.
	 */
	private static final long TIME_30_MINUTES = 30 * 60 * 1000l;

	private static final long TIME_24_HOURS = 24 * 60 * 60 * 1000l;
	
	/**
	 * Guarded by its own monitor, which also serves as the wait/notify object between addWork and
	 * the worker thread.
	 */
	protected LinkedList<ILazyDatabaseWriteWork> queue;
	
	/**
	 * Starts at -1 so the first overflow logs at once; after that it logs at most once an hour.
	 */
	private long nextTimeToWarnAboutOverflow = -1;
	
	/**
	 * Read from the system property lazy.db.write.queue with a default of 5000; a non-numeric
	 * value makes Integer.parseInt throw while the singleton is being created.
	 */
	private int maxEntriesInQueue = Integer.parseInt(System.getProperty("lazy.db.write.queue","5000"));
	
	/**
	 * Set when addWork discards work; cleared when the queue drains below 80% of the limit or
	 * empties.
	 */
	protected boolean databaseProblemDroppingRequests;
	
	/**
	 * Set and cleared only by the monitor job, according to whether any entry is older than 30
	 * minutes.
	 */
	protected boolean databaseProblemMoreThan30MinutesBehind;
	
	/**
	 * The currently open alert, or null; keeping it lets later changes update one alert instead of
	 * publishing new ones.
	 */
	private AlertEvent alert;
	
	/**
	 * Set when an alert update threw, so that the monitor job retries on its next run.
	 */
	private boolean tryToUpdateAlertLater;
	
	/**
	 * Eager singleton; creating it starts the worker thread and schedules the monitor job.
	 */
	private static LazyDatabaseWriteService instance = new LazyDatabaseWriteService();
	
	private LazyDatabaseWriteService() {
		// Must be assigned before the worker starts, since doWork synchronizes on the queue.
		queue = new LinkedList<ILazyDatabaseWriteWork>();
		new WriteServiceWorker().start();
		// The job schedules itself in its constructor, so no reference is kept.
		new MonitorWriteQueueWorker();
	}
	
	public static LazyDatabaseWriteService getInstance() {
		return instance;
	}

	/**
	 * Either merges the work into the first queued collapsable entry that accepts it, or appends
	 * it. The limit test uses >, so with the default of 5000 an entry is still added at size 5000
	 * (giving 5001) and the next one is dropped.
	 */
	public void addWork(ILazyDatabaseWriteWork work) {
		synchronized (queue) {
			search: {
				// collapsable work may be merged into an already queued entry
				if (work.isCollapsable()) {
					for (ILazyDatabaseWriteWork queuedWork : queue) {
						if (queuedWork.isCollapsable() && queuedWork.acceptOtherWork(work)) {
							return;
						}
					}
				}
			}
			
			if (queue.size()>maxEntriesInQueue) {
				long thisTimeSlot = System.currentTimeMillis();
				if (thisTimeSlot>nextTimeToWarnAboutOverflow) {
					DeliveryLog.io().log(Level.WARNING,"Delayed writing to the database has been falling behind new entries, backlog is currently {0}; some metrics ticks will be dropped",maxEntriesInQueue);
					nextTimeToWarnAboutOverflow = thisTimeSlot + 60l * 60l * 1000l;
				}
				// The alert is only touched on the change into the dropping state, not on every
				// dropped entry.
				if (!databaseProblemDroppingRequests) {
					databaseProblemDroppingRequests = true;
					updateDatabaseAlertIfNeeded();
				}
			} else {
				queue.add(work);
				// Wakes the worker if it is waiting on an empty queue.
				queue.notify();
			}
		}
	}
	
	/**
	 * When both flags are false the alert is cleared. Otherwise one of three messages is chosen:
	 * both flags, only dropping, or only behind. Any Throwable is logged rather than propagated.
	 */
	protected void updateDatabaseAlertIfNeeded() {
		try {
			// Reset first so a successful update leaves it false.
			tryToUpdateAlertLater = false;
			
			if (!databaseProblemDroppingRequests && !databaseProblemMoreThan30MinutesBehind) {
				clearAlert();
			} else {
				if (databaseProblemDroppingRequests && databaseProblemMoreThan30MinutesBehind) {
					showAlert("Server database behind; requests are being dropped due to database writes falling more than 30 minutes behind");
				} else if (databaseProblemDroppingRequests) {
					showAlert("Server database overloaded; requests are being dropped as the database can not keep up with required write rate");
				} else {
					showAlert("Server database behind; requests are being queued as some database writes have been queued for more than 30 minutes");
				}
			}
		} catch (Throwable t) {
			tryToUpdateAlertLater = true;
			DeliveryLog.io().log(Level.WARNING,"Unable to write server database problem alert; will try again later in up to 30 minutes",t);
		}
	}
	
	/**
	 * Reuses an alert left from a previous run, so that a restart does not open a duplicate. Any
	 * further matches that are still open (stoppedAt <= 0) are closed with OK status, stoppedAt
	 * equal to startedAt and their message kept. On failure the alert stays null.
	 */
	private void retrieveExistingAlert() {
		try {
			List<AlertEvent> existingAlertEvents = EventsService.getInstance().getEventsMatching(DATABASE_PROBLEM_ALERT_CODE);
			if (existingAlertEvents!=null && !existingAlertEvents.isEmpty()) {
				alert = existingAlertEvents.get(0);
				if (existingAlertEvents.size()>1) {
					// close any further stale alerts left in the database
					for (int lc=1; lc<existingAlertEvents.size(); lc++) {
						AlertEvent oldAlert = existingAlertEvents.get(lc);
						if (oldAlert.getAlert().getStoppedAt()<=0) {
							oldAlert.getAlert().setStoppedAt(oldAlert.getAlert().getStartedAt());
							oldAlert.getAlert().setStatus(new Status(IStatus.OK, Activator.PLUGIN_ID, DATABASE_PROBLEM_ALERT_CODE, oldAlert.getAlert().getStatus().getMessage(), null));
							EventsService.getInstance().update(oldAlert);
						}
					}
				}
			}
		} catch (Throwable t) {
			DeliveryLog.io().log(Level.WARNING,"Unable to read existing alert from database; one may be left around in the DB as unable to check",t);
		}
	}
	
	/**
	 * A new WARNING alert is published only when none is held; an existing one is written back
	 * only if its message changes.
	 */
	private void showAlert(String message) {
		if (alert==null) {
			Alert newAlert = new Alert();
			newAlert.setId(com.privavik.pulse.common.delivery.model.alert.Alert.assignNextID());
			newAlert.setStartedAt(System.currentTimeMillis());
			newAlert.setStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, DATABASE_PROBLEM_ALERT_CODE, message, null));
			alert = new AlertEvent();
			alert.setAlert(newAlert);
			EventsService.getInstance().publish(alert);
		} else if (!message.equals(alert.getAlert().getStatus().getMessage())) {
			alert.getAlert().setStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, DATABASE_PROBLEM_ALERT_CODE, message, null));
			EventsService.getInstance().update(alert);
		}
	}
	
	private void clearAlert() {
		if (alert==null) { return; }
		// A closed alert keeps its last message, gets INFO status, and has stoppedAt set to the
		// current time.
		alert.getAlert().setStoppedAt(System.currentTimeMillis());
		alert.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, DATABASE_PROBLEM_ALERT_CODE, alert.getAlert().getStatus().getMessage(), null));
		EventsService.getInstance().update(alert);
		// Dropping the reference means the next problem publishes a fresh alert.
		alert = null;
	}
	
	protected void doWork() {
		// Runs once, outside the queue lock, before the first entry is taken.
		retrieveExistingAlert();
		
		while (true) {
			try {
				ILazyDatabaseWriteWork queueEntity = null;
				
				synchronized (queue) {
					while (queue.isEmpty()) {
						// An empty queue means the backlog has caught up, so both flags are reset.
						// Any held alert is closed before waiting, including one reloaded at
						// startup.
						if (alert!=null || databaseProblemDroppingRequests || databaseProblemMoreThan30MinutesBehind) {
							databaseProblemDroppingRequests = false;
							databaseProblemMoreThan30MinutesBehind = false;
							updateDatabaseAlertIfNeeded();
						}
						
						queue.wait();
					}
					
					queueEntity = queue.removeFirst();
					
					// Hysteresis: with a limit of 5000, (int)(5000*0.8) = 4000, so dropping stops
					// being reported only once fewer than 4000 entries remain.
					if (databaseProblemDroppingRequests && queue.size()<(int)(maxEntriesInQueue*0.8)) {
						databaseProblemDroppingRequests = false;
						updateDatabaseAlertIfNeeded();
					}
				}
				
				// The work runs outside the lock so that addWork is not blocked by slow database
				// calls.
				EntityManager entityManager = null;
				try {
					entityManager = EntityManagerServices.getInstance().createEntityManager();
					queueEntity.doWork(entityManager);
				} catch (Throwable t) {
					// requeue failed work unless it has been waiting for too long
					synchronized (queue) {
						// Retried work goes to the tail of the queue; it is dropped once
						// scheduledAt is more than 24 hours old.
						if (queueEntity.getScheduledAt()<System.currentTimeMillis()-TIME_24_HOURS) {
							DeliveryLog.io().log(Level.WARNING,"Database write work has been scheduled for more than 24 hours and will be dropped, caused by:",t);
						} else {
							queue.add(queueEntity);
						}
					}
					// Rethrown so that the outer handler logs it and pauses.
					throw t;
				} finally {
					if (entityManager!=null) { entityManager.close(); }
				}
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Unexpected error performing work", t);
				try {
					// The 15 second pause keeps a failing database from being retried in a tight
					// loop.
					Thread.sleep(15000);
				} catch (InterruptedException i) {}
			}
		}
	}
	
	/**
	 * First runs 30 minutes after construction and reschedules itself each time, holding the queue
	 * lock while it counts.
	 */
	private class MonitorWriteQueueWorker extends Job {

		MonitorWriteQueueWorker() {
			super("monitor-queue");
			
			schedule(TIME_30_MINUTES);
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			long timemark = System.currentTimeMillis()-TIME_30_MINUTES;
			synchronized (queue) {
				int numberEntriesBehind = 0;
				for (ILazyDatabaseWriteWork queueEntity : queue) {
					if (queueEntity.getScheduledAt()<timemark) { numberEntriesBehind++; }
				}
				if (numberEntriesBehind>0) {
					DeliveryLog.io().log(Level.WARNING,"Database background write operations appears to be falling behind the server; {0} tasks out of {1} have been queued for more than 30 minutes", new Object[]{numberEntriesBehind, queue.size()});
				}
				
				// Alert update only on a change of the behind flag; otherwise it retries if the
				// previous update failed.
				if (databaseProblemMoreThan30MinutesBehind!=(numberEntriesBehind>0)) {
					databaseProblemMoreThan30MinutesBehind = (numberEntriesBehind>0);
					updateDatabaseAlertIfNeeded();
				} else if (tryToUpdateAlertLater) {
					updateDatabaseAlertIfNeeded();
				}
			}
			
			schedule(TIME_30_MINUTES);
			
			return Status.OK_STATUS;
		}
		
	}
	
	private class WriteServiceWorker extends Thread {
		
		WriteServiceWorker() {
			super("lazy-database-write-service");
			// Daemon, so this endless loop does not keep the JVM alive.
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}
		
		@Override
		public void run() {
			doWork();
		}
		
	}
	
}
