/*
 * Reports install metrics for the package's latest version: its basic metric entities plus the
 * optional entities that match software the user selected. The combined set is passed to the base
 * class's updateMetric as the first argument, with the WSEND web mapping for "/packages/track" as
 * the target URL. When there are no optional entities or nothing was selected, only the basic
 * entities are reported.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({IDeliveryPackageMetaContext.class, ISelectedOptionalSoftwareContext.class})
public class DeliveryTrackPackageInstallMetricProcessor extends AbstractTrackPackageMetricProcessor {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IDeliveryPackageMetaContext context = getContextProvider().getContext(IDeliveryPackageMetaContext.class);
		BundledDeliveryPackage bundledPackage = context.getPackage();
		SortedSet<BundledDeliveryPackageMetricEntity> basicMetricEntities =
			bundledPackage.getLatestVersion().getMetricEntities();
		// getOptionalRequirements never returns null, so addAll is called on an empty set in the
		// cases where nothing optional applies.
		basicMetricEntities.addAll(
			getOptionalRequirements(bundledPackage.getLatestVersion().getOptionalMetricEntities()));
		reportMetrics(basicMetricEntities, bundledPackage.getLatestVersion()
				.getWebMappingFor(BundledWSType.WSEND, "/packages/track"));
		return SequenceResult.createNext();
	}
	
	protected void reportMetrics(
			SortedSet<BundledDeliveryPackageMetricEntity> basicMetricEntities,
			String webtrackUrl) {
		// The entities fill only the first slot of updateMetric; the other four entity and value
		// arguments are null.
		updateMetric(basicMetricEntities, null, null, null, null, webtrackUrl);
	}
	
	private Set<BundledDeliveryPackageMetricEntity> getOptionalRequirements(
			SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities) {
		if (optionalMetricEntities == null || optionalMetricEntities.isEmpty()) {
			return new TreeSet<>();
		}
		ISelectedOptionalSoftwareContext softwareContext =
				getContextProvider().getContext(ISelectedOptionalSoftwareContext.class);
		Set<String> selectedBundles = softwareContext.getSoftwareIDs();
		if (selectedBundles == null || selectedBundles.isEmpty()) {
			return new TreeSet<>();
		}
		SortedSet<BundledDeliveryPackageMetricEntity> selected = new TreeSet<>();
		// Each selected software id adds at most one entity, and the sorted set merges ids that
		// map to the same entity.
		for (String bundleID : selectedBundles) {
			BundledDeliveryPackageMetricEntity entity = getMatchedMetricEntityFor(bundleID, optionalMetricEntities);
			if (entity != null) {
				selected.add(entity);
			}
		}
		return selected;
	}
	
	private BundledDeliveryPackageMetricEntity getMatchedMetricEntityFor(
			String bundleID, SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities) {
		for (BundledDeliveryPackageMetricEntity entity : optionalMetricEntities) {
			// Matching is by suffix: a selected id "editor" matches an entity id "pkg.opt.editor",
			// and the first such entity in the set's sort order wins.
			if (entity.getId().endsWith(bundleID)) {
				return entity;
			}
		}
		return null;
	}
	
}
