/*
 * Carries out the IDE-package variant of a promotion: it runs PackageResolvePhase in a fresh,
 * timestamped work directory, takes back the updated promotion, and then either cleans up after a
 * deleted package or queues a build. For a deleted package it removes installer description files
 * and the build directories that CleanBuildVisitor selects under the target's parent. Otherwise,
 * when building was requested and the resolve did not end in ERROR, it queues a
 * PackageBuildPhaseJob with the same directories and writes promotion.xml. Both branches end by
 * flushing the portal model cache and the package's update cache.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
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

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class PromoteIDEPackageJob extends PromotePackageJob {

    public PromoteIDEPackageJob(DeliveryPackage deliveryPackage,
            String directoryPath, ModelTransaction transaction, boolean build) {
        super(deliveryPackage, directoryPath, transaction, build);
    }

    @Override
    protected String getProgressMesssage() {
        // Yields "Deleting " for a deleted package; otherwise it yields "Promoting " when doBuild
        // is set and "In-product promote " when it is not.
        return  deliveryPackage.isDeleted() ? "Deleting ":(doBuild?"Promoting " :  "In-product promote ");
    }
    
    @Override
    protected void promotePackage(final File baseDir, File targetDirectory, final SubMonitor monitor) throws OperationCanceledException {
        
        // Appending the current time in milliseconds to the package id keeps repeated promotions
        // of one package out of each other's work directory, as in work/build/<id>-<millis>.
        final File workDirectory = new File(baseDir, "work/build/"
                + deliveryPackage.getId() + "-" + System.currentTimeMillis());

        PackageResolvePhase phase = new PackageResolvePhase( 
                event, 
                workDirectory, 
                targetDirectory, 
                deliveryPackage, 
                transaction,
                promotion);
        
        // this builds the requirements and the requirements graph
        phase.doResolve(monitor);
        // The outcome is judged below from the promotion's own status, not from the value
        // doResolve returns.
        promotion = phase.getPromotion();

        // if package is deleted
        if( deliveryPackage.isDeleted() ) {

			File basePromotionDir = getBasePromotionDir(deliveryPackage
					.getId());
			// remove the installers descriptions
			File currentDescription = new File(basePromotionDir,
					"available-installers-description.xml");
			// Each snapshot subfolder may hold its own description too, which is deleted only when
			// it exists as a file.
			currentDescription.delete();
			for (File snapshotFile : basePromotionDir.listFiles()) {
				if (snapshotFile.isDirectory()) {
					currentDescription = new File(snapshotFile,
							"snapshot-installers-description.xml");
					if (currentDescription.isFile()) {
						currentDescription.delete();
					}
				}
			}

			// remove the old build output of the package
			try {
				Set<File> cleanDirectories = new HashSet<File>();
				PlatformServices.getInstance().depthFirstVisit(
						targetDirectory.getParentFile(),
						new CleanBuildVisitor(cleanDirectories),
						new NullProgressMonitor());
				// The remaining work is reset to the number of directories found, giving each
				// delete one tick; for example, three directories get three ticks.
				monitor.setWorkRemaining(cleanDirectories.size());
				for (File clean : cleanDirectories) {
					PlatformServices.getInstance().deleteAll(clean,
							monitor.newChild(1));
				}

				// Notify all clients of changes
				new ScanAndPublishJob(null, new String[] {
						"artifacts" }).schedule();
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Unable to clean up old installer files on deletion of package",
								e);
			}

        } else {
            // fire the build job
            try {
                                
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                
                // A build is queued only when doBuild is set, a promotion exists and its status
                // does not match ERROR; a WARNING or INFO status still lets it proceed.
                if (doBuild && promotion !=null && !promotion.getStatus().matches( IStatus.ERROR )){
                    PackageBuildPhaseJob javaJob = new PackageBuildPhaseJob(
                            deliveryPackage,
                            promotion,
                            workDirectory,
                            targetDirectory,
                            transaction);
                    PackageBuildQueueService.getInstance().addBuildPhaseJob(javaJob);
                    
                    // also serialize the promotion here = after resolve
                    DeliveryMarshaller.getInstance().marshalToFile(promotion,
                            new File(targetDirectory, "promotion.xml"));

                    // Notify all clients of changes
                    new ScanAndPublishJob(null, new String[] {
                            "artifacts" }).schedule();
                }
            } catch (OperationCanceledException e) {
                // Cancellation leaves the method before the cache flush below, while other
                // exceptions are logged and the flush still happens.
                throw e;
            } catch (Exception e) {
                DeliveryLog.io().log(Level.WARNING,
                        "Unexpected error occurred starting build job", e);
            }
        }
        // flush the caches at the end of promotion
        ModelCache.getInstance().clearCache();
        PackageUpdatesCache.getInstance().flushCacheForPackage(deliveryPackage.getId());

    }
}
