/*
 * Tracks which delivery packages are queued for a build or are building, using alert events, and
 * tells listeners when builds start and end. Queue alerts replace the queued set, and
 * package-build alerts move a package into the alert map. A daemon thread started by the singleton
 * waits on that map and walks it after each notify. The map is also the lock that guards the
 * queued set.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.AlertIdentifier;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class PackageBuildMonitorService implements DeliveryEventListener {

	/**
	 * Progress value of a finished build, compared exactly with the alert's progress.
	 */
	private static final double PROGRESS_DONE = 1.0;
	private static final int NOT_STOPPED = -1;

	private static PackageBuildMonitorService instance = new PackageBuildMonitorService();

	/**
	 * Latest alert for each package. The monitor thread drops an entry once its build ends or
	 * errors.
	 */
	private Map<DeliveryPackage, Alert> packageBuildAlerts = new HashMap<DeliveryPackage, Alert>();
	private Set<DeliveryPackage> buildInQueue = new HashSet<DeliveryPackage>();

	/**
	 * Copy-on-write lets listeners be added or removed while the monitor thread is iterating,
	 * without taking the alert lock.
	 */
	private List<IPackageBuildListener> listeners = new CopyOnWriteArrayList<IPackageBuildListener>();

	private class PackageBuildMonitorThread extends Thread {

		public PackageBuildMonitorThread() {
			super("build monitor");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				synchronized (packageBuildAlerts) {
					Set<DeliveryPackage> keys = packageBuildAlerts.keySet();
					for (Iterator<DeliveryPackage> i = keys.iterator(); i.hasNext();) {
						DeliveryPackage packageObj = i.next();
						Alert alert = packageBuildAlerts.get(packageObj);
						if (alert.getStatus().matches(4)) { // error severity
							i.remove();
							for (IPackageBuildListener listener : listeners) {
								try {
									listener.packageBuildEnd(packageObj.getId());
								} catch (Exception e) {
									DeliveryLog.admin().log(Level.SEVERE,
											"Unable to notify listener of package build change", e);
								}
							}
						} else if (alert.getProgress() != PROGRESS_DONE && alert.isActive()) { // package started
							for (IPackageBuildListener listener : listeners) {
								try {
									listener.packageBuildStart(packageObj.getId());
								} catch (Exception e) {
									DeliveryLog.admin().log(Level.SEVERE,
											"Unable to notify listener of package build change", e);
								}
							}
						} else {
							// The build has finished or is no longer active, so drop the entry and
							// report the end.
							i.remove();
							for (IPackageBuildListener listener : listeners) {
								try {
									listener.packageBuildEnd(packageObj.getId());
								} catch (Exception e) {
									DeliveryLog.admin().log(Level.SEVERE,
											"Unable to notify listener of package build change", e);
								}
							}
						}
					}

					try {
						// The wait releases the lock until modifyQueueMonitor stores an alert and
						// notifies. After an interrupt or a spurious wake-up, the loop simply
						// walks the map again.
						packageBuildAlerts.wait();
					} catch (InterruptedException e) {
						// ignore & continue
					}
				}
			}
		}
	}

	private PackageBuildMonitorService() {
		PackageBuildMonitorThread thread = new PackageBuildMonitorThread();
		thread.start();
	}

	public static PackageBuildMonitorService getInstance() {
		return instance;
	}

	/**
	 * A queued package counts as building even without an alert; otherwise its alert must be
	 * active and below full progress.
	 */
	public boolean isBuilding(DeliveryPackage dp) {
		synchronized (packageBuildAlerts) {
			boolean active = packageBuildAlerts.containsKey(dp);
			if (buildInQueue.contains(dp)) {
				return true;
			}
			if (active) {
				Alert a = packageBuildAlerts.get(dp);
				return a.getProgress() != PROGRESS_DONE && a.isActive();
			}

			return false;
		}
	}

	public boolean isInQueue(DeliveryPackage dp) {
		synchronized (packageBuildAlerts) {
			return buildInQueue.contains(dp);
		}
	}

	/**
	 * When the build alert arrives, the package leaves the queue. If the id matches an active
	 * package, its alert replaces any earlier one and the monitor thread is woken.
	 */
	public void modifyQueueMonitor(String taskId, Alert alert) {
		DeliveryPackage packageObj = AdminConsoleRoot.getRoot().getPackageByID(taskId,
				AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		synchronized (packageBuildAlerts) {
			if (buildInQueue.contains(packageObj)) {
				buildInQueue.remove(packageObj);
			}
		}
		if (packageObj != null) {
			synchronized (packageBuildAlerts) {
				packageBuildAlerts.put(packageObj, alert);
				packageBuildAlerts.notify();
			}
		}
	}

	public void addListener(IPackageBuildListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IPackageBuildListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void received(DeliveryEvent event) {
		if (event.getType() == EventType.ALERT) {
			AlertEvent alertEvent = (AlertEvent) event;
			Alert alert = alertEvent.getAlert();
			AlertIdentifier ai = alert.getIdentifier();
			if (ai instanceof BackgroundTaskIdentifier) {
				BackgroundTaskIdentifier bgi = (BackgroundTaskIdentifier) ai;
				if ("build.queue".equals(bgi.getTaskType())) {
					// the task id holds the comma separated ids of the queued packages
					String[] buildIds = bgi.getTaskId().split("\\,");
					synchronized (packageBuildAlerts) {
						// Each queue alert replaces the whole set. For example, task id "a,b" with
						// stoppedAt -1 and both ids active gives {a, b}, and any stopped alert
						// leaves the set empty.
						buildInQueue.clear();
						if (alert.getStoppedAt() == NOT_STOPPED) {
							for (String id : buildIds) {
								DeliveryPackage packageObj = AdminConsoleRoot.getRoot().getPackageByID(id,
										AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
								if (packageObj != null) {
									buildInQueue.add(packageObj);
								}
							}
						}
					}
				}
				if ("package.build".equals(bgi.getTaskType())) {
					modifyQueueMonitor(bgi.getTaskId(), alert);
				}
			}
		}
	}
}
