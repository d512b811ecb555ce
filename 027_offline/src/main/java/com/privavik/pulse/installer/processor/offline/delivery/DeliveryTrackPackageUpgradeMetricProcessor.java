/*
 * Reports upgrade metrics by comparing the metric entities of the installed package with those of
 * the new package. The entities only in the new package, only in the old one, and in both are
 * passed to the base class's updateMetric, and the WSEND mapping for "packages/track" of the new
 * package's last version is the target URL. Nothing is reported when either package or either
 * entity set is missing.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageExistingMetadata;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({
	IDeliveryPackageExistingMetadata.class,
	IDeliveryPackageMetaContext.class
})
public class DeliveryTrackPackageUpgradeMetricProcessor extends AbstractTrackPackageMetricProcessor {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IDeliveryPackageExistingMetadata existingMetadataContext =
				getContextProvider().getContext(IDeliveryPackageExistingMetadata.class);
		BundledDeliveryPackage existing = existingMetadataContext.getExistingPackageMetadata();
		IDeliveryPackageMetaContext packageMetaContext =
				getContextProvider().getContext(IDeliveryPackageMetaContext.class);
		BundledDeliveryPackage pack = packageMetaContext.getPackage();
		if (existing != null && pack != null) {
			SortedSet<BundledDeliveryPackageMetricEntity> existingEntities = existing.getLatestVersion().getMetricEntities();
			SortedSet<BundledDeliveryPackageMetricEntity> newEntities = pack.getLatestVersion().getMetricEntities();
			// A missing entity set on either side skips reporting, because the set differences
			// below need both sides.
			if (existingEntities == null || newEntities == null) {
				return SequenceResult.createNext();
			}
			// Example: existing {A, B} and new {B, C} give added {C}, removed {A} and remaining
			// {B}; copies are made so the packages' own sets stay unchanged.
			SortedSet<BundledDeliveryPackageMetricEntity> addedEntities = new TreeSet<>(newEntities);
			addedEntities.removeAll(existingEntities);
			SortedSet<BundledDeliveryPackageMetricEntity> removedEntities = new TreeSet<>(existingEntities);
			removedEntities.removeAll(newEntities);
			SortedSet<BundledDeliveryPackageMetricEntity> remainingEntities = new TreeSet<>(existingEntities);
			remainingEntities.retainAll(newEntities);
			// The URL comes from the last entry of the new package's versions, while the entities
			// come from getLatestVersion.
			reportMetrics(addedEntities, removedEntities, remainingEntities, pack.getVersions().last().getWebMappingFor(
					BundledWSType.WSEND, "packages/track"));
		}
		return SequenceResult.createNext();
	}
	
	protected void reportMetrics(
			SortedSet<BundledDeliveryPackageMetricEntity> addedEntities,
			SortedSet<BundledDeliveryPackageMetricEntity> removedEntities,
			SortedSet<BundledDeliveryPackageMetricEntity> remainingEntities,
			String webtracUrl) {
		// The three sets fill the first three slots of updateMetric in added, removed, remaining
		// order; the next two arguments are null.
		updateMetric(addedEntities, removedEntities, remainingEntities, null, null, webtracUrl);
	}
	
}
