/*
 * Gathers server usage metrics into an SDCSuccessData object. getBasicData fills host, OS, uptime,
 * load and hub version facts, and getAdvancedData builds on it with entity counts, integration
 * flags, installed packs and figures from the stored GlobalMetrics buckets. Timestamps come from
 * native queries over PER_ALERT rows through short-lived EntityManagers, while model objects are
 * read through a ModelTransaction that each public method unlocks in a finally block. Started-on,
 * installed-on and updated-on times are read once and then kept in static fields for later calls.
 */
package com.privavik.pulse.server.delivery.ws.success;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessAdministrationData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessDeliveryHubData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessGlobalCountsData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessGlobalnstallsData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessInstalledPackData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessInstalledPacksData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessIntegrationsData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessIntegrationsValue;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessServerData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessSoftwareCountData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessSoftwaresCountData;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;
import com.privavik.pulse.server.delivery.stats.SystemStatsService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class SDCSuccessDataServices {

	/**
	 * Lazily filled caches, null until first read. Once set they are never refreshed, so a failed
	 * read (stored as 0 or -1) stays for every later call.
	 */
	private static Long startedOnCache;
	private static Long installedOnCache;
	private static Long updatedOnCache;

	/**
	 * Returns the essential usage metrics serialized into a SDCSuccessData element.
	 * 
	 * @return metrics data
	 */
	public static SDCSuccessData getBasicData() {
		// A new, initialized object on each call, so callers never share a result.
		SDCSuccessData data = getOrCreateSuccessData();
		ModelTransaction tx = new ModelTransaction();
		try {
			ServerRuntime serverRuntime = getOrCreateServerRuntime(tx);
			SDCSuccessServerData sdcServerData = new SDCSuccessServerData();
			sdcServerData.setDeploymentGuid(serverRuntime.getDeploymentQualifier());
			sdcServerData.setOsname(System.getProperty("os.name"));
			sdcServerData.setOsver(System.getProperty("os.version"));
			// Uptime is recomputed on each call from the cached start time. If that start time
			// fell back to 0, the value equals the current epoch milliseconds.
			sdcServerData.setUptime(getUptimePeriod());
			try {
				// Any failure here, including a Throwable from the native stats library, only
				// logs, and the load is left unset. Example: a system CPU fraction of 0.125
				// becomes 12.5 and is formatted as "12.5".
				SystemStatsService.SigarSnapshot sS = SystemStatsService.getSigarSnapshot();
				sdcServerData.setLoad(MessageFormat.format("{0,number,#.##}",new Double(sS.getCpuPerc().getSys() * 100)));
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING,"unable to get server load");
			}
			sdcServerData.setHost(System.getProperty("server.hostname"));
			String portString = System.getProperty("listening.port");
			int port = 0;
			try {
				// A missing property gives null, which parseInt rejects. The exception is caught,
				// so the port stays unset instead of being set to 0.
				port = Integer.parseInt(portString);
				sdcServerData.setPort(port);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,"Can not parse listening port port");
			}
			data.setServerData(sdcServerData);
			// Hub data is attached only when this bundle is resolved. The version prefers the
			// pulse.build.qualifier property and falls back to the bundle's OSGi version.
			Bundle pulseBundle = Platform.getBundle("com.privavik.pulse.server.delivery");
			if (pulseBundle != null) {
				SDCSuccessDeliveryHubData dhd = new SDCSuccessDeliveryHubData();
				String pulseQualifier = System.getProperty("pulse.build.qualifier");
				if (pulseQualifier == null) {
					pulseQualifier = pulseBundle.getVersion().toString();
				}
				dhd.setVersion(pulseQualifier);
				dhd.setInstalledOn(getInstalledOn());
				dhd.setLastUpdateOn(getUpdatedOn());
				data.setHubData(dhd);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Error while creating success data", e);
		} finally {
			tx.unlock();
		}
		return data;
	}

	/**
	 * Returns the advanced usage metrics serialized into a SDCSuccessData element.
	 * 
	 * @return advanced metrics data
	 */
	public static SDCSuccessData getAdvancedData() {
		// getBasicData opens and unlocks its own transaction, so this second transaction is
		// separate and is unlocked independently below.
		SDCSuccessData data = getBasicData();
		ModelTransaction tx = new ModelTransaction();
		try {
			try {
				// A failure in the global counts is logged, and the remaining sections are still
				// filled.
				updateGlobalCounts(tx,data);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE,"Can not update global counts",e);
			}
			
			//global installs data
			SDCSuccessGlobalnstallsData globalInstalls = new SDCSuccessGlobalnstallsData();
			data.setGlobalInstallData(globalInstalls);
			
			//software counts
			SDCSuccessSoftwaresCountData softwaresCountsData = new SDCSuccessSoftwaresCountData();
			data.setSoftwareData(softwaresCountsData);
			
			//installed pack data
			SDCSuccessInstalledPacksData installedPacksData = new SDCSuccessInstalledPacksData();
			data.setInstallPackData(installedPacksData);
			
			SDCSuccessAdministrationData adminData = new SDCSuccessAdministrationData();
			data.setAdminData(adminData);
			
			try {
				DeliverySystemAdmins admins = tx.getImmutable(DeliverySystemAdmins.class, null);
				adminData.setFullAdmins(admins.getAdmins().size());
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to load admins");
			}
			
			SDCSuccessIntegrationsData integrationsData = new SDCSuccessIntegrationsData();
			data.setIntegrationsData(integrationsData);
			updateIntegrationsData(integrationsData,tx);
			
			
			
			// Must run before the bucket loop. The PACK_VERSION branch only sets usage on pack
			// entries this call has already added.
			updateInstallPackData(installedPacksData,tx);
			
			GlobalMetrics globalMetrics = getGlobalMetrics(tx);
			if (globalMetrics != null) {
				SortedSet<GlobalMetricsEntityBucket> buckets = globalMetrics.getMetricEntityTypes();
				// Buckets of other types are ignored. Exceptions thrown here are not caught in
				// this method; they propagate after the finally block unlocks the transaction.
				for (GlobalMetricsEntityBucket bucket:buckets) {
					GlobalMetricsEntityType type = bucket.getType();
					if (GlobalMetricsEntityType.PACKAGE.equals(type)) {
						updateGlobalInstalls(globalInstalls,bucket);
					} else if (GlobalMetricsEntityType.GLOBAL_MARKETPLACE.equals(type)) {
						updateGlobalInstalls(globalInstalls,bucket);
					} else if (GlobalMetricsEntityType.LICENSE_GROUP.equals(type)) {
						updateSoftwareCounts(data.getSoftwareData(),bucket);
					} else if (GlobalMetricsEntityType.ADMIN_CONSOLE.equals(type)) {
						updateAdminData(data.getAdminData(),bucket);
					} else if (GlobalMetricsEntityType.PACK_VERSION.equals(type)) {
						updateInstallPackUsage(data.getInstallPackData(),tx,bucket);
					}
				}
			}
		} finally {
			tx.unlock();
		}
		return data;
	}
	
	/**
	 * Maps runtime settings to ON/OFF flags. A missing runtime leaves every flag unset, and any
	 * exception is logged without failing the caller.
	 */
	private static void updateIntegrationsData(
			SDCSuccessIntegrationsData integrationsData, ModelTransaction tx) {
		try {
			ServerRuntime sRuntime = tx.getImmutable(ServerRuntime.class, null);
			if (sRuntime == null) {
				return;
			}
			integrationsData.setExternalAuth(sRuntime.hasExternalUserLogin()?SDCSuccessIntegrationsValue.ON:SDCSuccessIntegrationsValue.OFF);
			integrationsData.setJavaSign(sRuntime.hasSigningKeystore()?SDCSuccessIntegrationsValue.ON:SDCSuccessIntegrationsValue.OFF);
			integrationsData.setMacAgents(sRuntime.getOSXSigning()!=null?SDCSuccessIntegrationsValue.ON:SDCSuccessIntegrationsValue.OFF);
			integrationsData.setWindowsAgents(sRuntime.getWindowsSigning()!=null?SDCSuccessIntegrationsValue.ON:SDCSuccessIntegrationsValue.OFF);
			ServerRuntimeWebMappings webMappings = sRuntime.getWebMappings();
			if (webMappings != null) {
				// The reverse proxy is COMPLETE only when every WSType except HELPEND has at least
				// one mapping. The first type without one makes it PARTIAL and stops the scan.
				// Null mappings give OFF.
				SDCSuccessIntegrationsValue reverseProxyValue = SDCSuccessIntegrationsValue.COMPLETE;
				for (WSType wsType:WSType.values()) {
					if (WSType.HELPEND.equals(wsType)) {
						continue;
					}
					boolean found = false;
					for (ServerRuntimeWebMapping mapping:webMappings.getWebMappings()) {
						if (wsType.equals(mapping.getType())) {
							found = true;
							break;
						}
					}
					if (!found) {
						reverseProxyValue = SDCSuccessIntegrationsValue.PARTIAL;
						break;
					}
				}
				integrationsData.setReverseProxy(reverseProxyValue);
			} else {
				integrationsData.setReverseProxy(SDCSuccessIntegrationsValue.OFF);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,"Can not update intgrations data");
		}
	}

	private static void updateAdminData(
			SDCSuccessAdministrationData adminData,
			GlobalMetricsEntityBucket bucket) {
		if (bucket.getMetricEntities() == null) {
			return;
		}
		for (GlobalMetricsEntity entity:bucket.getMetricEntities()) {
			// Only the "system-wide" entity is read; if several match, the last one wins. Values
			// are stored as the counts returned.
			if ("system-wide".equals(entity.getId())) {
				int value = entity.getValueOf(GlobalMetricsEntityValueType.COMMIT_ALLTIME);
				adminData.setCommits(value);
				value = entity.getValueOf(GlobalMetricsEntityValueType.PROMOTE_ALLTIME);
				adminData.setPromotes(value);
				value = entity.getValueOf(GlobalMetricsEntityValueType.SYNC_ALLTIME);
				adminData.setSync(value);
			}
		}
	}

	/**
	 * Adds usage figures to pack entries that already exist. Entities whose id has no "::" are
	 * skipped.
	 */
	private static void updateInstallPackUsage(
			SDCSuccessInstalledPacksData installedPacksData,
			ModelTransaction tx, GlobalMetricsEntityBucket bucket) {
		for (SDCSuccessInstalledPackData packData:installedPacksData.getPackVersions()) {
			if (packData.getId() == null) {
				continue;
			}
			// The try is per pack entry, so a bad entity or a null entity list only stops filling
			// the current pack. Later packs are still tried.
			try {
				for (GlobalMetricsEntity entity:bucket.getMetricEntities()) {
					//entities with package id/version
					if (!entity.getId().contains("::")) {
						continue;
					}
					// The id is split at the first "::". For example, "my.pack::1.2.0" yields pack
					// id "my.pack" and version "1.2.0", and both must equal the entry's values
					// exactly.
					String packId = entity.getId().substring(0, entity.getId().indexOf("::"));
					String version = entity.getId().substring(entity.getId().indexOf("::")+2);
					if (packData.getId().equals(packId) && packData.getVersion().equals(version)) {
						String value = String.valueOf(entity.getValueOf(GlobalMetricsEntityValueType.USAGE));
						packData.setUsage(value);
					}
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE,"Unable to load software pack",e);
			}
		}
	}

	/**
	 * Adds one entry per version of each pack, skipping the pack with id "eclipse-standard". The
	 * install lookup map is loaded once, before the loop, and reused for every version.
	 */
	private static void updateInstallPackData(
			SDCSuccessInstalledPacksData installedPacksData,
			ModelTransaction tx) {
		try {
			List<SoftwarePack> packs = tx.getAllComposites(SoftwarePack.class);
			Map<String,Long> installPackData = getInstallPackData();
			for (SoftwarePack pack:packs) {
				if ("eclipse-standard".equals(pack.getId())) {
					continue;
				}
				SortedSet<SoftwarePackVersion> versions = pack.getVersions();
				for (SoftwarePackVersion version:versions) {
					SDCSuccessInstalledPackData data = new SDCSuccessInstalledPackData();
					data.setId(version.getId());
					data.setVersion(version.getVersion().toString());
					// Returns -1 when no matching install alert exists or when the version lacks
					// id, branding or version.
					long installedOn = getSoftwarePackVersionInstalledOn(version,installPackData);
					data.setInstalledOn(installedOn);
					installedPacksData.getPackVersions().add(data);
				}
			}

		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE,"Can not update pack usage", e);
		}
	}

	/**
	 * Counts come from both ModelCache and the transaction. Any failure propagates to the caller,
	 * and in that case setGlobalData is never reached.
	 */
	private static void updateGlobalCounts(ModelTransaction tx, SDCSuccessData sdcData) throws Exception {
		SDCSuccessGlobalCountsData gCountData = new SDCSuccessGlobalCountsData();
		gCountData.setPackages(ModelCache.getInstance().getPackages().size());
		gCountData.setEnvironmental(tx.getAllVersioned(EnvironmentalPolicy.class).size());
		gCountData.setSecurity(tx.getAllVersioned(SecurityPolicy.class).size());
		gCountData.setAccess(tx.getAllVersioned(AccessPolicy.class).size());
		gCountData.setMarketplaces(tx.getAllVersioned(Marketplace.class).size());
		gCountData.setGroups(ModelCache.getInstance().getAllGroups().size());
		DeliveryUsers dUsers = tx.getImmutable(DeliveryUsers.class, null);
		// A null user list counts as 0, but a null DeliveryUsers object would throw before this
		// check.
		gCountData.setUsers(dUsers.getUsers()==null?0:dUsers.getUsers().size());
		gCountData.setSupportTickets(tx.getAllVersioned(DeliverySupportBundleMetadata.class).size());
		gCountData.setLibraries(tx.getAllComposites(ThirdPartyLibrary.class).size());
		sdcData.setGlobalData(gCountData);
	}

	/**
	 * Called for both PACKAGE and GLOBAL_MARKETPLACE buckets. Values are added to what is already
	 * in globalInstalls rather than replacing it.
	 */
	private static void updateGlobalInstalls(
			SDCSuccessGlobalnstallsData globalInstalls, GlobalMetricsEntityBucket bucket) {
		if (bucket.getMetricEntities() == null) {
			return;
		}
		for (GlobalMetricsEntity entity:bucket.getMetricEntities()) {
			if (GlobalMetricsEntityType.PACKAGE.equals(bucket.getType())) {
				// Sums all-time installs across the bucket's entities. For example, entities with
				// 3 and 5 installs add 8 to the current package total.
				globalInstalls.setPackages(globalInstalls.getPackages() + entity.getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));
			} else if (GlobalMetricsEntityType.GLOBAL_MARKETPLACE.equals(bucket.getType())) {
				globalInstalls.setMarketplaceSoftware(globalInstalls.getPackages() + entity.getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));
			}
		}
	}

	/**
	 * Adds one software entry per entity, with install and usage counts converted to strings.
	 */
	private static void updateSoftwareCounts(
			SDCSuccessSoftwaresCountData softwaresCountData, GlobalMetricsEntityBucket bucket) {
		if (bucket.getMetricEntities() == null) {
			return;
		}
		for (GlobalMetricsEntity entity:bucket.getMetricEntities()) {
			SDCSuccessSoftwareCountData data = new SDCSuccessSoftwareCountData();
			String name = entity.getId();
			// The display name is derived from the entity id. For example, "grp::Editor Pro
			// License" loses its prefix to become "Editor Pro License". "License" starts at index
			// 11, so substring(0,10) keeps "Editor Pro", which drops the space before it.
			if (name.contains("::")) {
				name = name.substring(name.indexOf("::")+2);
			}
			if (name.contains("License")) {
				name = name.substring(0,name.indexOf("License")-1);
			}
			data.setName(name);
			String value = String.valueOf(entity.getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));
			data.setInstalls(value);
			value = String.valueOf(entity.getValueOf(GlobalMetricsEntityValueType.USAGE));
			data.setUsage(value);
			softwaresCountData.getSoftware().add(data);
		}
	}

	/**
	 * Returns null on any failure, which makes getAdvancedData skip the whole bucket loop.
	 */
	private static GlobalMetrics getGlobalMetrics(ModelTransaction tx) {
		try {
			return tx.getImmutable(GlobalMetrics.class, null);
		} catch (Exception e) {
			Logger.getLogger(SDCSuccessDataServices.class.getName()).log(Level.WARNING,"Error retrieving global metrics",e);
			return null;
		}
	}

	private static long getUptimePeriod() {
		if (startedOnCache == null) {
			startedOnCache = readStartedOnFromDB();
		}
		return System.currentTimeMillis() - startedOnCache;
	}

	/**
	 * Picks the server-up notification with the latest STARTED_AT. If the query returns no row or
	 * more than one, getSingleResult throws, 0 is returned, and the caller caches it.
	 */
	private static Long readStartedOnFromDB() {
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			PersistentAlert pA = (PersistentAlert) em.createNativeQuery("SELECT * FROM PER_ALERT WHERE STARTED_AT = (SELECT max(STARTED_AT) FROM PER_ALERT WHERE TYPE = 'SYSTEM_NOTIFICATION' AND STATUS LIKE '%SDC server up%')",PersistentAlert.class)
					.getSingleResult();
			// The field's value is wrapped in a Long; a null field would throw into the catch
			// below and give 0.
			return new Long(pA.getStartedAt());
		} catch (Throwable t) {
			DeliveryLog.io().log(Level.WARNING,"Could not read started on timestamp from the database",t);
			return new Long(0);
		} finally {
			em.close();
		}
	}

	/**
	 * Creates a fresh SDCSuccessData on each call; initializeSuccessData runs before any section
	 * is set.
	 */
	private static SDCSuccessData getOrCreateSuccessData() {
		SDCSuccessData data = new SDCSuccessData();
		data.initializeSuccessData();
		return data;
	}
	
	private static long getInstalledOn() {
		if (installedOnCache == null) {
			installedOnCache = readInstalledOnFromDB();
		}
		return installedOnCache;
	}

	/**
	 * Selects the server-up alert with the smallest STOPPED_AT but returns its start time. As with
	 * the started-on query, any failure, including an empty result, yields 0.
	 */
	private static Long readInstalledOnFromDB() {
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			PersistentAlert pA = (PersistentAlert) em.createNativeQuery("SELECT * FROM PER_ALERT WHERE STOPPED_AT = (SELECT min(STOPPED_AT) FROM PER_ALERT WHERE TYPE = 'SYSTEM_NOTIFICATION' AND STATUS LIKE '%SDC server up%')",PersistentAlert.class)
					.getSingleResult();
			return new Long(pA.getStartedAt());
		} catch (Throwable t) {
			DeliveryLog.io().log(Level.WARNING,"Could not read installed on from DB",t);
			return new Long(0);
		} finally {
			em.close();
		}
	}
	
	private static long getUpdatedOn() {
		if (updatedOnCache == null) {
			updatedOnCache = readUpdatedOnFromDB();
		}
		return updatedOnCache;
	}
	
	/**
	 * Scans server-up alerts from the most recent STOPPED_AT back. The first parsable version
	 * becomes the reference, and the start time of the first later alert with a lower version is
	 * returned. -1 means no such alert was found or the query failed.
	 */
	private static Long readUpdatedOnFromDB() {
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			Query query = em.createNativeQuery("SELECT * FROM PER_ALERT WHERE TYPE = 'SYSTEM_NOTIFICATION' AND STATUS LIKE '%SDC server up%' ORDER BY STOPPED_AT DESC",PersistentAlert.class);
			List<PersistentAlert> alerts = (List<PersistentAlert>) query.getResultList();
			Version minServerVersion = null;
			for (PersistentAlert alert:alerts) {
				String msg = alert.getStatus().getMessage();
				int index = msg.indexOf(":");
				if (index < 0) {
					continue;
				}
				// The text after the first colon is trimmed and everything up to and including its
				// first "v" is dropped. For example, a message ending ": v3.2.0" yields "3.2.0"
				// for Version.parseVersion. A parse failure ends the whole scan through the catch.
				msg = msg.substring(index+1).trim();
				index = msg.indexOf("v");
				if (index < 0) {
					continue;
				}
				msg = msg.substring(index+1);
				Version version = Version.parseVersion(msg);
				if (minServerVersion == null) {
					minServerVersion = version;
				}
				if (version.compareTo(minServerVersion)<0) {
					return new Long(alert.getStartedAt());
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,"Could not read updated on from the DB",e);
		} finally {
			em.close();
		}
		return new Long(-1);
	}

	/**
	 * The key must match the alert text exactly: "Pack [" + branding title + " " + branding
	 * version (or the pack version when the branding has none) + "] has been installed". For
	 * example: "Pack [Editor Pro 2.0] has been installed".
	 */
	private static long getSoftwarePackVersionInstalledOn(
			SoftwarePackVersion version, Map<String, Long> installPackData) {
		//check if we have data for this version in DB
		if ((version.getId() == null) || (version.getBranding() == null) || (version.getVersion() == null)) {
			return -1;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Pack [");
		// The early return above guarantees non-null branding, so the title is always used here.
		// Only the version part still falls back.
		sb.append(version.getBranding() == null? version.getId() : version.getBranding().getTitle()).append(" ").append((version.getBranding() == null || version.getBranding().getVersion() == null?version.getVersion():version.getBranding().getVersion()));
		sb.append("] has been installed");
		if (installPackData.containsKey(sb.toString())) {
			return installPackData.get(sb.toString()).longValue();
		}
		return -1;
	}

	/**
	 * Maps each install alert message to its STOPPED_AT. On failure the map is returned with
	 * whatever entries were added before the error.
	 */
	private static Map<String, Long> getInstallPackData() {
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		Map<String,Long> installPackData = new HashMap<String,Long>();	
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM PER_ALERT WHERE STATUS LIKE '%Pack [%' ORDER BY STOPPED_AT DESC");
			Query query = em.createNativeQuery(queryBuilder.toString(),PersistentAlert.class);

			@SuppressWarnings("unchecked")
			List<PersistentAlert> result = query.getResultList();
			// Rows arrive newest first and put overwrites, so for repeated messages the oldest
			// stop time is kept. Rows matching "Pack [" but not ending in "has been installed" are
			// dropped.
			for (PersistentAlert alert:result) {
				if (alert.getStatus().getMessage().endsWith("has been installed")) {
					installPackData.put(alert.getStatus().getMessage(), alert.getStoppedAt());
				}
			}
			return installPackData;
		} catch (Throwable e) {
			DeliveryLog.io().log(Level.WARNING, "Can not grab alert data for installed packs",e);
		} finally {
			em.close();
		}
		return installPackData;
	}

	/**
	 * Without a stored runtime, a new in-memory one with non-VC path "system-config" is used, so
	 * getBasicData can still read a deployment qualifier.
	 */
	private static ServerRuntime getOrCreateServerRuntime(ModelTransaction tx) throws Exception {
		ServerRuntime sRuntime = tx.getImmutable(ServerRuntime.class, null);
		if (sRuntime == null) {
			sRuntime = new ServerRuntime();
			sRuntime.setNonVCPath(new Path("system-config")); 
		} 
		return sRuntime;
	}

}
