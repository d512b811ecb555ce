/*
 * Computes the software differences between two versions of a delivery package and writes one
 * patch file for each JetBrains target. The run method loads or creates the stored package diff,
 * builds a new version diff and adds it. It then makes two passes over the software differences to
 * collect removal and addition operations into one set. Finally it writes the patches for every
 * JetBrainsTarget value and saves the diff file. A ModelTransaction is held for the whole run and
 * released in a finally block.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.AbstractPatchDiffWorker;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.JetBrainsPatchSoftwareOperationKind;
import com.privavik.pulse.server.delivery.jetbrains.ws.patch.JetBrainsSoftwarePatchOperation;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.BundledDeliveryPackageVersionSoftwareComparator;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffOperation;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageSoftwareDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageVersionDiff;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class JetbrainsOldPatchDiffWorker extends AbstractPatchDiffWorker{



	/**
	 * A software diff whose type equals this value is resolved as a third-party library; any other
	 * type is looked up in the packs.
	 */
	private final String THIRPARTYTYPE = "thirdparty"; //$NON-NLS-1$

	private DeliveryPackage targetPackage;

	private Version targetVersion;
	private Version sourceVersion;
	
	/**
	 * Id of the SoftwarePack searched when the primary pack version does not expose a software id.
	 */
	private final String POPULAR_PACK_ID = "jetbrains-popular-pack"; //$NON-NLS-1$

	public JetbrainsOldPatchDiffWorker(DeliveryPackage targetPackage, Version sourceVersion, Version targetVersion) {
		super();
		this.targetPackage = targetPackage;
		this.sourceVersion = sourceVersion;
		this.targetVersion = targetVersion;
	}

	/**
	 * Any Exception thrown along the way is logged and turned into an ERROR status, so callers
	 * only see the returned status; otherwise OK_STATUS is returned.
	 */
	public IStatus run() {


			IStatus result = Status.OK_STATUS;
			// The transaction backs the dependency provider and the popular pack lookup, and it
			// must be unlocked on every path, which the finally block does.
			ModelTransaction transaction = new ModelTransaction();
			try {

				// The bundled package is loaded for sourceVersion; its latest deliverable version
				// is the "before" side of the comparison.
				BundledDeliveryPackage targetBundledDeliveryPackage = BundledDeliveryPackageUtil.getDeliveryPackage(
						targetPackage.getId(), sourceVersion.toString());

				File sourceVersionDir = JetbrainsPackageDiffHelper.getVersionDir(targetPackage.getId(), sourceVersion);
				File patchesDir = JetbrainsPackageDiffHelper.getPatchesDir(targetPackage.getId(), sourceVersion, targetVersion);

				// The diff file lives in the source version directory and gains one version diff
				// per run: it is read if present, otherwise started empty with a TreeSet of
				// differences.
				File fileDiff = new File(sourceVersionDir, "jetbrains-package-diff.xml");
				JetbrainsPackageDiff packageDiff = null;
				if (fileDiff.exists()) {
					packageDiff = DeliveryMarshaller.getInstance().unmarshalFromFile(
							JetbrainsPackageDiff.class, fileDiff, false);
				} else {
					packageDiff = new JetbrainsPackageDiff();
					packageDiff.setVersion(sourceVersion);
					packageDiff.setDifferences(new TreeSet<JetbrainsPackageVersionDiff>());
				}

				// This list stays empty when there is no latest version or it has no software;
				// otherwise it is sorted with the same comparator that is then passed to
				// buildDiff.
				List sourceBundledDeliveryPackageVersionSoftwareList = new ArrayList();
				BundledDeliveryPackageVersion latestDeliverableVersion = targetBundledDeliveryPackage.getLatestVersion();
				BundledDeliveryPackageVersionSoftwareComparator comparator = new BundledDeliveryPackageVersionSoftwareComparator();
				if (latestDeliverableVersion != null && latestDeliverableVersion.getSoftware() != null) {
					sourceBundledDeliveryPackageVersionSoftwareList.addAll(latestDeliverableVersion.getSoftware());
					Collections.sort(sourceBundledDeliveryPackageVersionSoftwareList, comparator);
				}

				BundledDeliveryPackage targetBundledDeliveryPackage2 = BundledDeliveryPackageUtil.getDeliveryPackage(
						targetPackage.getId(), targetVersion.toString());

				JetbrainsPackageVersionDiff versionDiff = JetbrainsPackageDiffHelper.buildDiff(
						targetBundledDeliveryPackage2, sourceBundledDeliveryPackageVersionSoftwareList,
						comparator);
				packageDiff.getDifferences().add(versionDiff);

				IPackageDependencyProvider dependencyProvider = new PackagePromoteDependencyProvider(transaction);

				File sdcRuntimeZipFile = new File(sourceVersionDir, "sdc.runtime.zip");

				// A fresh work directory is named from the current time in milliseconds, for
				// example <data>/work/jetbrains/1712345678901.
				File workDir = new Path(ModelTransaction.getDataDirectory().getAbsolutePath()).append("work")
						.append("jetbrains").append(String.valueOf(System.currentTimeMillis())).toFile(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				DeliveryPackageReferencedPack primaryPack = targetPackage.getPrimaryPack();
				// last() takes the final entry of the primary pack's version set; the range built
				// from it includes that version at both ends, so only that exact version can match
				// (for "2.1.0", 2.1.0 to 2.1.0).
				IDValue lastVersion = primaryPack.getVersions().getVersions().last();

				Version version = Version.parseVersion(lastVersion.getId());
				SoftwarePackVersion packVersion = dependencyProvider.getPackVersion(primaryPack.getId(),
						new VersionRange(version, true, version, true));

				// This may be null, and processSoftwareFromPack checks for that before using it as
				// a fallback.
				SoftwarePack popularPack = transaction.getComposite(SoftwarePack.class, POPULAR_PACK_ID);

				// One set gathers the operations of both passes and is shared by the patch files
				// of all targets.
				Set<JetBrainsSoftwarePatchOperation> operations = new HashSet<JetBrainsSoftwarePatchOperation>();

                // First pass: each entry that is not an ADDITION, meaning removed or updated
                // software, yields a REMOVAL operation at its source version.
                if(versionDiff.getSoftwareDiff() != null && !versionDiff.getSoftwareDiff().isEmpty()){
                    for (JetbrainsPackageSoftwareDiff softwareDiff : versionDiff.getSoftwareDiff()) {
                        //check the removed and updated software
                        if(JetbrainsPackageDiffOperation.ADDITION == softwareDiff.getOperation()){
                            continue;
                        }
                        if (softwareDiff.getType().equals(THIRPARTYTYPE)) {
                            processThirdPartyDiffOperation(dependencyProvider, operations, softwareDiff, softwareDiff.getSourceVersion(), JetBrainsPatchSoftwareOperationKind.REMOVAL);
                        } else {
                            processSoftwareFromPack(packVersion, popularPack, operations, softwareDiff, JetBrainsPatchSoftwareOperationKind.REMOVAL, softwareDiff.getSourceVersion());
                        }
                    }
                }

                // Second pass: each entry that is not a REMOVAL yields an ADDITION at its target
                // version, so an updated item ends up as a removal of the old version plus an
                // addition of the new one.
                if(versionDiff.getSoftwareDiff() != null && !versionDiff.getSoftwareDiff().isEmpty()){
                    for (JetbrainsPackageSoftwareDiff softwareDiff : versionDiff.getSoftwareDiff()) {
                        //add the new + updated software
                        if(JetbrainsPackageDiffOperation.REMOVAL == softwareDiff.getOperation()){
                            continue;
                        }
                        if (softwareDiff.getType().equals(THIRPARTYTYPE)) {
                            processThirdPartyDiffOperation(dependencyProvider, operations, softwareDiff, softwareDiff.getTargetVersion(), JetBrainsPatchSoftwareOperationKind.ADDITION);
                        } else {
                            processSoftwareFromPack(packVersion, popularPack, operations, softwareDiff, JetBrainsPatchSoftwareOperationKind.ADDITION, softwareDiff.getTargetVersion());
                        }
                    }
                }

				// The patches directory must exist before createPatchFile is called for each
				// target.
				if(!patchesDir.exists()) {
					patchesDir.mkdirs();
				}
				
				// loop all jetbrains targets
				for (JetBrainsTarget currentTarget : JetBrainsTarget.values()) {
					createPatchFile(patchesDir, sourceVersion, sdcRuntimeZipFile, currentTarget, packVersion, popularPack, operations, targetPackage, dependencyProvider, workDir);
				}

				// The diff file is saved only after the patches for all targets were created; if
				// any step throws, the stored diff stays as it was.
				DeliveryMarshaller.getInstance().marshalToFile(packageDiff, fileDiff);
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(Level.SEVERE,
								"Error calculating jetbrains patch for package " + targetPackage.getId(), e); //$NON-NLS-1$

				// The error status carries the plug-in id and the cause; the finally block still
				// unlocks the transaction.
				return new Status(Status.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", "Error calculating jetbrains patch for package " + targetPackage.getId(), e);
			} finally {
				transaction.unlock();
			}
		
		return result;
	}

	/**
	 * Looks the software id up in the primary pack version first and then in the popular pack. If
	 * both lookups miss, the operation is still added, with a null exposed software.
	 */
	protected void processSoftwareFromPack(SoftwarePackVersion packVersion, SoftwarePack popularPack, Set<JetBrainsSoftwarePatchOperation> operations,
			JetbrainsPackageSoftwareDiff software, JetBrainsPatchSoftwareOperationKind operation, Version version) {

		ExposedSoftware exposedSoftwareFromPack = packVersion.getExposedSoftwareByID(software.getId());
		if (exposedSoftwareFromPack == null && popularPack != null) {
			exposedSoftwareFromPack = popularPack.getExposedSoftwareByID(software.getId());
		}

		operations.add(new JetBrainsSoftwarePatchOperation(operation, exposedSoftwareFromPack,version));
	}

	/**
	 * Resolves a third-party library at one exact version and records an operation with its
	 * software, its plug-in node and that version. If no matching library version is found,
	 * nothing is added.
	 */
	protected void processThirdPartyDiffOperation(IPackageDependencyProvider dependencyProvider, Set<JetBrainsSoftwarePatchOperation> operations,
			JetbrainsPackageSoftwareDiff softwareDiff, Version version, JetBrainsPatchSoftwareOperationKind operation) {

		// An emptyVersion keeps the empty range; any other version becomes a range that includes
		// that version at both ends.
		VersionRange range = VersionRange.emptyRange;
		if (!Version.emptyVersion.equals(version)) {
			range = new VersionRange(version, true, version, true);
		}

		ThirdPartyLibraryVersion instVersion = dependencyProvider.getThirdPartyLibraryVersion(softwareDiff.getScope(),
				range);
		if (instVersion == null) {
			// time to leave
			return;
		}

		ThirdPartyLibrarySoftware instSoftware = dependencyProvider.getThirdPartyLibrarySoftware(instVersion.getId());
		// The plug-in node is read from <data>/third-party/<library version id>/<version>/site.
		PluginNode pluginNode = getPluginNode(
				version,
				instVersion,
				new Path(ModelTransaction.getDataDirectory().getAbsolutePath()).append("third-party")
						.append(instVersion.getId()).append(instVersion.getVersion().toString()).append("site"));
		
		operations.add(new JetBrainsSoftwarePatchOperation(operation, instSoftware, pluginNode, instVersion.getVersion()));
	}



}
