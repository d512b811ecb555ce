/*
 * Checks every artifact in a library's local p2 artifact repository and re-signs those not
 * correctly signed. doRun loads the repository from the site directory, walks its descriptors in a
 * fixed sorted order and calls signArtifactIfNeeded for each. Per-artifact warnings go into a
 * shared list that becomes a MultiStatus. For each artifact, a local file is prepared and its
 * signature tested, re-signing is tried up to five times, and the descriptor is swapped for a
 * canonical replacement with recalculated MD5. With an expired keystore no artifact is examined,
 * and the site is handed to the optimizer instead.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeKeystore;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteOptimizer;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteServices;
import com.privavik.pulse.server.delivery.ws.optimizer.UnpackRecursionFlag;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

public class VerifyLibrarySigningJob extends EventReportingJob {

	private ThirdPartyLibraryVersion importedVersion;
	private File siteDirectory;
	private ServerRuntimeKeystore keystoreSettings;

	public VerifyLibrarySigningJob(
			ThirdPartyLibraryVersion importedVersion, File siteDirectory, ServerRuntimeKeystore keystoreSettings) {
		super("Verify library signing...");
		this.importedVersion = importedVersion;
		this.siteDirectory = siteDirectory;
		this.keystoreSettings = keystoreSettings;
	}

	@Override
	protected IStatus doRun(IProgressMonitor _monitor) {
		SubMonitor monitor = SubMonitor.convert(_monitor, "Verifying Library Signing", 100);
		try {
			// Expiry is compared in epoch milliseconds. An expired keystore skips all checks but
			// still schedules the site optimizer before reporting ERROR.
			if (keystoreSettings.getExpiresOn() < System.currentTimeMillis()) {
				DeliverySiteOptimizer.getInstance().scheduleFor(siteDirectory);
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Signing keystore expired; library " + importedVersion.getTitle() + " version "
							+ importedVersion.getVersion() + " will not be checked for signing");
			}
			// The cast expects a simple artifact repository, whose removeDescriptor and
			// getOutputStream are used below. Loading spends one of the 100 ticks.
			SimpleArtifactRepository repository = (SimpleArtifactRepository)P2Provider.service(IArtifactRepositoryManager.class).loadRepository(siteDirectory.toURI(), monitor.newChild(1));
			JarSignerTools signTool = DeliverySiteServices.intializeJarSigner();
			int count = 0;
			int needSigning = 0;
			List<IStatus> statuses = new ArrayList<IStatus>();
			// Orders by artifact key string, then by the descriptor's own string, so processing
			// order is stable. Two descriptors equal on both strings are kept only once.
			Set<IArtifactDescriptor> descriptors = new TreeSet<IArtifactDescriptor>(new Comparator<IArtifactDescriptor>(){

				public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
					int result = o1.getArtifactKey().toString().compareTo(o2.getArtifactKey().toString());
					if (result!=0) {
						return result;
					}
					return o1.toString().compareTo(o2.toString());
				}});
			descriptors.addAll(repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, monitor.newChild(1)).toSet());
			// After the two loading ticks, the remaining work is rescaled to one tick per
			// descriptor.
			monitor.setWorkRemaining(descriptors.size());
			// One 1 MiB buffer is reused for every MD5 calculation in the loop.
			byte[] buffer = new byte[1048576];
			for (IArtifactDescriptor descriptor : descriptors) {
				count++;

				if (signArtifactIfNeeded(repository, descriptor, signTool, statuses, buffer, monitor
						.newChild(1))) {
					needSigning++;
				}
			}
			
			// Marker file written into the site directory after the loop; createNewFile leaves an
			// existing one untouched.
			new File(siteDirectory, "artifacts.v2.optimized").createNewFile();
			DeliveryLog.io().log(Level.INFO, "For library "+importedVersion.getTitle()+", successfully verified signing of "+count+" artifacts; found " + needSigning + " to sign");
			// Any collected warning turns the result into an OK-severity MultiStatus carrying the
			// problems as children.
			if (!statuses.isEmpty()) {
				return new MultiStatus(Activator.PLUGIN_ID, IStatus.OK, statuses.toArray(new IStatus[statuses.size()]), "For library "+importedVersion.getTitle()+", verified signing of "+count+" artifacts with " + statuses.size() + " problems; found " + needSigning + " to sign", null);
			}
			return new Status(IStatus.INFO, Activator.PLUGIN_ID, "For library "+importedVersion.getTitle()+", successfully verified signing of "+count+" artifacts; found " + needSigning + " to sign");
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to verify signing of library "+importedVersion.getTitle(), e);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to verify signing of library "+importedVersion.getTitle(), e);
		}
	}
	
	/**
	 * Returns true when a replacement artifact is written under the descriptor. That happens after
	 * a successful re-sign, or when a signed packed artifact with nested packed content is
	 * archived in canonical form. Every other path returns false and reports failures through
	 * statuses rather than throwing.
	 */
	private boolean signArtifactIfNeeded(SimpleArtifactRepository repository, IArtifactDescriptor descriptor,
			JarSignerTools signTool, List<IStatus> statuses, byte[] buffer, IProgressMonitor monitor) throws Exception {
		
		// Earlier iterations can remove descriptors, such as the packed duplicate below, so the
		// sorted snapshot may hold ones already gone.
		if (!repository.contains(descriptor)) {
			// the descriptor is already gone
			return false;
		}
		
		// Binary artifacts whose id contains "_root." are skipped; other binaries continue.
		if ("binary".equals(descriptor.getArtifactKey().getClassifier())) {
			//root binaries are not processed
			String id = descriptor.getArtifactKey().getId();
			if (id != null && id.contains("_root.")) {
				return false;
			}
		}
		
		boolean packed = DeliverySiteServices.isPacked(descriptor);
		
		// A packed descriptor that shares its key with a canonical one is removed as redundant and
		// never signed.
		if (packed) {
			//check if descriptor has a canonical counterpart
			IArtifactDescriptor binDescriptors[] = repository.getArtifactDescriptors(descriptor.getArtifactKey());
			for (IArtifactDescriptor candidate : binDescriptors) {
				if (DeliverySiteServices.isCanonical(candidate)) {
					//descriptor has a canonical counterpart, so it's the extra one
					repository.removeDescriptor(descriptor);
					return false;
				}
			}
		}
		
		SubMonitor prepareMonitor = SubMonitor.convert(monitor, 10);
		UnpackRecursionFlag flag = new UnpackRecursionFlag();
		DeliverySiteServices.ComparableFile prepared;
		try {
			// The prepared file is what gets checked. The flag records whether unpacking recursed
			// into nested packed content, which decides the branch below.
			prepared = DeliverySiteServices.prepareFileForDescriptor(repository, descriptor, flag, prepareMonitor.newChild(1));
		} catch (Exception e1) {
			statuses.add(new Status(
					IStatus.WARNING,
					Activator.PLUGIN_ID, "Descriptor "
							+ descriptor
							+ " does not appear to have a valid packed; it will not be processed",
					e1));
			return false;
		}
		
		if (prepared == null) {
			statuses.add(new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Descriptor "
					+ descriptor
					+ " does not appear to have a packed nor canonical form; it will not be processed"));
			return false;
		}
		
		try {
			File prepFile = prepared.file;
			
			//check zip structure
			ZipFile jar;
			// Opening the file as a zip only checks its structure; an unreadable archive is
			// skipped without adding a status.
			try {
				jar = new ZipFile(prepFile);
				jar.close();
			} catch (Exception e) {
				//ignore bad structure
				return false;
			}
			File destFile = null;
			boolean needsSigning = true;
			if (DeliverySiteServices.isCorrectlySigned(prepFile)) {
				
				// A correctly signed packed artifact with nested packed content is not re-signed,
				// but its prepared canonical file still becomes the replacement. Any other
				// correctly signed artifact only gets its MD5 filled in.
				if (packed && flag.hasRecursed()) {
					needsSigning = false;
					DeliveryLog
							.io()
							.log(Level.INFO,
									"Artifact "
											+ descriptor.getArtifactKey()
											+ " had nested pack200 files which can fail in Java 1.7, archiving canonical form for "
											+ importedVersion.getTitle());
					destFile = prepFile;
				} else {
					DeliveryLog.io().log(
							Level.INFO,
							"Artifact " + descriptor.getArtifactKey()
									+ " is already correct signed for library "
									+ importedVersion.getTitle());
					DeliverySiteServices.calculateMD5IfNeeded(repository, descriptor, buffer);
					// signed and has no pack sub-content
					return false;
				}
			}
			
			File tempDest = null;
			if (needsSigning) {
				// tries counts down 4, 3, 2, 1, 0, so the tries == 0 branches fire only on the
				// fifth failure, whether a bad signature or an exception. The MD5 is then filled
				// in, a warning is recorded, and the artifact keeps its old content.
				int tries = 5;
				do {
					tries--;
					try {
						destFile = DeliverySiteServices.resign(prepFile, signTool);
						if (DeliverySiteServices.isCorrectlySigned(destFile)) {
							// Only a re-signed copy is tracked for deletion; the prepared file is
							// left to prepared.cleanup().
							tempDest = destFile;
							break;
						}
						destFile.delete();
						DeliveryLog.io().log(
								Level.INFO,
								"Failed to sign "
										+ descriptor.getArtifactKey()
										+ " for library " + importedVersion.getTitle());
						if (tries == 0) {
							DeliverySiteServices.calculateMD5IfNeeded(repository, descriptor, buffer);
							statuses.add(new Status(
									IStatus.WARNING,
									Activator.PLUGIN_ID, "Failed to resign "
											+ descriptor.getArtifactKey()
											+ " since signing broke the integrity of the bundle"));
							return false;
						}
					} catch (Exception e) {
						DeliveryLog.io().log(
								Level.INFO,
								"Failed to sign "
										+ descriptor.getArtifactKey()
										+ " for library " + importedVersion.getTitle(), e);
						if (tries == 0) {
							DeliverySiteServices.calculateMD5IfNeeded(repository, descriptor, buffer);
							statuses.add(new Status(
									IStatus.WARNING,
									Activator.PLUGIN_ID, "Failed to resign "
											+ descriptor.getArtifactKey()
											+ " since signing broke the integrity of the bundle", e));
							return false;
						}
					}
				} while (true);
			}
			
			try {
				// The old descriptor is removed first. The replacement is written as a plain
				// canonical artifact: format and processing steps are cleared, both MD5s are
				// cleared for recalculation, and the download size comes from the file written.
				repository.removeDescriptor(descriptor);
				ArtifactDescriptor replacement = new ArtifactDescriptor(descriptor);
				replacement.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(destFile.length()));
				replacement.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
				replacement.setProperty(IArtifactDescriptor.ARTIFACT_MD5, null);
				replacement.setProperty(IArtifactDescriptor.FORMAT, null);
				replacement.setProcessingSteps(null);
				OutputStream destOutput = repository.getOutputStream(replacement);
				try {
					FileInputStream input = new FileInputStream(destFile);
					try {
						StreamServices.copy(input, destOutput);
					} finally {
						input.close();
					}
				} finally {
					destOutput.close();
				}
				
				IArtifactDescriptor forMD5 = null;
				// The last descriptor under the key with no format property, which the replacement
				// also has, is the one whose MD5 is calculated.
				for (IArtifactDescriptor check : repository.getArtifactDescriptors(replacement.getArtifactKey())) {
					if (check.getProperty(IArtifactDescriptor.FORMAT) == null) {
						forMD5 = check;
					}
				}
				if (forMD5 != null) {
					DeliverySiteServices.calculateMD5IfNeeded(repository, forMD5, buffer);
				}
				
				DeliveryLog.io()
						.log(Level.INFO, "Successfully signed "
								+ descriptor.getArtifactKey() + " for library "
								+ importedVersion.getTitle());
				return true;
			} finally {
				// Deletes the re-signed temp copy whether or not the repository write succeeded.
				if (tempDest != null) {
					tempDest.delete();
				}
			}
		} finally {
			// Releases whatever prepareFileForDescriptor produced, on every path once it returned
			// non-null.
			prepared.cleanup();
		}
		
	}
	/**
	 * The identifier joins id and version, so id lib and version 1.0 give lib:1.0 under task type
	 * library.signing.
	 */
	protected void setupInitialAlert(Alert alert) {
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, "Verifying Library Signing"));
		alert.setIdentifier(new BackgroundTaskIdentifier("library.signing", importedVersion.getId()+":"+importedVersion.getVersion()));
	}

}
