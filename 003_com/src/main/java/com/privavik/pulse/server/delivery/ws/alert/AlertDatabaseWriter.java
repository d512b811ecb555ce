package com.privavik.pulse.server.delivery.ws.alert;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.server.delivery.common.ServerDeliveryEventListener;
import com.privavik.pulse.server.delivery.model.PersistentAlert;
import com.privavik.pulse.server.delivery.ws.common.ILazyDatabaseWriteWork;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;

import javax.persistence.EntityManager;

/**
 * Keeps each alert the server publishes or updates in the database (PER_ALERT), where
 * GetAlertsService and the portal's history read them. The writes are queued on the
 * LazyDatabaseWriteService; a queued write of the same alert takes the newer state.
 */
public class AlertDatabaseWriter implements ServerDeliveryEventListener {

	public void received(DeliveryEvent event) {
		if (event instanceof AlertEvent && ((AlertEvent) event).getAlert() != null)
			LazyDatabaseWriteService.getInstance().addWork(new AlertWork(((AlertEvent) event).getAlert().clone()));
	}

	private static final class AlertWork implements ILazyDatabaseWriteWork {

		private final long scheduledAt = System.currentTimeMillis();

		private Alert alert;

		AlertWork(Alert alert) {
			this.alert = alert;
		}

		public long getScheduledAt() {
			return scheduledAt;
		}

		public void doWork(EntityManager entityManager) {
			PersistentAlert persistent = new PersistentAlert();
			persistent.setId(alert.getId());
			persistent.setStartedAt(alert.getStartedAt());
			persistent.setStoppedAt(alert.getStoppedAt());
			persistent.setStatus(alert.getStatus());
			if (alert.getIdentifier() instanceof BackgroundTaskIdentifier) {
				persistent.setType(PersistentAlert.AlertType.BACKGROUND_JOB);
				persistent.setBackgroundTaskType(((BackgroundTaskIdentifier) alert.getIdentifier()).getTaskType());
				persistent.setBackgroundTaskId(((BackgroundTaskIdentifier) alert.getIdentifier()).getTaskId());
			} else {
				persistent.setType(PersistentAlert.AlertType.SYSTEM_NOTIFICATION);
			}
			entityManager.getTransaction().begin();
			entityManager.merge(persistent);
			entityManager.getTransaction().commit();
		}

		public boolean isCollapsable() {
			return true;
		}

		public boolean acceptOtherWork(ILazyDatabaseWriteWork work) {
			if (!(work instanceof AlertWork) || ((AlertWork) work).alert.getId() != alert.getId())
				return false;
			alert = ((AlertWork) work).alert;
			return true;
		}
	}
}
