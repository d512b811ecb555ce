/*
 * Computes the set of catalog software a client may see. Both public methods apply the same rule
 * to a catalog mode and item list, one taking them from a policy and software set and the other
 * from a marketplace catalog. Exclusion mode starts from every pack and library item in the model
 * and removes the listed ones, inclusion mode copies the list, and any other mode or missing
 * catalog gives an empty set. Every result is a new TreeSet owned by the caller.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

public class SecureCatalogServices {
	public static SortedSet<SecureCatalogSoftware> getAvailableSoftware(
			ModelTransaction transaction,
			SecureCatalogSoftwarePolicy secureCatalogPolicy,
			SecureCatalogSoftwareSet secureCatalog) {
		SortedSet<SecureCatalogSoftware> res = null;
		// A policy without a catalog hides all software; the software set is not read in this
		// case, so it may be null here.
		if (secureCatalogPolicy.hasSoftwareCatalog() == false) {
			res = new TreeSet<SecureCatalogSoftware>();
		} else {
			switch (secureCatalog.getMode()) {
			// In exclusion mode the inclusion-named list holds the items to remove; a null list
			// leaves all software available.
			case EXCLUDE_ITEMS_IN_SET: {
				res = getAllSoftware(transaction);
				if (secureCatalog.getSoftwareForInclusionModeAsSCS() != null) {
					res.removeAll(secureCatalog
							.getSoftwareForInclusionModeAsSCS());
				}
				break;
			}
			// Copies the listed items into a new sorted set, so later edits do not touch the
			// catalog's own collection.
			case INCLUDE_ITEMS_IN_SET: {
				if (secureCatalog.getSoftwareForInclusionModeAsSCS() != null) {
					res = new TreeSet<SecureCatalogSoftware>(secureCatalog.getSoftwareForInclusionModeAsSCS());
				} else {
					res = new TreeSet<SecureCatalogSoftware>();
				}
				break;
			}
			default: {
				res = new TreeSet<SecureCatalogSoftware>();
			}
			}
		}
		return res;
	}

	public static SortedSet<SecureCatalogSoftware> getAvailableSoftware(
			ModelTransaction transaction, Marketplace mpc) {
		SortedSet<SecureCatalogSoftware> res = null;
		// A null marketplace or a null catalog yields an empty set rather than all software.
		if (mpc == null || mpc.getCatalog() == null) {
			res = new TreeSet<SecureCatalogSoftware>();
		} else {
			MarketplaceCatalog catalog = mpc.getCatalog();
			switch (catalog.getMode()) {
			case EXCLUDE_ITEMS_IN_SET: {
				res = getAllSoftware(transaction);
				if (catalog.getSoftwareForInclusionModeAsSCS() != null) {
					res.removeAll(catalog.getSoftwareForInclusionModeAsSCS());
				}
				break;
			}
			case INCLUDE_ITEMS_IN_SET: {
				if (catalog.getSoftwareForInclusionModeAsSCS() != null) {
					res = new TreeSet<SecureCatalogSoftware>(catalog.getSoftwareForInclusionModeAsSCS());
				} else {
					res = new TreeSet<SecureCatalogSoftware>();
				}
				break;
			}
			default: {
				res = new TreeSet<SecureCatalogSoftware>();
			}
			}
		}
		return res;
	}

	/**
	 * Builds one catalog entry for each exposed software of each qualifying pack, with the pack id
	 * as source, and one for each library exposed unit whose catalog availability is set, with the
	 * library id as source. If loading fails midway, the error is logged and the entries gathered
	 * so far are returned.
	 */
	@SuppressWarnings("unchecked")
	private static SortedSet<SecureCatalogSoftware> getAllSoftware(
			ModelTransaction transaction) {
		SortedSet<SecureCatalogSoftware> res = new TreeSet<SecureCatalogSoftware>();
		try {
			MarketplaceCatalogSoftware software;
			// Extract all the software pack
			SortedSet<SoftwarePack> swSet = getSoftwarePackWithExposedSoftware(transaction);

			// Process every software pack to extract its exposed software
			for (SoftwarePack softwarePack : swSet) {
				SortedSet<ExposedSoftware> set = softwarePack
						.getAllExposedSoftware();
				for (ExposedSoftware exposedSoftware : set) {
					software = new MarketplaceCatalogSoftware();
					software.setSource(softwarePack.getId());
					software.setType(SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE);
					software.setId(exposedSoftware.getSoftwareId());
					res.add(software);
				}
			}

			Iterator<ThirdPartyLibrarySoftwareExposedIU> iterator;
			for (ThirdPartyLibrarySoftware tpls : transaction
					.getAllVersioned(ThirdPartyLibrarySoftware.class)) {
				SortedSet<ThirdPartyLibrarySoftwareExposedIU> thirdPartyLibrarySoftwareExposedIU = tpls
						.getExposedIU();
				iterator = thirdPartyLibrarySoftwareExposedIU.iterator();
				ThirdPartyLibrarySoftwareExposedIU thirdPartyLibrarySoftwareExposedIUCurrent;
				while (iterator.hasNext()) {
					thirdPartyLibrarySoftwareExposedIUCurrent = iterator
							.next();
					if (thirdPartyLibrarySoftwareExposedIUCurrent.getCatalogAvailable() == null) {
						continue;
					}
					software = new MarketplaceCatalogSoftware();
					software.setSource(tpls.getId());
					software.setType(SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY);
					software.setId(thirdPartyLibrarySoftwareExposedIUCurrent
							.getId());
					res.add(software);
				}
			}
		} catch (Exception e) {
			DeliveryLog.io()
					.log(Level.WARNING,
							"Unble to load third party library software from disk",
							e);
		}
		return res;
	}

	/**
	 * Collects each pack that has at least one version which the pack-version family check does
	 * not match and whose exposed software holds a software value. The loop breaks on the first
	 * such version, since one is enough; failures are logged and the packs found so far are
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private static SortedSet<SoftwarePack> getSoftwarePackWithExposedSoftware(
			ModelTransaction transaction) {
		SortedSet<SoftwarePack> set = new TreeSet<SoftwarePack>();
		try {
			Iterator<SoftwarePackVersion> iterator;
			// Extract all the software pack
			for (SoftwarePack pack : transaction
					.getAllComposites(SoftwarePack.class)) {
				SoftwarePackVersion softwarePackVersionCurrent;
				iterator = pack.getVersions().iterator();
				while (iterator.hasNext()) {
					softwarePackVersionCurrent = iterator.next();
					// The null checks come in this order so that getSoftware is only called on a
					// non-null exposed software.
					if (JetBrainsPackVersionUtil
							.isJetBrainsFamily(softwarePackVersionCurrent)
							|| softwarePackVersionCurrent.getExposedSoftware() == null
							|| softwarePackVersionCurrent.getExposedSoftware()
									.getSoftware() == null) {
						continue;
					}
					set.add(pack);
					break;
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Can not get software pack for software catalog", e);
		}
		return set;
	}
}
