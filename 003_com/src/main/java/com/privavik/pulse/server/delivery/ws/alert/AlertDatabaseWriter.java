package com.privavik.pulse.server.delivery.ws.alert;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.server.delivery.common.ServerDeliveryEventListener;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.persistence.EntityManager;

/**
 * Keeps each alert the server publishes or updates in the database (PER_ALERT, under the alert's
 * id), where GetAlertsService and the portal's history read them. The alerts are written in their
 * order on a thread of their own, apart from the LazyDatabaseWriteService, whose own alerts tell
 * that its queue is full; one that cannot be written is logged.
 */
public class AlertDatabaseWriter implements ServerDeliveryEventListener {

	private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "alert-database-writer"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	public void received(DeliveryEvent event) {
		if (event instanceof AlertEvent && ((AlertEvent) event).getAlert() != null) {
			Alert alert = ((AlertEvent) event).getAlert().clone();
			writer.execute(() -> write(alert));
		}
	}

	private static void write(Alert alert) {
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
		try {
			EntityManager entityManager = EntityManagerServices.getInstance().createEntityManager();
			try {
				entityManager.getTransaction().begin();
				entityManager.merge(persistent);
				entityManager.getTransaction().commit();
			} finally {
				entityManager.close();
			}
		} catch (RuntimeException e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to write alert " + alert.getId() + " to the database", e); //$NON-NLS-1$
		}
	}
}
