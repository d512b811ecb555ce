/*
 * Unpacks the JetBrains popular-plugins pack from a pack version's local p2 update site into a
 * popular-plugins folder beside it. postOptimize loads the site and selects plugin units whose
 * platform filter matches Linux. It then finds each one's plugin-meta unit and writes both
 * artifacts into popular-plugins/<MD5 of plugin id>/<version>. The meta is always unzipped, while
 * the plugin is unzipped or copied as a zip depending on a unit property. setPostOptimizePackData
 * must be called first, since postOptimize reads the pack id and version from it. An existing
 * output folder counts as finished work, and the error paths inside the plugin loop remove it so a
 * later run starts over.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.optimize;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.jetbrains.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DiskspaceMonitor;
import com.privavik.pulse.server.delivery.ws.optimizer.IDeliveryPostOptimizeService;
import com.privavik.pulse.server.delivery.ws.optimizer.PostOptimizePack;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class CertifiedJetbrainsPopularPackPostOptimizationService extends
		AbstractPostOptimizationService implements IDeliveryPostOptimizeService {

	private PostOptimizePack data;

	/**
	 * Read once at class load: only when the system property is exactly "true" is an existing
	 * output folder deleted and rebuilt on every run.
	 */
	private static final boolean forceOptimization = "true"
			.equals(System
					.getProperty("com.privavik.delivery.intellij.popular.plugin.force.optimization"));

	/**
	 * 
	 * @param runnable
	 *            this runnable is used to check whether diskspace is running
	 *            low
	 */
	public IStatus postOptimize(Runnable runnable, IProgressMonitor monitor) {
		DeliveryLog
				.io()
				.log(Level.INFO,
						"Starting post optimization for Certified JetBrains Popular Plugins");

		SubMonitor progress = SubMonitor.convert(monitor);
		progress.beginTask("Certified JetBrains Popular Plugins", 100);

		// Example: pack id "p" and version 2.0.0 give <data directory>/packs/p/v2.0.0, which holds
		// updatesite and popular-plugins.
		File softPackTargetDir = getSoftwarePackTargetDirectory(
				data.getPackID(), data.getPackVersion().toString());
		ModelTransaction txn = new ModelTransaction();
		IStatus result = Status.OK_STATUS;
		try {

			File updateSiteFile = new File(softPackTargetDir, "updatesite");
			File outputDir = new File(softPackTargetDir, "popular-plugins");
			if (forceOptimization) {
				deleteTargetDir(outputDir);
			}
			// The folder's presence alone marks a completed run; its contents are not checked.
			if (outputDir.exists()) { // already optimized
				progress.worked(100);
				return result;
			}
			if (updateSiteFile.exists()) {

				try {
					// Loading the repository takes 5 of the 100 work units, the filtered query 1,
					// and the per-plugin loop 95.
					IMetadataRepository repository = ((IMetadataRepositoryManager) P2Provider
							.getAgent().getService(
									IMetadataRepositoryManager.SERVICE_NAME))
							.loadRepository(updateSiteFile.toURI(), progress
									.newChild(5));

					IRequirement requirement = MetadataFactory
							.createRequirement(
									IInstallableUnit.NAMESPACE_IU_ID,
									"jetbrains.popular.plugin",
									VersionRange.emptyRange, null, false, true);

					// Only the Linux triple is used, so units whose filter excludes linux/gtk/x86
					// are not selected.
					IInstallableUnit mock = contextIU(
							OptimizationTargets.LINUX.getWs(),
							OptimizationTargets.LINUX.getOs(),
							OptimizationTargets.LINUX.getArch());
					// $0 is the requirement and $1 the context unit: a unit matches only if it
					// provides jetbrains.popular.plugin and has a filter the Linux context
					// satisfies, so units with no filter are excluded.
					IQueryResult iQueryResult = repository.query(
							QueryUtil
									.createMatchQuery(
											"(this ~= $0) && (filter != null && $1 ~= filter)",
											requirement, mock),
							progress.newChild(1));
					// Thrown and caught below, where it becomes an ERROR status.
					if (iQueryResult.isEmpty()) {
						throw new IllegalArgumentException(
								"Can not find intellij idea plugins on site: "
										+ updateSiteFile.getAbsolutePath());
					}

					IInstallableUnit unit;
					IQueryResult queryResult;
					progress = progress.newChild(95);
					// Each plugin is budgeted 30 units: 5 for the meta query, 5 after creating
					// folders, 5 for unzipping the meta and 15 for the plugin artifact; a plugin
					// without meta adds 25 after its query to reach the same 30.
					progress.beginTask("Processing Jetbrains Plugins",
							iQueryResult.toSet().size() * 30);
					for (Iterator iterator = iQueryResult.iterator(); iterator
							.hasNext();) {
						IInstallableUnit childPackIU = (IInstallableUnit) iterator
								.next();

						String packId = childPackIU
								.getProperty("footprint.id");
						// Example: footprint.id "foo" at version 1.2.0 yields a requirement for
						// foo.sdcpluginmeta in [1.2.0, 1.2.0], so only the meta unit of that exact
						// version matches.
						IRequirement pluginMetaRequirement = MetadataFactory
								.createRequirement(
										IInstallableUnit.NAMESPACE_IU_ID,
										MessageFormat.format(
												"{0}.sdcpluginmeta", packId),
										new VersionRange(childPackIU
												.getVersion(), true,
												childPackIU.getVersion(), true),
										null, false, true);

						queryResult = repository.query(QueryUtil
								.createMatchQuery("this ~= $0",
										pluginMetaRequirement),
										progress.newChild(5));

						// A missing meta unit skips this plugin with a warning instead of failing
						// the pack.
						if (queryResult.isEmpty()) {
							DeliveryLog
									.io()
									.log(Level.WARNING,
											MessageFormat
													.format("Can not find plugin meta for {0}",
															packId));
							progress.worked(25);
							continue;
						}
						// Only the first matching meta unit is used.
						unit = (IInstallableUnit) queryResult.iterator()
								.next();
						// Hashing the id's UTF-8 bytes gives a 32-character hex folder name
						// whatever characters the id contains.
						File pluginDir = new File(outputDir, BinarySignatureService
								.calculateHexedMD5(packId.getBytes("UTF-8")));
						File versionDir = new File(pluginDir, childPackIU
								.getVersion().toString());
						if (!versionDir.exists()) {
							versionDir.mkdirs();
						}
						progress.worked(5);
						result = unzipArtifact(
								unit,
								updateSiteFile,
								versionDir,
								outputDir,
								runnable,
								new SubProgressMonitor(progress, 5));
						// Any non-OK meta result, including the low-disk-space result, aborts the
						// whole pack and deletes everything written so far.
						if (!result.isOK()) {
							deleteTargetDir(outputDir);
							return result;
						}
						// When footprint.jar.file is "true" the plugin archive is extracted into
						// the version folder; otherwise it is copied unchanged as <packId>.zip.
						if ("true".equals(childPackIU
								.getProperty("footprint.jar.file"))) {
							result = unzipArtifact(
									childPackIU,
									updateSiteFile,
									versionDir,
									outputDir,
									runnable,
									new SubProgressMonitor(progress, 15));
						} else {
							result = copyArtifactFile(updateSiteFile, progress,
									childPackIU, packId, versionDir,
									new SubProgressMonitor(progress, 15));
						}
						// The first ERROR ends the run at once, and the partial output is
						// removed.
						if (result.matches(IStatus.ERROR)) {
							deleteTargetDir(outputDir);
							return result;
						}
					}
					// All plugins handled: the status of the last plugin's artifact step is
					// returned.
					return result;
				} catch (Exception e) {
					DeliveryLog.io().log(Level.SEVERE,
							"Failed to post optimize intellij popular pack", e);
					result = new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							"Failed to post optimize intellij popular pack", e);
				}

			} else {
				progress.worked(100);
				DeliveryLog
						.io()
						.log(Level.SEVERE,
								"Update site dir for intellij popular pack does not exist");
				result = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
						"Update site dir for intellij popular pack does not exist");
			}

		} finally {
			// Runs on every exit, including the early returns inside the try.
			txn.unlock();
		}

		return result;
	}

	/**
	 * Streams the plugin's artifact file unchanged into <versionDir>/<packId>.zip, counting bytes
	 * read on the given sub-monitor; any failure, such as a missing artifact file, becomes an
	 * ERROR status instead of an exception.
	 */
	protected IStatus copyArtifactFile(File updateSiteFile,
			SubMonitor progress, IInstallableUnit childPackIU, String packId,
			File versionDir, SubProgressMonitor subProgressMonitor) {
		IStatus result = Status.OK_STATUS;
		try {

			File artifactFile = getArtifactFileForIU(childPackIU,
					updateSiteFile);
			File targetZip = new File(versionDir, MessageFormat.format(
					"{0}.zip", packId));
			InputStream inputStream = new ProgressReportingInputStream(
					new FileInputStream(artifactFile), subProgressMonitor);
			// The output stream is closed before the input, and each is closed even when the copy
			// fails.
			try {
				OutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(targetZip));
				try {
					StreamServices.copy(inputStream, outputStream);
				} finally {
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			result = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Failed to post optimize intellij popular pack", e);
		}
		return result;
	}

	/**
	 * Extracts every entry of the unit's artifact archive under versionDirFile. Before each entry
	 * the disk-space monitor is consulted with checkLowSpace; when space is low the whole
	 * outputDirFile is removed and the low-space result is returned without reading further.
	 * Progress counts compressed bytes, since the reporting stream sits beneath the
	 * ZipInputStream.
	 */
	private IStatus unzipArtifact(IInstallableUnit unit, File updateSiteFile,
			File versionDirFile, File outputDirFile, Runnable checkLowSpace,
			SubProgressMonitor progress) {
		IStatus result = Status.OK_STATUS;
		try {
			File artifactFile = getArtifactFileForIU(unit, updateSiteFile);
			InputStream inputStream = new FileInputStream(artifactFile);
			try {
				ZipInputStream zipIn = new ZipInputStream(
						new ProgressReportingInputStream(inputStream, progress));
				ZipEntry zipEntry;
				byte[] buff = new byte[1048576];
				while ((zipEntry = zipIn.getNextEntry()) != null) {
					File target = new File(versionDirFile, zipEntry.getName());
					// Rejects entries whose name, such as ../x, resolves outside the version
					// folder; the IOException becomes an ERROR status.
					if (!isWithinDirectory(versionDirFile, target)) {
						throw new IOException(
								"Zip entry is outside of the target directory: "
										+ zipEntry.getName());
					}

					if (DiskspaceMonitor.getInstance().isLowOnDiskspace(
							checkLowSpace)) {
						DeliveryLog
								.io()
								.log(Level.INFO,
										"Optimization for jetbrains-popular-pack, pausing optimization ; diskspace is too low to proceed");
						deleteTargetDir(outputDirFile);
						result = LOW_SPACE_RESULT;
						break;
					}

					if (zipEntry.isDirectory()) {
						target.mkdirs();
					} else {
						// Parent folders are created here because a file entry may come without a
						// preceding directory entry.
						target.getParentFile().mkdirs();
						unzipToFile(zipEntry, zipIn, buff, target);
					}
				}
			} finally {
				inputStream.close();
			}

		} catch (Exception e) {
			result = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Failed to post optimize intellij popular pack", e);
		}
		return result;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first; appending
	 * the separator keeps /a/bc from counting as inside /a/b, while the folder itself counts as
	 * inside.
	 */
	private static boolean isWithinDirectory(File dir, File target)
			throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Uses only the unit's first artifact key and throws if there is none, which callers turn into
	 * an ERROR status. Example: classifier binary, id foo and version 1.0.0 give
	 * updatesite/binary/foo_1.0.0.
	 */
	protected File getArtifactFileForIU(IInstallableUnit iu,
			File updateSiteFile) {
		IArtifactKey artifactKey = iu.getArtifacts().iterator()
				.next();
		return new File(updateSiteFile, MessageFormat.format(
				"{0}/{1}_{2}", artifactKey.getClassifier(),
				artifactKey.getId(), artifactKey.getVersion().toString()));
	}

	public void setPostOptimizePackData(PostOptimizePack packVersion) {
		this.data = packVersion;
	}

}
