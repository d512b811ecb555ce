/*
 * Runs the promote-or-delete work for one package on top of the shared PromotePackageJob flow. The
 * inherited run method supplies the data directory, the package directory and a progress monitor.
 * promotePackage first resolves the package into a fresh build directory. It then either clears
 * old installer output, for a deleted package, or schedules an artifacts scan. Finally it drops
 * cached model and update data for the package.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class PromoteOnDemandPackageJob extends PromotePackageJob {

	public PromoteOnDemandPackageJob(DeliveryPackage deliveryPackage, String version, ModelTransaction transaction, boolean doBuild) {
		super(deliveryPackage, version, transaction, doBuild);
	}

	@Override
	protected String getProgressMesssage() {
		// Prefix for the alert text; setupAlert appends the package branding title, giving for
		// example "Deleting " followed by the title.
		return deliveryPackage.isDeleted() ? "Deleting " : "Promoting ";
	}

	@Override
	public void promotePackage(File dataDir, File packageDir, SubMonitor monitor) throws OperationCanceledException {
		// The millisecond suffix gives each run its own directory; package id abc gives
		// work/build/abc-<current millis>.
		File buildDir = new File(dataDir, "work/build/" + deliveryPackage.getId() + "-" + System.currentTimeMillis());

		OnDemandPackageResolvePhase phase = new OnDemandPackageResolvePhase(event, buildDir, packageDir, deliveryPackage, transaction, promotion);
		phase.doResolve(monitor);
		// The resolve phase may replace the promotion record, so the field is taken back from it.
		promotion = phase.getPromotion();

		if (deliveryPackage.isDeleted()) {
			File descriptionFile = new File(getBasePromotionDir(deliveryPackage.getId()), "available-installers-description.xml");
			descriptionFile.delete();

			try {
				Set<File> buildDirs = new HashSet<File>();
				// Walks every version directory under the package directory and collects each
				// directory named installers; any failure here is only logged, so the cache flush
				// below still runs.
				PlatformServices.getInstance().depthFirstVisit(packageDir.getParentFile(), new CleanBuildVisitor(buildDirs), new NullProgressMonitor());

				// One unit of work per collected directory, so progress advances once per
				// deletion.
				monitor.setWorkRemaining(buildDirs.size());
				for (File installersDir : buildDirs) {
					PlatformServices.getInstance().deleteAll(installersDir, monitor.newChild(1));
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to clean up old installer files on deletion of package", e);
			}
		} else {
			ScanAndPublishJob scanJob = new ScanAndPublishJob(null, new String[] { "artifacts" });
			scanJob.schedule();
		}

		// Runs on both branches, so later reads don't return cached model or update data from
		// before this promotion or deletion.
		ModelCache.getInstance().clearCache();
		PackageUpdatesCache.getInstance().flushCacheForPackage(this.deliveryPackage.getId());
	}

}
