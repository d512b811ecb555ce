/*
 * Applies a signed installer returned by a signer to a promoted package, and lists the installers
 * of a package that still need signing. processPackageWork checks that the work still applies and
 * loads the installers description from a snapshot file or the model transaction. It then reads
 * promotion.xml, moves the signed file into place, stamps matching artifacts in both descriptors
 * with the new checksum, size and time, persists them and schedules a rescan. The createWork
 * variants walk a description for one OS and pass each unsigned online or offline installer to a
 * reflective static callback, then repeat for each listed snapshot. Every ModelTransaction opened
 * here is unlocked in a finally block.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact.ArtifactType;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class PackageSignWorkService {
	
	/**
	 * A failed rename is tried at most this many times in total, with a 2.5 second sleep after
	 * each failure, before placeFileAtTarget falls back to copying.
	 */
	private static final int MAX_RENAME_RETRIES = 3;
	
	/**
	 * Returns OK when the work no longer applies (source file gone, no installers description, no
	 * promotion.xml) and WARNING when the package is missing or deleted. Returns ERROR when
	 * validation or applying the file fails. Being static synchronized, only one signed file is
	 * applied at a time through this method.
	 */
	public static synchronized IStatus processPackageWork(final String packageId, Version version, boolean snapshot, 
			final AbstractSignWork work, final String os, final File signedInstaller, File baseDir) {
		IStatus result = Status.OK_STATUS;
		if(work.getSourceFile() == null || !work.getSourceFile().isFile()) {
			DeliveryLog.io().log(Level.INFO, "Signing work is no longer relevant as the source file has already been " +
			"removed by another package operation (removal, promotion, etc.) for: " + packageId);
			return Status.OK_STATUS;
		}
		
		// The descriptor directory is
		// baseDir/artifacts/promoted-packages/<packageId>/<major>.<minor>, so version 2.5.1
		// resolves to .../<packageId>/2.5.
		IPath descriptorPath = new Path(baseDir.getAbsolutePath())
			.append("artifacts")
			.append("promoted-packages")
			.append(packageId)
			.append(MessageFormat.format("{0}.{1}", new Integer(version.getMajor()), new Integer(version.getMinor())));
		
		
		final ModelTransaction transaction = new ModelTransaction();
		
		try {
			DeliveryPackage pkg = null;
			AvailableInstallersDescription installerDescription = null;
			try {
				pkg = transaction.getVersioned(DeliveryPackage.class, packageId);
				// A WARNING result makes the result.isOK() check below fail, so nothing is touched
				// and the WARNING is returned at the end.
				if(pkg == null  || pkg.isDeleted()) {
					result = new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Package is already deleted can not copy signed file");
				}
			} catch(Exception e) {
				DeliveryLog.io().log(Level.SEVERE, "Can not validate signing work", e);
				result =  new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Can not validate signing work", e);
			}
			
			if(result.isOK() && pkg != null) {
				DeliveryLog.io().log(Level.INFO, "Received signed installer for " + pkg.getBranding().getTitle() + " (" + packageId + ":" + version + ") on " + os);
				File targetFile = work.getTargetFile();
				PackagePromotion packagePromotion = null;
				File promotionDescriptor = null;
				File snapshotInstallerDescription = null;
				try {
					try{
						//check to see if this is a snapshot
						snapshotInstallerDescription = new File(descriptorPath.toFile(), "snapshot-installers-description.xml");
						// The snapshot file is used only when it exists and the work is for a
						// snapshot; otherwise the description comes from the model transaction.
						// persistChanges applies the same test to pick where to write back.
						if(snapshotInstallerDescription.exists() && snapshot) {
							installerDescription = DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, snapshotInstallerDescription, false);
						} else {
							installerDescription = transaction.getImmutable(AvailableInstallersDescription.class, packageId);
						}
					} catch(Exception e) {
						// A load failure leaves installerDescription null, which sends the work to
						// the "no longer relevant" branch and returns OK rather than ERROR.
						DeliveryLog.io().log(Level.WARNING, "Can not get signing work from snapshot: " + packageId, e);
					}

					
					if(installerDescription != null) {
						promotionDescriptor = new File(descriptorPath.toFile(), "promotion.xml");
						if(promotionDescriptor.isFile()) {
							packagePromotion = DeliveryMarshaller.getInstance().unmarshalFromFile(PackagePromotion.class, promotionDescriptor, false);
							
							// The file must be at the target before processSignatureChanges,
							// because the checksum and size are computed from the target path. The
							// descriptors are written only after both have been updated in memory.
							placeFileAtTarget(signedInstaller, targetFile, work.getSourceFile());
							processSignatureChanges(installerDescription, targetFile, packagePromotion, work, os);
							persistChanges(signedInstaller, transaction, installerDescription, promotionDescriptor, packagePromotion, snapshot, descriptorPath);
												
							// remove old installer (macosx)
							if ("macosx".equals(os)) {
								// Runs only after the descriptors are persisted, so a failure
								// earlier leaves the macosx source file in place.
								work.getSourceFile().delete();
							}
							
							// Rescans the "artifacts" area so the new installer and descriptors
							// are published.
							new ScanAndPublishJob(null, new String[] {"artifacts"}).schedule();
							DeliveryLog.io().log(Level.INFO, "Finished receiving signed installer for " + pkg.getBranding().getTitle() + " (" + packageId + ":" + version + ") on " + os);
							return result;
						} else {
							DeliveryLog.io().log(Level.INFO, "Signing work is no longer relevant as there is promotion file version: " + 
									version + " for: " + packageId);
						}
					} else {
						DeliveryLog.io().log(Level.INFO, "Signing work is no longer relevant as there is no installers description file for: " + 
								packageId);
					}
					
					// Both "no longer relevant" branches end here with OK, so the caller does not
					// count them as failures.
					return Status.OK_STATUS;
					
				} catch (Exception e) {
					// pkg is non-null here because this block runs only after the check above. The
					// signed file may already have been moved when this runs, but the descriptors
					// may be only partly updated.
					String message =  "Signed installer for " + pkg.getBranding().getTitle() + " failed to be loaded into the server runtime (" + work.getId() + ")";
					Logger.getLogger(PackageSignWorkService.class.getName()).log(Level.SEVERE, message, e);
					result = new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e);
					// Nothing is dumped unless promotion.xml was loaded. The in-memory promotion
					// and installers description are then logged next to their on-disk copies for
					// comparison.
					if(packagePromotion != null && promotionDescriptor != null) {
						try {
							StringWriter writer = new StringWriter();
							DeliveryMarshaller.getInstance().marshalToUTF8Writer(packagePromotion, writer);
							DeliveryLog.io().log(Level.INFO, "Package Promotion in memory:");
							DeliveryLog.io().log(Level.INFO, writer.toString());
							
							String promotionFileDump = new String(StreamServices.readFile(promotionDescriptor));
							DeliveryLog.io().log(Level.INFO, "Package Promotion in disk:");
							DeliveryLog.io().log(Level.INFO, promotionFileDump);
							
							//write in memory representation
							if(installerDescription != null && (snapshotInstallerDescription == null || !snapshot || !snapshotInstallerDescription.exists())) {
								writer = new StringWriter();
								DeliveryMarshaller.getInstance().marshalToUTF8Writer(installerDescription, writer);
								DeliveryLog.io().log(Level.INFO, "Available Installers Descriptor in memory:");
								DeliveryLog.io().log(Level.INFO, writer.toString());
								File descritor = installerDescription.getContentProvider().getFileFor("available-installers-description.xml");
								if(descritor.exists()) {
									String installerDescriptor = new String(StreamServices.readFile(descritor));
									DeliveryLog.io().log(Level.INFO, "Available Installers Descriptor in disk:");
									DeliveryLog.io().log(Level.INFO, installerDescriptor);
								}
							} else if(installerDescription != null && snapshotInstallerDescription != null) {
								writer = new StringWriter();
								DeliveryMarshaller.getInstance().marshalToUTF8Writer(installerDescription, writer);
								DeliveryLog.io().log(Level.INFO, "Available Installers Descriptor in memory:");
								DeliveryLog.io().log(Level.INFO, writer.toString());
								
								if(snapshotInstallerDescription.exists()) {
									String installerDescriptor = new String(StreamServices.readFile(snapshotInstallerDescription));
									DeliveryLog.io().log(Level.INFO, "Available Installers Descriptor in disk:");
									DeliveryLog.io().log(Level.INFO, installerDescriptor);
								}
							}
						} catch(Exception e1) {
							// A dump failure is logged without its exception and leaves the ERROR
							// status unchanged.
							DeliveryLog.io().log(Level.WARNING, "Can not dump signer releated object");
						}
					}
					
				}
				
			}
		} finally {
			// Also runs on the early returns inside the try, so the transaction is released on
			// every path.
			transaction.unlock();
		}
		return result;
	}

	
	/**
	 * Both descriptors receive the same checksum, size, timestamp and relative name, so they stay
	 * consistent. For example, a target file setup.exe is recorded as "installers/setup.exe".
	 */
	private static void processSignatureChanges(AvailableInstallersDescription installerDescription,
			File targetFile, PackagePromotion packagePromotion, AbstractSignWork work, String os) throws IOException {
		String checksum = BinarySignatureService.calculateBinarySignature(targetFile);
		long fileSize = targetFile.length();
		long timestamp = System.currentTimeMillis();
		String fileName = "installers/" + targetFile.getName();
		
		ArtifactType type = work.getArtifactType();
		
		updatePackagePromotion(packagePromotion, os, checksum, fileSize, timestamp, fileName, type);
		updateInstallerDescription(installerDescription, os, checksum, fileSize, timestamp, fileName, type);
	}


	/**
	 * Null or empty artifacts throw. processPackageWork catches these exceptions and turns them
	 * into an ERROR status, after the signed file has already been placed.
	 */
	private static void updatePackagePromotion(PackagePromotion packagePromotion, String os, String checksum,
			long fileSize, long timestamp, String fileName, ArtifactType type) {
		if(packagePromotion == null) {
			throw new NullPointerException("packagePromotion is null for installer being signed");
		}
		
		if(packagePromotion.getArtifacts() == null) {
			throw new NullPointerException("packagePromotion's artifacts is null for installer being signed");
		}
		
		if(packagePromotion.getArtifacts().isEmpty()) {
			throw new IllegalStateException("packagePromotion's artifacts is empty for installer being signed");
		}
		packagePromotion.setArtifacts(updatePromotions(packagePromotion.getArtifacts(), checksum, fileSize, timestamp, fileName, os, type));
	}
	
	/**
	 * Mirrors updatePackagePromotion for the description's installer set, with the same null and
	 * empty checks.
	 */
	private static void updateInstallerDescription(AvailableInstallersDescription installerDescription, String os, String checksum,
			long fileSize, long timestamp, String fileName, ArtifactType type) {
		if(installerDescription == null) {
			throw new NullPointerException("installerDescription is null for installer being signed");
		}
		
		if(installerDescription.getInstallers() == null) {
			throw new NullPointerException("installerDescription's installers is null for installer being signed");
		}
		
		if(installerDescription.getInstallers().isEmpty()) {
			throw new IllegalStateException("installerDescription's installers is empty for installer being signed");
		}
		installerDescription.setInstallers(updatePromotions(installerDescription.getInstallers(), checksum, fileSize, timestamp, fileName, os, type));
	}


	/**
	 * Builds a new TreeSet instead of changing entries in place. Each artifact for the OS that
	 * isInteresting accepts is replaced by a new one with signing level 1.0 and the given signedAt
	 * time. The replacement keeps the old artifact's own type, so a PORTAL_INSTALLER entry stays
	 * PORTAL_INSTALLER. Other entries are copied unchanged, and the method throws if no entry
	 * matched the OS.
	 */
	private static SortedSet<PackagePromotionArtifact> updatePromotions(SortedSet<PackagePromotionArtifact> artifacts,
			String checksum, long fileSize, long timestamp, String fileName, String os, ArtifactType type) {
		SortedSet<PackagePromotionArtifact> newPromotions = new TreeSet<PackagePromotionArtifact>();
		boolean osFound = false;
		for(PackagePromotionArtifact existingArtifact : artifacts) {
			if(os.equals(existingArtifact.getOS()) && isInteresting(existingArtifact, type)) {
				PackagePromotionArtifact newArtifact = new PackagePromotionArtifact();
				newArtifact.setChecksum(checksum);
				newArtifact.setFileName(fileName);
				newArtifact.setFileSize(fileSize);
				newArtifact.setOS(os);
				newArtifact.setSignedAt(timestamp);
				Version signingLevel = Version.parseVersion("1.0");
				newArtifact.setSigningLevel(signingLevel);
				newArtifact.setType(existingArtifact.getType());
				newPromotions.add(newArtifact);
				osFound = true;
			} else {
				newPromotions.add(existingArtifact);
			}
		}
		if(!osFound) {
			throw new IllegalStateException("Could not find any artifacts matching target OS " + os);
		}
		return newPromotions;
	}
	
	/**
	 * ONLINE_INSTALLER work also matches PORTAL_INSTALLER artifacts, so one signed online
	 * installer updates both entries. For example, type ONLINE with artifact PORTAL gives true,
	 * while type OFFLINE with artifact PORTAL gives false.
	 */
	private static boolean isInteresting(PackagePromotionArtifact artifact, ArtifactType type) {
		if(artifact.getType() == type) {
			return true;
		}
		
		if(type == ArtifactType.ONLINE_INSTALLER && 
				artifact.getType() == ArtifactType.PORTAL_INSTALLER) {
			return true;
		}
		return false;
	}


	/**
	 * Writes the description back to where it was read from: the snapshot file for snapshot work,
	 * otherwise saveImmutable on the transaction. promotion.xml is written next, and the
	 * ModelCache is cleared last so later reads reload the new data.
	 */
	private static void persistChanges(File newInstallerFile, ModelTransaction transaction, AvailableInstallersDescription installerDescription,  File promotionDescriptor,
			PackagePromotion packagePromotion, boolean snapshot, IPath descriptorPath) throws FileNotFoundException,
			IOException, DeliverySerializationException {
		File snapshotInstallerDescription = new File(descriptorPath.toFile(), "snapshot-installers-description.xml");
		if(snapshotInstallerDescription.exists() && snapshot) {
			DeliveryMarshaller.getInstance().marshalToFile(installerDescription, snapshotInstallerDescription);
		} else {
			transaction.saveImmutable(installerDescription);
		}
		
		DeliveryMarshaller.getInstance().marshalToFile(packagePromotion, promotionDescriptor);
		ModelCache.getInstance().clearCache();
	}


	/**
	 * An existing target is deleted first because File.renameTo may fail when the destination
	 * exists. Up to three rename attempts are made. An interrupt restores the thread's interrupt
	 * flag and skips the remaining tries, so interruption also ends in the copy fallback.
	 */
	private static void placeFileAtTarget(File source, File target, File oldSigned) throws FileNotFoundException, IOException {
		if(target.exists()) {
			target.delete();
		}
		int retries = 0;
		boolean success = false;
		do {
			success = source.renameTo(target);
			retries++;
			if(!success) {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		} while(!success && retries < MAX_RENAME_RETRIES);
		
		if(!success) {
			copyAndDelete(source, target, oldSigned);
		}
	}


	/**
	 * Copies the signed file over the target, closing both streams even if the copy throws.
	 * oldSigned is the work's previous source file and is deleted unless it is the target itself.
	 */
	private static void copyAndDelete(File source, File target, File oldSigned) throws FileNotFoundException, IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			InputStream in = new FileInputStream(source);
			try {
				StreamServices.copy(in, out);
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
		
		if(!oldSigned.equals(target)) {
			oldSigned.delete();
		}
	}
	
	
	/**
	 * If the package lookup throws, including on a null package, the error is logged and an empty
	 * set is returned. A deleted package yields no work, although its description is still read.
	 */
	public static Set<ISigningWork> createWork(String packageId, Version version, File baseDir, String os, Method callback) {
		boolean mayBeObsolete = true;
		Set<ISigningWork> result = new HashSet<ISigningWork>();
		IPath descriptorPath = new Path(baseDir.getAbsolutePath())
			.append("artifacts")
			.append("promoted-packages")
			.append(packageId)
			.append(MessageFormat.format("{0}.{1}", new Integer(version.getMajor()), new Integer(version.getMinor())));
		
		final ModelTransaction transaction = new ModelTransaction();
		
		DeliveryPackage pkg;
		try {
			pkg = transaction.getVersioned(DeliveryPackage.class, packageId);
			// mayBeObsolete stays true for a live package and is set to false to skip gathering
			// work.
			if(pkg.isDeleted()) {
				DeliveryLog.io().log(Level.INFO, MessageFormat.format("Skipping sign work for package {0}, because it is deleted", packageId));
				mayBeObsolete = false;
			}
			AvailableInstallersDescription installerDescription = transaction.getImmutable(AvailableInstallersDescription.class, packageId);
			if(mayBeObsolete) {
				getWorkFromInstallersDescription(installerDescription, result, descriptorPath, false, os, callback);
			}
			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not create sign work for " + packageId + " version " + version, e);
		} finally {
			transaction.unlock();
		}
		
		
		return result;
	}

	
	/**
	 * Unlike the id-based variant, the last path segment is the description's version string used
	 * as is, not major.minor. The transaction is released before work is gathered. A failed
	 * package lookup leaves mayBeObsolete true, so work is still collected in that case.
	 */
	public static Set<ISigningWork> createWork(AvailableInstallersDescription installerDescription, File baseDir, String os, Method callback) {
		boolean mayBeObsolete = true;
		Set<ISigningWork> result = new HashSet<ISigningWork>();
		
		IPath descriptorPath = new Path(baseDir.getAbsolutePath())
			.append("artifacts")
			.append("promoted-packages")
			.append(installerDescription.getId())
			.append(installerDescription.getVersion());
		
		final ModelTransaction transaction = new ModelTransaction();
		DeliveryPackage pkg;
		try {
			pkg = transaction.getVersioned(DeliveryPackage.class, installerDescription.getId());
			if(pkg == null ||pkg.isDeleted()) {
				DeliveryLog.io().log(Level.INFO, MessageFormat.format("Skipping sign work for package {0}, because it is deleted", installerDescription.getId()));
				mayBeObsolete = false;
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not find package for guid " + installerDescription.getId(), e);
		} finally {
			transaction.unlock();
		}
		
		
		if(mayBeObsolete) {
			getWorkFromInstallersDescription(installerDescription, result, descriptorPath, false, os, callback);
		}
		
		return result;
	}
	
	/**
	 * Keeps only artifacts for this OS of type ONLINE_INSTALLER or OFFLINE_INSTALLER that are
	 * unsigned (no signing level, or signedAt 0). The callback is invoked on a null target, so it
	 * must be static and take (description, result set, path, artifact, snapshot boolean). Each
	 * callback failure is logged and the loop continues.
	 */
	private static void getWorkFromInstallersDescription(AvailableInstallersDescription installerDescription, Set<ISigningWork> result, IPath descriptorPath, boolean snapshot, String os, Method callback) {
		for(PackagePromotionArtifact artifact : installerDescription.getInstallers()) {
			if(!os.equals(artifact.getOS())) {
				continue;
			}
			if(ArtifactType.ONLINE_INSTALLER != artifact.getType() && ArtifactType.OFFLINE_INSTALLER != artifact.getType()) {
				continue;
			}
			
			if(artifact.getSigningLevel() == null || artifact.getSignedAt() == 0) {
				try {
					callback.invoke(null, installerDescription, result, descriptorPath, artifact, snapshot);
				} catch (Exception e) {
					DeliveryLog.io().log(Level.SEVERE, "can not call process promotion artifact method", e);
				} 
			} 
		}
		
		// Snapshot descriptions are scanned only from the top-level call, so recursion is one
		// level deep.
		if(!snapshot)  {
			if(installerDescription.getAvailableSnapshots() != null && !installerDescription.getAvailableSnapshots().isEmpty()) {
				getWorkFromSnapshot(result, installerDescription, descriptorPath, os, callback);
			}
		}
	}


	/**
	 * Each snapshot's file is looked for in a sibling of the version directory. For example,
	 * .../pkg/2.5 becomes .../pkg/<snapshot version>/snapshot-installers-description.xml. The
	 * recursive call still receives the parent's descriptorPath, so file names are resolved under
	 * the package version directory. A snapshot that fails to load is logged and skipped, and the
	 * rest are still processed.
	 */
	private static void getWorkFromSnapshot(Set<ISigningWork> result, AvailableInstallersDescription installerDescription, IPath descriptorPath, String os, Method callback) {
		SortedSet<PackageSnapshot> snapshots = installerDescription.getAvailableSnapshots();
		IPath snapshotRoot = descriptorPath.removeLastSegments(1);
		if(snapshots == null) {
			return;
		}
		for(PackageSnapshot snapshot : snapshots) {
			try {
				File file = new File(snapshotRoot.append(snapshot.getVersion()).toFile(), "snapshot-installers-description.xml");
				AvailableInstallersDescription snapshotInstallerDescription = DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, file, true);
				getWorkFromInstallersDescription(snapshotInstallerDescription, result, descriptorPath, true, os, callback);
			} catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not get signing work from snapshot", e);
			}
		}
	}
}
