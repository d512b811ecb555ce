/*
 * Resolves the primary pack and secondary packs of a delivery package, using those of its
 * principal package when the package is secondary. Two lookup routes exist. One goes straight to
 * the shared ModelCache by principal id. The other goes through a ModelTransaction: it reads the
 * PrincipalDeliveryPackages registry and then loads the principal as a versioned DeliveryPackage.
 * All methods are static and keep no state of their own.
 */
package com.privavik.pulse.server.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.SortedSet;
import java.util.logging.Level;

public class AdvancedTeamDelegationHelper {

	/**
	 * Cache variant: uses the principal's set only when the package's own set is null and the
	 * package is secondary, so an empty own set is returned unchanged. If the principal is not in
	 * the cache, the own value (null) is returned.
	 */
	public static SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks(
			DeliveryPackage dp) {
		SortedSet<DeliveryPackageReferencedPack> secondaryPacks = dp
				.getSecondaryPacks();
		if (secondaryPacks == null && dp.isSecondaryPackage() == true) {
			DeliveryPackage principalPackage = ModelCache.getInstance()
					.getPackageByID(
							dp.getPrincipalPackageId().getId());
			if (principalPackage != null) {
				secondaryPacks = principalPackage.getSecondaryPacks();
			}
		}
		return secondaryPacks;
	}

	/**
	 * Transaction variant: unlike the cache variant, a secondary package takes the principal's set
	 * whenever the principal resolves, even if it has a set of its own. It falls back to its own
	 * set only when getPrincipalPackageFor returns null.
	 */
	public static SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks(
			DeliveryPackage dp, ModelTransaction tx) {
		SortedSet<DeliveryPackageReferencedPack> secondaryPacks = dp
				.getSecondaryPacks();
		if (dp.isSecondaryPackage() == true) {
			DeliveryPackage principalPackage = getPrincipalPackageFor(dp, tx);
			if (principalPackage != null) {
				secondaryPacks = principalPackage.getSecondaryPacks();
			}
		}
		return secondaryPacks;
	}

	/**
	 * Same substitution rule as the transaction getSecondaryPacks, applied to the primary pack
	 * reference.
	 */
	public static SoftwarePack getPrimaryPackReference(DeliveryPackage dp,
			ModelTransaction tx) {
		SoftwarePack softwarePack = dp.getPrimaryPackReference();
		if (dp.isSecondaryPackage() == true) {
			DeliveryPackage principalPackage = getPrincipalPackageFor(dp, tx);
			if (principalPackage != null) {
				softwarePack = principalPackage.getPrimaryPackReference();
			}
		}
		return softwarePack;
	}

	/**
	 * A null package yields null before any lookup. A secondary package yields its principal's
	 * primary pack when the principal resolves through the transaction.
	 */
	public static DeliveryPackageReferencedPack getPrimaryPack(
			DeliveryPackage dp, ModelTransaction tx) {
		if (dp == null) {
			return null;
		}

		DeliveryPackageReferencedPack packRef = dp.getPrimaryPack();
		if (dp.isSecondaryPackage() == true) {
			DeliveryPackage principalPackage = getPrincipalPackageFor(dp, tx);
			if (principalPackage != null) {
				packRef = principalPackage.getPrimaryPack();
			}
		}
		return packRef;
	}

	public static DeliveryPackageReferencedPack getPrimaryPack(
			DeliveryPackage dp) {
		if (dp == null) {
			return null;
		}
		
		DeliveryPackageReferencedPack packRef = dp.getPrimaryPack();
		if (dp.isSecondaryPackage() == true) {
			// The principal id is dereferenced without a check, so a secondary package must carry
			// a principal package id or this throws.
			DeliveryPackage principalPackage = ModelCache.getInstance()
					.getPackageByID(
							dp.getPrincipalPackageId().getId());
			if (principalPackage != null) {
				packRef = principalPackage.getPrimaryPack();
			}
		}
		return packRef;
	}

	/**
	 * Returns null in three cases: for non-secondary packages, for principal ids missing from the
	 * registry, and on any exception, which is logged as SEVERE rather than rethrown. Callers
	 * therefore see a failed lookup the same way as an absent principal.
	 */
	public static DeliveryPackage getPrincipalPackageFor(DeliveryPackage dp,
			ModelTransaction tx) {
		if (!dp.isSecondaryPackage()) {
			return null;
		}

		try {
			PrincipalDeliveryPackages principalPackages = tx.getImmutable(
					PrincipalDeliveryPackages.class, null);

			PrincipalPackage principal = principalPackages
					.getPrincipalPackage(dp
							.getPrincipalPackageId().getId());
			if (principal == null) {
				return null;
			}
			// The versioned package is loaded by the id of the registered principal entry, not by
			// the raw id taken from dp.
			return tx.getVersioned(DeliveryPackage.class,
					principal.getId());
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.SEVERE,
					"Can not get principal package of "
							+ dp.getId(), e);
		}
		return null;
	}

}
