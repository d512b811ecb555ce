/*
 * Reports uninstall metrics from the metadata of the package that is already installed. The latest
 * version's metric entities fill the second argument of the base class's updateMetric, and the
 * WSEND web mapping for "/packages/track" is the target URL. When no existing metadata is
 * available, nothing is reported and the sequence simply continues.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageExistingMetadata;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({
	IDeliveryPackageExistingMetadata.class
})
public class DeliveryTrackPackageUninstallMetricProcessor extends AbstractTrackPackageMetricProcessor {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IDeliveryPackageExistingMetadata existingMetadataContext =
				getContextProvider().getContext(IDeliveryPackageExistingMetadata.class);
		BundledDeliveryPackage bundledPackage = existingMetadataContext.getExistingPackageMetadata();
		if (bundledPackage != null) {
			updateMetric(null, bundledPackage.getLatestVersion().getMetricEntities(), 
					null, null, null, 
					bundledPackage.getLatestVersion().getWebMappingFor(
							BundledWSType.WSEND, "/packages/track"));
		}
		return SequenceResult.createNext();
	}
	
}
