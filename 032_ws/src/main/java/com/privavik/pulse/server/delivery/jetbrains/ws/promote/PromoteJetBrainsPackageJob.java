/*
 * Runs a JetBrains package promotion after the resolve phase. For a deleted package it removes the
 * package's installer descriptors and helper files and rescans the artifacts catalog. Otherwise,
 * when a promotion applies, it writes a version diff of the bundled software and, if building,
 * queues the build phase. The model cache is cleared after either path finishes.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.PackageBuildPhaseJob;
import com.privavik.pulse.server.delivery.ws.promote.PackageBuildQueueService;
import com.privavik.pulse.server.delivery.ws.promote.PromotePackageJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Version;

public class PromoteJetBrainsPackageJob extends PromotePackageJob  {

	public PromoteJetBrainsPackageJob(DeliveryPackage deliveryPackage,
			String promotionId, ModelTransaction t, boolean doBuild) {
		super(deliveryPackage, promotionId, t, doBuild);
	}

	@Override
	protected String getProgressMesssage() {
		String message;
		if(deliveryPackage.isDeleted()) {
			message = "Deleting "; 
		} else if(doBuild) {
			message = "Promoting ";
		} else {
			message = "In-product promote ";
		}
		return message;
	}

	@Override
	protected void promotePackage(File baseDir, File promotionDir, SubMonitor submon) throws OperationCanceledException {
		// The package id plus the current millisecond keeps each run's work directory separate.
		File tempFileDir = new File(baseDir, "work/build/" + deliveryPackage.getId() + "-" + System.currentTimeMillis());

		// start the resolve phase
		JetBrainsPackageResolvePhase resolveJob = new JetBrainsPackageResolvePhase(event, tempFileDir, promotionDir, deliveryPackage, transaction, promotion);
		// Resolution runs before either branch, for deletions as well as promotions.
		resolveJob.doResolve(submon);

		if(deliveryPackage.isDeleted()) {
			File canonicalDestDir = getBasePromotionDir(deliveryPackage.getId());
			// delete package description
			File packagePromotionDescription = new File(canonicalDestDir, "available-installers-description.xml");
			// The delete result is ignored, so an already missing description is not an error.
			packagePromotionDescription.delete();

			// delete each snapshot descriptions
			for(File snapshotDir : canonicalDestDir.listFiles()) {
				// Only the snapshot descriptor inside each subdirectory is removed, and other
				// files stay.
				if (snapshotDir.isDirectory()) {
					File snapshotDescription = new File(snapshotDir, "snapshot-installers-description.xml");
					if (snapshotDescription.isFile()) {
						snapshotDescription.delete();
					}
				}
			}

			// clean up old installer files from artifacts directory
			try {
				Set<File> helperFiles = new HashSet<>();
				// The visitor collects the files to remove while walking the parent of the
				// promotion directory, and they are deleted only after the walk ends.
				PlatformServices.getInstance().depthFirstVisit(promotionDir.getParentFile(), new CleanBuildVisitor(helperFiles), new NullProgressMonitor());
				// Work remaining equals the file count, so each newChild(1) moves progress one
				// file forward.
				submon.setWorkRemaining(helperFiles.size());
				for(File cleanupFile : helperFiles) {
					PlatformServices.getInstance().deleteAll(cleanupFile, submon.newChild(1));
				}

				// rebuild promotion catalog descriptor since we have changes
				new ScanAndPublishJob(null, new String[] {"artifacts"}).schedule();
			} catch (Exception e) {
				// Cleanup failures are only logged, and descriptor deletions already done are
				// kept.
				DeliveryLog.io().log(Level.WARNING, "Unable to clean up old installer files on deletion of package", e);
			}
		} else {
			try {
				// verify if we cancelled the phase
				if (submon.isCanceled())
					throw new OperationCanceledException();

				// The diff and build are skipped when there is no promotion or its status matches
				// 4.
				if ((promotion != null) && !promotion.getStatus().matches(4)) {
					// start the build phase job
					createPackageVersionDiffs(promotionDir);
					if (doBuild) {
						buildPackage(promotionDir, tempFileDir);
					}
				}
			} catch (OperationCanceledException e) {
				// Cancellation is rethrown to the caller, while other failures are only logged so
				// the cache clear below still runs.
				throw e;
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unexpected error occurred starting build job", e);
			}
		}

		// clear model cache
		ModelCache.getInstance().clearCache();			
	}

	private void createPackageVersionDiffs(File promotionDir) throws DeliverySerializationException {
        // The last element of the sorted set is taken as current and removed, so the remaining
        // set's last element is its predecessor. With 1.0, 1.1 and 1.2 stored, 1.2 is diffed
        // against 1.1.
        SortedSet<BundledDeliveryPackage> deliveryPackages = BundledDeliveryPackageUtil.getAllPackages(deliveryPackage.getId());
        if(deliveryPackages.isEmpty()) return;
        BundledDeliveryPackage currentPackage = deliveryPackages.last();
        deliveryPackages.remove(currentPackage);
        
        List<BundledDeliveryPackageVersionSoftware> currentSoftware = new ArrayList<BundledDeliveryPackageVersionSoftware>();
        BundledDeliveryPackageVersion currentVersion = currentPackage.getLatestVersion();
        BundledDeliveryPackageVersionSoftwareComparator comparator = new BundledDeliveryPackageVersionSoftwareComparator();
        // A missing latest version or software list leaves the current list empty.
        if(currentVersion != null && currentVersion.getSoftware() != null) {
            currentSoftware.addAll(currentVersion.getSoftware());
            // The same comparator is handed to buildDiff, so both sides use one ordering.
            Collections.sort(currentSoftware, comparator);
		}

		JetbrainsPackageDiff diff = new JetbrainsPackageDiff();
        // A malformed package version throws IllegalArgumentException, which promotePackage
        // catches and logs as a build-start error.
        diff.setVersion(Version.parseVersion(currentPackage.getPackageVersion()));
        diff.setDifferences(new TreeSet<>());
        
        // At most one difference is recorded, and a first promotion writes a diff with an empty
        // difference set.
        if(!deliveryPackages.isEmpty()) {
            diff.getDifferences().add(JetbrainsPackageDiffHelper.buildDiff(deliveryPackages.last(), currentSoftware, comparator));
        }
        
        File file = new File(promotionDir, "jetbrains-package-diff.xml");
        // The diff is written beside the promoted files as jetbrains-package-diff.xml.
        DeliveryMarshaller.getInstance().marshalToFile(diff, file);
	}
	
	/**
	 * Adds a new build phase job associated with the promoted package
	 * 
	 * @param promotionDir the promoted directory for the package being built
	 * @param tempFileDir the temp work directory for the build
	 * @throws DeliverySerializationException 
	 */
	private void buildPackage(File promotionDir, File tempFileDir)
			throws DeliverySerializationException {
		// initialize the package build phase
		PackageBuildPhaseJob buildJob = new PackageBuildPhaseJob(deliveryPackage, promotion, tempFileDir, promotionDir, transaction);

		// schedule the new build phase job
		PackageBuildQueueService.getInstance().addBuildPhaseJob(buildJob);
		
		// marshal the promotion to the directory
		DeliveryMarshaller.getInstance().marshalToFile(promotion, new File(promotionDir, "promotion.xml"));

		// Rebuild the installers catalog data whenever a package is promoted.  
		new ScanAndPublishJob(null, new String[] {"artifacts"}).schedule();
	}

}
