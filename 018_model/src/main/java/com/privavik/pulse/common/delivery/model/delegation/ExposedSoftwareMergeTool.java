/*
 * Combines the exposed-software entries of a principal and a secondary delivery package. Principal
 * entries are always cloned into the result and flagged by origin, while a secondary entry is
 * added only when no principal entry referencing the same software pack already covers it.
 * Coverage is decided by requirement names: a principal exposed software covers the secondary's
 * when some installable root of the secondary has every requirement name of some principal root.
 * Software packs are looked up through IDeliveryPackgeMergeContentProvider.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ExposedSoftwareMergeTool {

	/**
	 * deployMerged true means the principal's files are copied into the secondary, so the clones
	 * are not flagged as coming from the principal. The result is never null.
	 */
	public static SortedSet<DeliveryPackageIncludeExposedSoftware> getMergedExposedSoftware(
			DeliveryPackage secondaryPackage, DeliveryPackage principalPackage,
			IDeliveryPackgeMergeContentProvider packageMergeContentProvider,
			boolean deployMerged) {
		SortedSet<DeliveryPackageIncludeExposedSoftware> resultSoftwareSet = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
		SortedSet<DeliveryPackageIncludeExposedSoftware> principalSoftwareSet = principalPackage
				.getIncludedSoftware();

		if (principalSoftwareSet != null) {
			for (DeliveryPackageIncludeExposedSoftware deliveryPackageIncludeExposedSoftware : principalSoftwareSet) {
				DeliveryPackageIncludeExposedSoftware clonedDepSoft = deliveryPackageIncludeExposedSoftware
						.clone();
				clonedDepSoft.setFromPrincipal(!deployMerged);
				resultSoftwareSet.add(clonedDepSoft);
			}
		}

		SortedSet<DeliveryPackageIncludeExposedSoftware> delegatedSoftwareSet = secondaryPackage
				.getIncludedSoftware();

		// With no secondary entries, the result is just the principal clones, possibly an empty
		// set.
		if (delegatedSoftwareSet == null || delegatedSoftwareSet.isEmpty()) {
			return resultSoftwareSet;
		}

		for (DeliveryPackageIncludeExposedSoftware deliveryPackageIncludeExposedSoftware : delegatedSoftwareSet) {

			// Covered secondary entries are dropped, so the principal's entry stands in for them.
			if (!isExposedSoftwareOnList(principalSoftwareSet,
					deliveryPackageIncludeExposedSoftware, 
					packageMergeContentProvider)) {
				resultSoftwareSet.add(deliveryPackageIncludeExposedSoftware);
			}
		}
		return resultSoftwareSet;
	}

	public static boolean isExposedSoftwareOnList(
			SortedSet<DeliveryPackageIncludeExposedSoftware> principalSoftwareSet,
			DeliveryPackageIncludeExposedSoftware secDeliveryPackageIncludeExposedSoftware,
			IDeliveryPackgeMergeContentProvider packageMergeContentProvider) {

		// An empty principal set or an unknown software pack means "not covered", so the secondary
		// entry is kept.
		if (principalSoftwareSet == null || principalSoftwareSet.isEmpty()) {
			return false;
		}
		SoftwarePack softwarePackOfSecondary = packageMergeContentProvider
				.getPackByID(secDeliveryPackageIncludeExposedSoftware
						.getReference());

		// software pack could not be found
		if (softwarePackOfSecondary == null) {
			return false;
		}
		
		List<ExposedSoftware> principalPackageExposedSoft = new ArrayList<ExposedSoftware>();

		ExposedSoftware secondaryExposedSoftware = softwarePackOfSecondary
				.getExposedSoftwareByID(secDeliveryPackageIncludeExposedSoftware
						.getId());

		for (DeliveryPackageIncludeExposedSoftware deliveryPackageIncludeExposedSoftware : principalSoftwareSet) {
			// Only principal entries that reference the same software pack are compared, which is
			// why both sides can be looked up in the secondary's pack by id.
			if (!secDeliveryPackageIncludeExposedSoftware.getReference()
					.equals(deliveryPackageIncludeExposedSoftware.getReference())) {
				continue;
			}
			ExposedSoftware exposedSoftwareofParent = softwarePackOfSecondary
					.getExposedSoftwareByID(deliveryPackageIncludeExposedSoftware
							.getId());
			principalPackageExposedSoft.add(exposedSoftwareofParent);
		}
		for (ExposedSoftware exposedSoftware : principalPackageExposedSoft) {
			if (matchesAll(secondaryExposedSoftware, exposedSoftware
					.getInstallableRoots())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True as soon as any pair of one secondary root and one principal root is found where the
	 * secondary root meets all of the principal root's requirement names; an empty root set on
	 * either side gives false.
	 */
	private static boolean matchesAll(ExposedSoftware delegatedSoftware,
			SortedSet<InstallableRoot> sortedSet) {
		SortedSet<InstallableRoot> delegatedInstalledRoots = delegatedSoftware
				.getInstallableRoots();
		for (InstallableRoot delIR : delegatedInstalledRoots) {
			for (InstallableRoot parentIR : sortedSet) {
				Collection<Requirement> parentRequirements = parentIR
						.getRequirements();
				boolean matchesAll = satisfiesAll(delIR, parentRequirements);
				if (matchesAll) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares getName() values only. For example, parent requirements {x, y} against delegated
	 * {x, y, z} give true, while {x, w} gives false. An empty parent collection is always
	 * satisfied.
	 */
	public static boolean satisfiesAll(InstallableRoot delIR,
			Collection<Requirement> parentRequirements) {
		for (Requirement parentRequirement : parentRequirements) {
			boolean rMatches = false;
			for (Requirement dRequirement : delIR.getRequirements()) {
				if (parentRequirement.getName().equals(dRequirement.getName())) {
					rMatches = true;
					break;
				}
			}
			if (!rMatches) {
				return false;
			}
		}
		return true;
	}
}
