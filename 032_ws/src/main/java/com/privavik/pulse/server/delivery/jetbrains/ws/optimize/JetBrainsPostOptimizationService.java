/*
 * Unpacks platform-specific product builds from a software pack's local p2 update site into one
 * directory per optimization target, for each component of the pack version. postOptimize loops
 * over components and targets, skipping targets whose directory already exists, and calls
 * processOptimizationTarget for the rest. That method queries the update site for the unit pinned
 * to the pack's exact version and filtered for the target's ws/os/arch, then extracts its zip
 * artifact. On Linux or macOS hosts it then runs chmod 755 on the files named in the unit's
 * install instructions. The pack data must be set through setPostOptimizePackData before
 * postOptimize runs, because every step reads it.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.optimize;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DiskspaceMonitor;
import com.privavik.pulse.server.delivery.ws.optimizer.IDeliveryPostOptimizeService;
import com.privavik.pulse.server.delivery.ws.optimizer.PostOptimizePack;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class JetBrainsPostOptimizationService extends
		AbstractPostOptimizationService implements
		IDeliveryPostOptimizeService {

    /**
     * Read once when the class loads, and only the exact lowercase string "true" enables it. When
     * enabled, every target directory is deleted before the existence check, so all targets are
     * rebuilt.
     */
    private static final boolean forceOptimization = "true"
            .equals(System
                    .getProperty("com.privavik.delivery.jetbrains.idea.force.optimization"));

	/**
	 * Returns OK, LOW_SPACE_RESULT or an ERROR status. An exception is logged and turned into
	 * ERROR rather than thrown.
	 */
	@Override
	public IStatus postOptimize(Runnable isCanceled, IProgressMonitor monitor) {
		DeliveryLog.io().log(
				Level.INFO,
				MessageFormat.format("Starting post optimization for {0} Software Pack version {1}", //$NON-NLS-1$
						data.getPackID(), data.getPackVersion()));
		SubMonitor submonitor = SubMonitor.convert(monitor);
		submonitor.beginTask("Pack Post Optimization", 100);

		// Target directories for each OS are resolved relative to this pack directory.
		File packDir = getSoftwarePackTargetDirectory(data.getPackID(), data.getPackVersion().toString());
		ModelTransaction transaction = new ModelTransaction();
		IStatus result = Status.OK_STATUS;
		try {
			SoftwarePackVersion pack = getPackVersion(transaction,
					data.getPackID(), data.getPackVersion());
			
			SoftwarePackVersionComponents components = pack.getComponents();

			// A pack with no components cannot be optimized, so this returns ERROR before any work
			// is done; the finally block still unlocks the transaction.
			if (components == null || components.getComponents() == null
					|| components.getComponents().isEmpty()) {
				String message = "Jetbrains SoftwarePackVersion does not have components: " + pack.getId(); //$NON-NLS-1$
				DeliveryLog.io().log(Level.SEVERE, message);
				return new Status(Status.ERROR, "com.privavik.pulse.server.delivery.jetbrains.ws", //$NON-NLS-1$
						message, new IllegalAccessException(message));
			}
			// Each component gets 100 units of work, so three components give a total of 300.
			submonitor.setWorkRemaining(100*components.getComponents().size());
			for (SoftwarePackVersionComponent component : components.getComponents()) {
				SubMonitor componentMonitor = submonitor.newChild(100);
				for (OptimizationTargets target : OptimizationTargets.values()) {
				    // The component parameter names the output folder for each OS; for an OS value
				    // of linux the key is intellij.linux.bin.
				    String dir = component.getParameter(MessageFormat.format("intellij.{0}.bin", target.getOs()));
				    File targetDir = new File(packDir, dir);
				    if (forceOptimization) {
	                    deleteTargetDir(targetDir);
				    }
				    // An existing directory is treated as already optimized and its work is
				    // charged in full; failed or low-space runs delete their directory so they are
				    // not skipped here.
				    if (targetDir.exists()) {
	                    componentMonitor.worked(100);
				        continue;
				    }
					IStatus status = processOptimizationTarget(targetDir, packDir, pack, component, target, isCanceled, componentMonitor);
					// The break leaves only the target loop, so later components are still
					// processed, and result holds the last error seen.
					if (status.matches(IStatus.ERROR)) {
						result = status;
						break;
					}
				}
			}
		} catch (Exception ex) {
			DeliveryLog.io().log(
					Level.SEVERE,
					MessageFormat.format("Can not post optimize {0} Software Pack version {1}", //$NON-NLS-1$
							data.getPackID(), data.getPackVersion()), ex);
			result = new Status(
					Status.ERROR,
					"com.privavik.pulse.server.delivery.jetbrains.ws", MessageFormat.format("Can not post optimize {0} Software Pack version {1}", data.getPackID(), data.getPackVersion())); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Runs on every exit path, including the early return for a pack without components.
			transaction.unlock();
		}
		return result;
	}

	/**
	 * Extracts into targetDir the artifact of each update-site unit that matches the component's
	 * first capability at the pack version and fits the target platform. Any failure deletes
	 * targetDir and returns ERROR.
	 */
	private IStatus processOptimizationTarget(
			File targetDir,
			File packDir,
			SoftwarePackVersion pack,
			SoftwarePackVersionComponent component,
			OptimizationTargets target,
			Runnable isCanceled,
			SubMonitor monitor) {
	    
		// The pack's update site holds the metadata and artifacts to unpack
		File updateSite = new File(packDir, "updatesite"); //$NON-NLS-1$
		if (!updateSite.exists()) {
			DeliveryLog
					.io()
					.log(Level.SEVERE,
							MessageFormat
									.format("Can not find update site file for {0} software pack", this.data.getPackID())); //$NON-NLS-1$
			return new Status(Status.ERROR,
					"com.privavik.pulse.server.delivery.jetbrains.ws", MessageFormat.format("Can not find update site file for {0} software pack", this.data.getPackID())); //$NON-NLS-1$ //$NON-NLS-2$
		}

		IStatus result = Status.OK_STATUS;
		try {
			// The metadata repository manager comes from the shared p2 agent; loading the update
			// site is charged 5 ticks.
			IMetadataRepositoryManager mgr = (IMetadataRepositoryManager) P2Provider
					.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
			IMetadataRepository repository = mgr.loadRepository(
					updateSite.toURI(), monitor.newChild(5));
			// The range is inclusive at both ends with equal bounds, so only the exact pack
			// version matches, for example [2.1.0,2.1.0]. An empty capability set makes next()
			// throw, which lands in the catch below.
			IRequirement requirement = MetadataFactory.createRequirement(
					IInstallableUnit.NAMESPACE_IU_ID,
					component.getRequirements().getCapabilities().iterator().next().getId(),
					new VersionRange(Version.parseVersion(pack.getVersion().toString()), true,
							Version.parseVersion(pack.getVersion().toString()), true),
					null, false, true);

			IInstallableUnit context = contextIU(target.getWs(), target.getOs(), target.getArch());
			// A unit matches only if it meets the requirement and carries a non-null filter that
			// the platform context satisfies, so units without a platform filter are never picked.
			IQueryResult<IInstallableUnit> units = repository.query(QueryUtil
					.createMatchQuery(
							"(this ~= $0) && (filter != null && $1 ~= filter)", //$NON-NLS-1$
							new Object[] { requirement, context }), monitor.newChild(1));
			if (!units.isEmpty()) {
				for (IInstallableUnit unit : units) {
					// Only the first artifact of each unit is extracted.
					IArtifactKey key = unit.getArtifacts().iterator().next();
					// The artifact path is classifier/id_version under the update site, for
					// example binary/foo_1.0.0.
					File artifactFile = new File(updateSite, MessageFormat
							.format("{0}/{1}_{2}", key.getClassifier(), key //$NON-NLS-1$
									.getId(), key.getVersion().toString()));
					// Closing the raw stream in the finally block also releases the ZipInputStream
					// that wraps it.
					InputStream in = new FileInputStream(artifactFile);
					try {
						ZipInputStream artifact = new ZipInputStream(
								new ProgressReportingInputStream(in,
										new SubProgressMonitor(monitor, 25)));
						// One 1 MiB buffer is reused for every entry.
						byte[] buf = new byte[1024 * 1024];
						ZipEntry entry;
						while ((entry = artifact.getNextEntry()) != null) {
							File file = new File(targetDir, entry.getName());
							// Canonical paths resolve "..", so an entry such as ../x fails here
							// and aborts the whole target.
							if (!isWithinDirectory(targetDir, file)) {
								throw new IOException("Zip entry is outside of the target directory: " + entry.getName()); //$NON-NLS-1$
							}
							// Disk space is checked before each entry; the partial directory is
							// deleted so the next run starts this target over.
							if (DiskspaceMonitor.getInstance().isLowOnDiskspace(isCanceled)) {
								DeliveryLog
										.io()
										.log(Level.INFO,
												"Optimization for intellij-idea pack, pausing optimization ; diskspace is too low to proceed"); //$NON-NLS-1$
								deleteTargetDir(targetDir);
								return IDeliveryPostOptimizeService.LOW_SPACE_RESULT;
							}
							if (entry.isDirectory()) {
								file.mkdirs();
							} else {
								// Parent directories are created here because a zip need not
								// contain a directory entry for every path.
								file.getParentFile().mkdirs();
								unzipToFile(entry, artifact, buf, file);
							}
						}
					} finally {
						in.close();
					}
					// The chmod step only runs when both the server host and the target are Linux
					// or macOS, since it calls /bin/chmod.
					if ((Platform.OS_LINUX.equals(Platform.getOS()) || Platform.OS_MACOSX
							.equals(Platform.getOS()))
							&& (OptimizationTargets.LINUX.equals(target) || OptimizationTargets.MACOSX
									.equals(target))) {
						// we need to perform additional steps to make some files runnable
						for (ITouchpointData data : unit.getTouchpointData()) {
							ITouchpointInstruction instruction = data.getInstruction("install"); //$NON-NLS-1$
							if (instruction == null) {
								continue;
							}
							String instr = instruction.getBody();
							// Only install bodies that start with unzip and mention chmod are
							// parsed; everything from the first chmod on is split at ';'.
							if (!instr.startsWith("unzip") || instr.indexOf("chmod") < 0) { //$NON-NLS-1$ //$NON-NLS-2$
								continue;
							}
							String chmodAction = instr.substring(instr.indexOf("chmod")); //$NON-NLS-1$
							StringTokenizer chmodactions = new StringTokenizer(chmodAction, ";"); //$NON-NLS-1$
							while (chmodactions.hasMoreTokens()) {
								try {
									// For the token "chmod targetFile:bin/a.sh,permissions:755",
									// the text after the first space is cut at the first comma and
									// the length of "targetFile:" is dropped, giving bin/a.sh. A
									// token without a comma throws and is logged below.
									String chmoddef = chmodactions.nextToken().trim();
									String chmoddefStr = chmoddef.substring(chmoddef.indexOf(" ") + 1);
									String chmoddefFile = chmoddefStr.substring(0, chmoddefStr.indexOf(","));
									String chmodpath = chmoddefFile.substring("targetFile:".length());
									File chmodtarget = new File(targetDir, chmodpath);
									if (chmodtarget.exists() && isWithinDirectory(targetDir, chmodtarget)) {
										// The array form runs chmod without a shell, so spaces in
										// the path stay in one argument.
										Process chmodProcess = Runtime.getRuntime().exec(new String[]{"/bin/chmod", "755", chmodtarget.getAbsolutePath()}); //$NON-NLS-1$ //$NON-NLS-2$
										try {
											chmodProcess.waitFor();
										} finally {
											// The process streams are closed once chmod finishes
											// so its handles are released.
											chmodProcess.getInputStream().close();
											chmodProcess.getErrorStream().close();
											chmodProcess.getOutputStream().close();
										}
									}
								} catch (Exception ex) {
									// A bad chmod entry is logged and skipped; it does not fail
									// the target.
									DeliveryLog.io().log(Level.SEVERE, "Can not find file for chmod", ex); //$NON-NLS-1$
								}
							}
						}
					}
				}
			} else {
				// An empty query result is thrown into the catch below so it takes the same
				// cleanup and ERROR path.
				throw new IllegalArgumentException(MessageFormat.format("Can not find {0} product contents on site: {1}", this.data.getPackID(), updateSite.getAbsolutePath())); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			DeliveryLog.io().log(
					Level.SEVERE,
					"Can not post optimize pack: " + pack.getId() + " " //$NON-NLS-1$ //$NON-NLS-2$
							+ pack.getVersion(), ex);
			// The partially filled directory is removed so that postOptimize will not later
			// mistake it for a finished target.
			deleteTargetDir(targetDir);
			result = new Status(Status.ERROR,
					"com.privavik.pulse.server.delivery.jetbrains.ws", "Can not post optimize pack: " + pack.getId() + " " + pack.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}
	
	/**
	 * Compares canonical paths, so symlinks and ".." are resolved before the check.
	 */
	private static boolean isWithinDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator suffix stops sibling prefixes from matching: with base /a/b the prefix is
		// /a/b/, so /a/bc/x is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	@Override
	public void setPostOptimizePackData(PostOptimizePack data) {
		this.data = data;
	}
}
