/*
 * Copies stored usage metrics from the pack entity "eclipse-standard" to a license-group entity
 * "SDC Eclipse License", once per upgrade past the version in the check. Inside one JPA
 * transaction it finds the old entity and finds or creates the new one through findMetricEntity.
 * It then copies each METRIC_CORR row and re-points each TICK_ENT tick id to the new entity,
 * flushing in batches, and commits. After the commit it copies the all-time values in the
 * GlobalMetrics model object the same way. Any exception is logged as a warning rather than
 * thrown, and the finally block rolls back whatever is still uncommitted.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationCount;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentTickEntity;
import com.privavik.pulse.server.delivery.ws.MySQLSafeQueryUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.osgi.framework.Version;

public class EclipseLicenseMetricsMigrationTool implements IMigrationTool {

	@Override
	public void migrate(MigrationContext context) throws Exception {
		// Skips when the last run version is newer than the fixed version; a null last run version
		// falls through to the next check.
		if (context.getLastRunVersion() != null
				&& context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201206290850")) > 0)
			// finished the migration for the 2012u2 version
			return;
		// Runs only when the current version differs from the last run version, so restarting the
		// same build does not repeat the copy.
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			// must run with a new version to execute this
			return;
		// do the migration
		DeliveryLog.io().log(Level.INFO, "Starting migration of Eclipse usage metrics for 2012u2 tracking"); //$NON-NLS-1$
		// Start time in milliseconds, used for the duration logged at the end; e.g. 1234 ms
		// elapsed prints as 1.23 seconds through the {0,number,#.##} pattern.
		long started = System.currentTimeMillis();
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();
		try {
			em.getTransaction().begin();

			// determine what the old metric id is
			PersistentMetricEntity oldEntity = findMetricEntity(
					PersistentMetricEntityType.PACK, "eclipse-standard", false, //$NON-NLS-1$
					em);
			// Without the old pack entity there is nothing to copy; this return still passes
			// through the finally block, which rolls back the open transaction and closes the
			// manager.
			if (oldEntity == null)
				return;
			int oldEntityID = oldEntity.getId();
			// find or create the new license entity
			int newEntityID = findMetricEntity(
					PersistentMetricEntityType.LICENSE_GROUP, "SDC Eclipse License", true, //$NON-NLS-1$
					em).getId();

			// copy correlations to the new license entity
			Query q = em.createNativeQuery(
					"SELECT * FROM METRIC_CORR WHERE " + "ENTITY_ID=" + oldEntityID, //$NON-NLS-1$ //$NON-NLS-2$
					PersistentCorrelationCount.class);
			@SuppressWarnings("unchecked")
			List<PersistentCorrelationCount> corrs = q.getResultList();
			int counter = 0;
			// Each copy is a new row with the same count, resolution, type and time but the new
			// entity id; the old rows are left in place.
			for (PersistentCorrelationCount oldCorr : corrs) {
				PersistentCorrelationCount newCorr = new PersistentCorrelationCount();
				newCorr.setCount(oldCorr.getCount());
				newCorr.setMetricEntityID(newEntityID);
				newCorr.setResolution(oldCorr.getResolution());
				newCorr.setType(oldCorr.getType());
				newCorr.setWhen(oldCorr.getWhen());
				em.persist(newCorr);
				// Flushes every 100 persisted rows to bound pending inserts; e.g. 250 rows flush
				// at 100 and 200, and the last 50 go out in the flush after the loop.
				if (++counter >= 100) {
					counter = 0;
					em.flush();
				}
			}
			// flush the additions to the database
			em.flush();

			// re-target historical information about users over time
			counter = 0;
			for (Object oldTickId : em.createNativeQuery(
					"SELECT METRIC_TICK_ID FROM TICK_ENT WHERE METRIC_ENT_ID=" + oldEntityID)//$NON-NLS-1$
					.getResultList()) {
				PersistentTickEntity tickEnt = new PersistentTickEntity();
				tickEnt.setEntityID(newEntityID);
				// A row whose value is not a Number is logged and skipped, but it still counts
				// toward the 500-row flush below.
				try {
					tickEnt.setTickID(((Number) oldTickId).longValue());
					em.persist(tickEnt);
				} catch (ClassCastException ex) {
					// should not happen
					DeliveryLog
							.io()
							.log(Level.WARNING,
								"Expected number from database, got " + oldTickId); //$NON-NLS-1$
				}
				if (++counter >= 500) {
					// flush in batches
					counter = 0;
					em.flush();
				}
			}

			// Commits the database copy before the model update, so a failure in the global
			// metrics part below is logged but does not undo these rows.
			em.getTransaction().commit();

			// repeat needed operations for the global metrics
			ModelTransaction mt = ModelService.getInstance()
					.beginTransaction();
			try {
				GlobalMetrics globalMetrics = mt.getImmutable(
						GlobalMetrics.class, null);
				// Looks for the first PACK bucket and, inside it, the "eclipse-standard" entity;
				// if either is missing, nothing is copied or saved.
				if (globalMetrics != null) {
					// collect our source group info for copying
					GlobalMetricsEntityBucket sourceBucket = null;
					for (GlobalMetricsEntityBucket bucket : globalMetrics
							.getMetricEntityTypes()) {
						if (bucket.getType() == GlobalMetricsEntityType.PACK) {
							sourceBucket = bucket;
							break;
						}
					}
					GlobalMetricsEntity sourceEntity = null;
					if (sourceBucket != null) {
						for (GlobalMetricsEntity entity : sourceBucket.getMetricEntities()) {
							if ("eclipse-standard".equals(entity.getId())) { //$NON-NLS-1$
								sourceEntity = entity;
								break;
							}
						}
					}
					// copy the values when the source entity exists
					if (sourceEntity != null) {

						// getOrCreateEntity reuses an existing license entity if there is one, and
						// its values are then set from the source entity's values.
						GlobalMetricsEntity newEntity = globalMetrics.getOrCreateEntity(
								GlobalMetricsEntityType.LICENSE_GROUP,
								"SDC Eclipse License"); //$NON-NLS-1$
						newEntity.setValues(sourceEntity.getValues());
						mt.saveImmutable(globalMetrics);
						DeliveryLog.io().log(
								Level.INFO,
								"Migrated Eclipse all time usage metrics for 2012u2 tracking"); //$NON-NLS-1$
					}
				}
			} finally {
				// Releases the model lock whether or not the save succeeded.
				mt.unlock();
			}
			DeliveryLog
					.io()
					.log(Level.INFO,
							MessageFormat
									.format("Migrated Eclipse usage metrics for 2012u2 tracking in {0,number,#.##} seconds", //$NON-NLS-1$
											(System.currentTimeMillis() - started) / 1000.0));
		} catch (Exception e) {
			DeliveryLog
					.io()
					.log(Level.WARNING,
							"Unable to migrate database metrics for license tracking", //$NON-NLS-1$
							e);
		} finally {
			// After a successful commit the transaction is no longer active, so this rollback only
			// runs when a step before the commit failed or returned early.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	/**
	 * look up a metric in the proper way
	 */
	private PersistentMetricEntity findMetricEntity(
			PersistentMetricEntityType type, String entity, boolean create,
			EntityManager em) {
		StringBuffer buffer = new StringBuffer();
		// Both values are written straight into the SQL text, with type appearing in its toString
		// form.
		buffer.append("SELECT * FROM METRIC_ENT WHERE ENTITY_TYPE ='");
		buffer.append(type);
		buffer.append("' AND ENTITY_REF ='");
		buffer.append(entity);
		buffer.append("'");
		// Passes 1 as the maximum result count, so getSingleResult is not expected to see several
		// matching rows.
		Query q = MySQLSafeQueryUtil.createNativeQueryWithMaxResult(em,
				buffer.toString(), PersistentMetricEntity.class, 1);
		try {
			return (PersistentMetricEntity) q.getSingleResult();
		} catch (NoResultException e) {
			if (create) {
				PersistentMetricEntity newEntity = new PersistentMetricEntity();
				newEntity.setEntity(entity);
				newEntity.setType(type);
				em.persist(newEntity);
				// flush writes the insert and refresh reloads the row before returning, so the
				// caller's getId reads the stored entity.
				em.flush();
				em.refresh(newEntity);
				return newEntity;
			} else
				return null;
		}

	}
}
