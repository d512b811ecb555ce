/*
 * Signing work for Windows ("win32") package installers. The static createWork helpers forward to
 * PackageSignWorkService with this OS and getBaseDir(). processPromotionArtifact, looked up
 * reflectively through getAvailableDescriptionsMethod, is the callback that builds one work item
 * per unsigned installer file present on disk. performWork hands the signed file back to
 * processPackageWork, and isObsolete rechecks the model before signing.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact.ArtifactType;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public class PackageSignWorkWindows extends AbstractSignWorkWindows implements IPackageSigningWork {

	private String packageId;
	private Version version;
	private boolean snapshot;
	/**
	 * Cached lazily by getAvailableDescriptionsMethod. If the lookup fails it stays null and is
	 * retried on the next call.
	 */
	private static Method avaiableDescriptionMethod;
	/**
	 * Every work item created here requires only the EXE capability.
	 */
	private static Set<SignerCapabilities> packageCapabilities = new HashSet<SignerCapabilities>();
	
	static {
		packageCapabilities.add(SignerCapabilities.EXE);
	}
		
	
	public PackageSignWorkWindows(String packageId, String version, Set<SignerCapabilities> required, boolean offline) {
		// Ids look like "pkg::1.2.0::windows" or "pkg::1.2.0::windows::offline". version and
		// snapshot are not set here; processPromotionArtifact assigns them right after
		// construction.
		super(packageId + "::" + version + "::windows" + (offline ? "::offline" : ""), required);
		this.packageId = packageId;
	}
	
	
	@Override
	public IStatus performWork(File signedFile) {
		return PackageSignWorkService.processPackageWork(packageId, version, snapshot, this, "win32", signedFile, getBaseDir());	
	}


	public static Method getAvailableDescriptionsMethod() {
		if(avaiableDescriptionMethod == null) {
			try {
				avaiableDescriptionMethod = PackageSignWorkWindows.class.getMethod("processPromotionArtifact", AvailableInstallersDescription.class, Set.class, IPath.class, PackagePromotionArtifact.class, boolean.class);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE, "Can not get processPromotionArtifact method", e);
			}
		}
		return avaiableDescriptionMethod;
	}
	
	
	public static Set<ISigningWork> createWork(String packageId, Version version, Method callback) {
		return PackageSignWorkService.createWork(packageId, version, getBaseDir(), "win32", callback);
	}
	
	
	public static Set<ISigningWork> createWork(AvailableInstallersDescription installerDescription, Method callback) {
		return PackageSignWorkService.createWork(installerDescription, getBaseDir(), "win32", callback);
	}


	/**
	 * The artifact's relative file name is resolved under descriptorPath. If that file does not
	 * exist, no work is added and nothing is logged.
	 */
	public static void processPromotionArtifact(AvailableInstallersDescription installerDescription, Set<ISigningWork> result, IPath descriptorPath, PackagePromotionArtifact artifact, boolean snapshot) {
		File sourceFile = descriptorPath.append(artifact.getFileName()).toFile();
		
		if(!sourceFile.exists()) {
			return;
		}
		
		PackageSignWorkWindows work = new PackageSignWorkWindows(installerDescription.getId(), installerDescription.getVersion(), packageCapabilities, artifact.getType() == ArtifactType.OFFLINE_INSTALLER);
		work.sourceFile = sourceFile;
		work.artifactType = artifact.getType();
		work.version = Version.parseVersion(installerDescription.getVersion());
		work.snapshot = snapshot;
		setWorkPriority(work, artifact);
		result.add(work);
		
	}


	/**
	 * Snapshot work always gets SNAPSHOT priority whatever its type. Types other than
	 * OFFLINE_INSTALLER and ONLINE_INSTALLER keep the priority inherited from the base class.
	 */
	private static void setWorkPriority(PackageSignWorkWindows work,
			PackagePromotionArtifact artifact) {
		if(work.snapshot) {
			work.priority = SignWorkPriority.SNAPSHOT.getPriority();
			return;
		}
		
		switch(artifact.getType()) {
			case OFFLINE_INSTALLER:
				work.priority = SignWorkPriority.OFFLINE.getPriority();
				break;
			case ONLINE_INSTALLER:
				work.priority = SignWorkPriority.ONLINE.getPriority();
				break;
			default:
				break;
		}		
	}


	/**
	 * Snapshot work is obsolete only once the package is deleted. Other work is also obsolete when
	 * the content provider has a VC version and the current description's major version is higher
	 * than the work's. For example, work for 2.x is obsolete once the description reaches 3.0. Any
	 * exception is logged and the work counts as not obsolete.
	 */
	@Override
	public boolean isObsolete() {
		final ModelTransaction transaction = new ModelTransaction();
		try {
			DeliveryPackage pkg = transaction.getVersioned(DeliveryPackage.class, packageId);
			if(snapshot) {
				//for snapshots we only care whether package is deleted or not
				return pkg.isDeleted();
			}
			if(pkg.isDeleted()) {
				return true;
			} else {
				AvailableInstallersDescription description = transaction.getImmutable(AvailableInstallersDescription.class, packageId);
				IVersionedContentProvider versionedContentProvider = pkg.getContentProvider();
				if(versionedContentProvider.getVCVersion() != null && Version.parseVersion(description.getVersion()).getMajor() > version.getMajor()) {
					return true;
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not determine if package is obsolete", e);
		} finally {
			transaction.unlock();
		}
		return false;
	}
	

	@Override
	public String getPackageId() {
		return packageId;
	}


	@Override
	public Version getVersion() {
		return version;
	}
	
	
}
