/*
 * Reports the download-complete metric for a delivery package install by handing the package's
 * metric entities to the inherited updateMetric.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;

import java.util.SortedSet;

@ContextConsumer({ IDeliveryPackageMetaContext.class, IProfileDownloadOperandsContext.class })
public class DeliveryInstallDownloadCompleteMetricProcessor extends DeliveryTrackPackageInstallMetricProcessor {

	@Override
	protected void reportMetrics(SortedSet<BundledDeliveryPackageMetricEntity> list, String item) {
		updateMetric(null, null, null, null, list, item);
	}

}
