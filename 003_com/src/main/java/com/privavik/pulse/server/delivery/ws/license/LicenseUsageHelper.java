/*
 * Computes how many seats of each license group are in use, and keeps the stored USAGE counts in
 * the global metrics in step with machine activity. calculateLicensesUsage walks every license
 * from LicensesServices and merges licenses of one group into a single LicenseUsage. It reads each
 * group's usage from a GlobalMetrics snapshot loaded through ModelService. updateLicenseUsage
 * recounts one group from manually assigned licenses plus monthly machine metrics, skipping
 * revoked machines, and saves GlobalMetrics only when the count changed. License expirations come
 * in seconds and are multiplied by 1000 to get milliseconds.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.ManuallyAssignedLicenseGroup;
import com.privavik.pulse.common.delivery.model.license.ManuallyAssignedLicenses;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMachine;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsTrackerService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

public class LicenseUsageHelper {

	private static LicenseUsageHelper instance;
	
	/**
	 * Mutable per-user machine counter, stored as a map value so it can be incremented in place.
	 */
	private class Count {
		int count = 0;
	}

	private LicenseUsageHelper() {
	}

	public static LicenseUsageHelper getInstance() {
		if (instance == null)
			instance = new LicenseUsageHelper();
		return instance;
	}

	/**
	 * The result is a TreeSet, so its order follows LicenseUsage's own compareTo, and entries that
	 * compare equal collapse into one.
	 */
	public SortedSet<LicenseUsage> calculateLicensesUsage() {
		Map<String, LicenseUsage> usageMap = new HashMap<String, LicenseUsage>();
		for (License license : LicensesServices.getInstance().getAllLicenses()) {
			// Licenses that carry a "flex.component" parameter are left out of the totals
			// entirely.
			if (license.getParameter("flex.component") != null)
				continue;
			// Server licenses are keyed by their own id with fixed usage 1 and one seat, and no
			// metrics are read for them; a later license with the same id replaces the entry.
			if (license.getId().startsWith("server-")) {
				usageMap.put(license.getId(), new LicenseUsage(license.getId(), license.getTitle(), 1, 1 /* one seat */, license.getExpiresOn() * 1000l));
				continue;
			}

			GlobalMetricsEntityType type = GlobalMetricsEntityType.LICENSE_GROUP;
			String id = license.getParameter("license.group");
			// Folds the Flex variant group into its base group id, so both add to one entry.
			if ("MyEclipse Flex".equals(id))
				id = "MyEclipse";
			// The group id is both the map key and the shown id; a license without "license.group"
			// is grouped under a null key.
			addLicenseUsage(usageMap, license, type, id, id);

		}

		return new TreeSet<LicenseUsage>(usageMap.values());
	}
	
	
	/**
	 * The first license for a key creates the entry and reads its usage from metrics; later ones
	 * only merge. Example: licenses with 5 and 10 seats expiring at 100 s and 200 s give one entry
	 * with 15 seats and last expiration 200000 ms.
	 */
	private void addLicenseUsage(Map<String, LicenseUsage> usageMap, License license, GlobalMetricsEntityType type, String licenseId, String id) {
		if (usageMap.containsKey(licenseId)) {
			LicenseUsage usage = usageMap.get(licenseId);
			if (license.getExpiresOn() * 1000l > usage.getLastExpirationDate())
				usage.setLastExpirationDate(license.getExpiresOn() * 1000l);
			usage.setSeatsCount(usage.getSeatsCount() + license.getSeatCount());
			return;
		}

		// A fresh metrics snapshot is loaded for each new key, and a group missing from it counts
		// as usage 0.
		GlobalMetricsEntity metrics = getMetrics(getGlobalMetrics(), type, licenseId);
		int usageCount;
		if (metrics == null) {
			usageCount = 0;
		} else {
			usageCount = metrics.getValueOf(GlobalMetricsEntityValueType.USAGE);
		}

		usageMap.put(licenseId, new LicenseUsage(id, license.getTitle(), usageCount, license.getSeatCount(), license.getExpiresOn()
				* 1000l));
	}

	/**
	 * Fallback used when no metrics are stored or loading fails, so getGlobalMetrics never returns
	 * null.
	 */
	private GlobalMetrics createGlobalMetrics() {
		GlobalMetrics globalMetrics = new GlobalMetrics();
		globalMetrics.initializeNewMetrics();
		return globalMetrics;
	}

	/**
	 * The transaction is unlocked in the finally block, both on the normal return and after a
	 * caught error.
	 */
	private GlobalMetrics getGlobalMetrics() {
		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			GlobalMetrics globalMetrics = null;
			try {
				globalMetrics = transaction.getImmutable(GlobalMetrics.class, null);
				if (globalMetrics == null) {
					globalMetrics = createGlobalMetrics();
				}
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving global metrics", e);
				globalMetrics = createGlobalMetrics();
			}
			return globalMetrics;
		} finally {
			transaction.unlock();
		}
	}

	public boolean updateLicenseUsage(String licenseGroup) throws DeliverySerializationException {
		return updateLicenseUsage(licenseGroup, null);
	}
	
	/**
	 * A caller may pass a metrics snapshot to reuse; it is changed in place. Returns true only
	 * when the group's USAGE value changed.
	 */
	public boolean updateLicenseUsage(String licenseGroup, GlobalMetrics metrics) throws DeliverySerializationException {
		int usage = 0;
		boolean updated = false;

		RevokedLicense revokedLicenseForGroup = LicensesServices.getInstance().getRevokedLicenseForGroup(licenseGroup);
		
		ModelTransaction transaction = new ModelTransaction();
		try {
			ManuallyAssignedLicenses manuallyAssignedLicenses = transaction.getImmutable(ManuallyAssignedLicenses.class, null);
			// Only the first group with a matching id counts, adding the number of its licenses.
			if (manuallyAssignedLicenses != null && manuallyAssignedLicenses.getLicenseGroups() != null) {
				for (ManuallyAssignedLicenseGroup group : manuallyAssignedLicenses.getLicenseGroups())
					if (group.getId().equals(licenseGroup)) {
						if (group.getLicenses() != null)
							usage += group.getLicenses().size();
						break;
					}
			}
		} catch (Exception e) {
			// If reading fails, the manual count stays at whatever was added before the error.
			DeliveryLog.io().log(Level.WARNING, "Unable to retrieve manually assigned licenses", e);
		} finally {
			transaction.unlock();
		}

		
		EntityManager entityManager = EntityManagerServices.getInstance().createEntityManager();
		try {
			// Machines that have monthly USAGE metrics recorded for this group.
			Map<PersistentMachine, Long> licenseGroupUsage = MetricsTrackerService.getInstance()
					.findMachinesFor(PersistentMetricEntityType.LICENSE_GROUP, licenseGroup, PersistentCorrelationResolution.MONTH,
							PersistentMetricType.USAGE, entityManager);
			boolean hasRevokedMachines = revokedLicenseForGroup != null && revokedLicenseForGroup.hasRevokedMachines();
			// A recount happens only when manual licenses or revoked machines exist; otherwise
			// nothing is saved and false is returned.
			if (usage > 0 || hasRevokedMachines) {
				Set<Integer> revokedMachines = new HashSet<Integer>();
				if (hasRevokedMachines) {
					revokedMachines = revokedLicenseForGroup.getRevokedMachinesIDs(false);
				}
				
				Map<String, Count> usersMap = new HashMap<String, Count>();
				for (PersistentMachine machine : licenseGroupUsage.keySet()) {
					if (revokedMachines.contains(machine.getId()))
						continue;
					
					PersistentMachine fresh = null;
					try {
						// Reloads the machine to read its current client user; on failure it falls
						// into the shared "unknown-user" bucket.
						fresh = entityManager.find(PersistentMachine.class, machine.getId());
					} catch (Exception e) {
						DeliveryLog.io().log(Level.WARNING, "Unable to access machine from database: " + machine, e);
					}
					
					String clientUser = "unknown-user";
					if (fresh != null && fresh.getClientUser() != null)
						clientUser = fresh.getClientUser();
					
					Count thisCount = usersMap.get(clientUser); 
					if (thisCount == null) {
						thisCount = new Count();
						usersMap.put(clientUser, thisCount);
					}
					thisCount.count += 1;
				}
				
				// (count + 2) / 3 is integer ceiling division: 1 to 3 machines give 1, 4 give 2, 7
				// give 3.
				for (Iterator<Count> it = usersMap.values().iterator(); it.hasNext();) {
					int count = it.next().count;
					
					//every started group of 3 machines of a user counts as 1 usage
					usage += (count + 2) / 3;
				}
				
				if (metrics == null) {
					metrics = getGlobalMetrics();
				}
				GlobalMetricsEntity groupMetrics = getMetrics(metrics, GlobalMetricsEntityType.LICENSE_GROUP, licenseGroup);
				// A group absent from the metrics returns false without saving.
				if (groupMetrics == null)
					return false;
				
				// Only the first USAGE value found is compared and updated.
				for (GlobalMetricsEntityValue value : groupMetrics.getValues()) {
					if (value.getType() != GlobalMetricsEntityValueType.USAGE)
						continue;
					
					if (value.getCount() != usage) {
						value.setCount(usage);
						updated = true;
					}
					break;
				}
				
				if (updated) {
					// The save uses its own transaction; a save error is only logged, and the
					// method still returns true.
					ModelTransaction transaction1 = ModelService.getInstance().beginTransaction();
					try {
						transaction1.saveImmutable(metrics);
					} catch (Exception e) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error saving global metrics", e);
					} finally {
						transaction1.unlock();
					}
				}
			}
		} finally {
			// Closes the entity manager on every path, including the early return false.
			entityManager.close();
		}
		
		return updated;
	}

	/**
	 * Stops at the first bucket of the given entity type, even when the id is not found in it; the
	 * parameter named licenseGroup is the entity type.
	 */
	private GlobalMetricsEntity getMetrics(GlobalMetrics metrics, GlobalMetricsEntityType licenseGroup, String licenseGroupId) {
		if (metrics == null)
			return null;
		
		SortedSet<GlobalMetricsEntityBucket> entityTypes = metrics.getMetricEntityTypes();
		if (entityTypes == null || entityTypes.isEmpty())
			return null;
		
		for (GlobalMetricsEntityBucket type : entityTypes)
			if (type.getType() == licenseGroup) {
				SortedSet<GlobalMetricsEntity> metricEntities = type.getMetricEntities();
				if (metricEntities == null || metricEntities.isEmpty())
					return null;
				
				for (GlobalMetricsEntity metricsEntity : metricEntities)
					if (metricsEntity.getId().equals(licenseGroupId))
						return metricsEntity;
				
				break;
			}
		
		return null;
	}

}
