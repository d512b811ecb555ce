package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentMachine;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsTrackerService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.osgi.framework.Version;

public class MetricsSystemIDMigrationTool implements IMigrationTool {

	@Override
	public void migrate(MigrationContext context) throws Exception {
		// A null last-run version lets the migration run; any last-run version above
		// 4.5.0.v201212201720 is skipped.
		if (context.getLastRunVersion() != null
				&& context.getLastRunVersion().compareTo(
						Version.parseVersion("4.5.0.v201212201720")) > 0) {
			return;
		}
		if (context.getCurrentVersion().equals(context.getLastRunVersion())) {
			// we already know that migration has been done
			return;
		}

		long start = System.currentTimeMillis();
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();
		try {
			em.getTransaction().begin();

			Query q;

			List<PersistentMachine> machines = new ArrayList<PersistentMachine>();
			// Maps each stored system ID to its row ID, so a recalculated key can be matched
			// against rows already in the table.
			Map<String, Integer> systemIDsToId = new HashMap<String, Integer>();
			q = em.createNativeQuery("SELECT * FROM INST_MACHINE",
					PersistentMachine.class);
			@SuppressWarnings("unchecked")
			List<PersistentMachine> pms = q.getResultList();
			for (PersistentMachine pm : pms) {
				machines.add(pm);
				systemIDsToId.put(pm.getSystemID(), pm.getId());
			}

			// recalculate the original table keys based on new hashes and keep
			// them in hash table to check for duplicates
			Map<String, Integer> duplicationFlags = new HashMap<String, Integer>();
			for (PersistentMachine pm : machines) {
				// Host and client user are lowercased before hashing, so rows that differ only in
				// case end up with the same key.
				String host = pm.getHost();
				if (host != null)
					host = host.toLowerCase();
				String clientUser = pm.getClientUser();
				if (clientUser != null)
					clientUser = clientUser.toLowerCase();
				String key = MetricsTrackerService.calculateSystemID(host,
						clientUser);
				if (pm.getSystemID().equals(key))
					continue; // already migrated

				// check for duplicate row
				Integer existingID = duplicationFlags.get(key);
				if (existingID == null) {
					existingID = systemIDsToId.get(key);
					if (existingID != null) {
						// save in hash not to test it twice for the same key
						duplicationFlags.put(key, existingID);
					}
				}
				if (existingID == null) {
					// no duplicate row found for the new key format - recalc
					duplicationFlags.put(key, pm.getId());
					// The first machine to take a new key owns it, and later machines with the
					// same key are merged into it.
					pm.setSystemID(key);
					em.persist(pm);
				} else {
					// we have collision with existing row
					// update metrics to point to existing row and get rid of
					// this row
					q = em.createNativeQuery("UPDATE METRIC_TICK SET MACHINE_ID="
							+ existingID + " WHERE MACHINE_ID=" + pm.getId());
					// Metric ticks are repointed to the surviving row before this machine is
					// removed, so no tick keeps the removed row's ID.
					q.executeUpdate();
					em.remove(pm);
				}
			}

			em.flush();

			em.getTransaction().commit();

			DeliveryLog
					.io()
					.log(Level.INFO,
							MessageFormat
									.format("Migrated Eclipse usage metrics for 2012u2 tracking in {0,number,#.##} seconds",
											(System.currentTimeMillis() - start) / 1000.0));

		} catch (Exception e) {
			// Any failure skips the commit, and the error is only logged, so the calling code
			// carries on.
			DeliveryLog.io().log(Level.WARNING,
					"Unable to migrate database metrics for license tracking",
					e);
			// log but do not abort
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}

	}

}
