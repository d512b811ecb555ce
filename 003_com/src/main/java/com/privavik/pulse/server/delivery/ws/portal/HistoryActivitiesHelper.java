/*
 * Reads the most recent alert records from the database and converts each into an `Alert` whose
 * identifier depends on the stored alert type. A lazily created shared instance serves callers.
 * Failures are logged rather than thrown, so callers always get a list, possibly empty or partial.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;
import com.privavik.pulse.server.delivery.ws.MySQLSafeQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class HistoryActivitiesHelper {

	private static HistoryActivitiesHelper instance;
	
	private HistoryActivitiesHelper() {}
	
	/**
	 * Created on the first call and reused on later calls.
	 */
	public static HistoryActivitiesHelper getInstance() {
		if (instance == null)
			instance = new HistoryActivitiesHelper();
		
		return instance;
	}
	
	public List<Alert> getAlerts() {
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();
		List<Alert> result = new ArrayList<>();
		try {
			// Rows are ordered newest first by start time and capped at 50 by the query helper.
			Query query = MySQLSafeQueryUtil.createNativeQueryWithMaxResult(
					em,
					"SELECT * FROM PER_ALERT ORDER BY STARTED_AT DESC",
					PersistentAlert.class, 50);

			@SuppressWarnings("unchecked")
			List<PersistentAlert> persistentResult = query.getResultList();
			for (Object o : persistentResult) {
				// Result rows that are not `PersistentAlert` instances are skipped without
				// logging.
				if (o instanceof PersistentAlert) {
					PersistentAlert persistentAlert = (PersistentAlert) o;
					try {
						Alert alert = new Alert();
						alert.setId(persistentAlert.getId());
						alert.setStartedAt(persistentAlert.getStartedAt());
						alert.setStoppedAt(persistentAlert.getStoppedAt());
						alert.setStatus(persistentAlert.getStatus());
						// A `BACKGROUND_JOB` alert gets an identifier carrying its task type and
						// id, any other type gets a system notification identifier, and a null
						// type gets an empty background task identifier.
						if (persistentAlert.getType() != null) {
							switch (persistentAlert.getType()) {
							case BACKGROUND_JOB:
								BackgroundTaskIdentifier bti = new BackgroundTaskIdentifier(
										persistentAlert.getBackgroundTaskType(),
										persistentAlert.getBackgroundTaskId());
								alert.setIdentifier(bti);
								break;
							default:
								// all other alert types are system notifications
								alert.setIdentifier(new SystemNotificationIdentifier());
							}
						} else {
							// alert records without a type
							alert.setIdentifier(new BackgroundTaskIdentifier());
						}

						result.add(alert);
					} catch (Exception e) {
						DeliveryLog
								.io()
								.log(Level.WARNING,
										"Could not read alert status for alert ["
												+ persistentAlert.getId() + "]",
										e);
					}
				}
			}
		} catch (Exception e) {
			// Whatever alerts were converted before the failure are still returned.
			DeliveryLog.io().log(Level.WARNING,
					"Unable to receive alerts from the database", e);
		} finally {
			// Runs on every path, including after a logged failure.
			em.close();
		}

		return result;
	}
}
