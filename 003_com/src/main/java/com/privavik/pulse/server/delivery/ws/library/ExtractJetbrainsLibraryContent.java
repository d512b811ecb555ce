/*
 * Lays out the plugin files of one imported third-party library version as a background job,
 * reading a p2 metadata repository in the version's "site" folder under the data directory. run
 * queries for plugin IUs whose id is a fixed prefix plus the library id and whose platform filter
 * fits a Linux/GTK/x86 context. For each plugin it then looks up the ".sdcpluginmeta" IU with the
 * same version and writes both into software/<md5 of footprint id>/<version>. The meta artifact is
 * unzipped there. The plugin artifact is unzipped when the IU is flagged as a jar file and is
 * otherwise copied as "<footprintId>.zip".
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.api.APIInstallPackJob;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

public class ExtractJetbrainsLibraryContent extends Job {

	/**
	 * Holds the p2 platform values (os, windowing system, arch) used to build a filter context. In
	 * the code shown, only LINUX is used.
	 */
	protected enum OptimizationTargets {
		WIN32("win32","win32","x86"),
		LINUX("linux","gtk","x86"),
		MACOSX("macosx","cocoa","x86_64");

		private String os;
		private String ws;
		private String arch;

		OptimizationTargets(String os, String ws, String arch){
			this.os = os;
			this.ws = ws;
			this.arch = arch;
		}

		public String getOs() {
			return os;
		}
		public String getWs() {
			return ws;
		}
		public String getArch() {
			return arch;
		}
	}


	/**
	 * The id and version of this library pick the data-directory folder, and the id also forms the
	 * id of the plugin IUs that are queried.
	 */
	private ThirdPartyLibraryVersion version;

	public ExtractJetbrainsLibraryContent(ThirdPartyLibraryVersion version) {
		super("Extract Jetbrains third party content");
		this.version = version;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus lastStatus = Status.OK_STATUS;

		File dataDirectory = ModelTransaction.getDataDirectory();
		// For example, id "abc" and version "1.0" give <data>/third-party/abc/1.0, the same
		// relative layout that ImportLibraryVersionService extracts uploads into.
		File fileBase = new File(dataDirectory, "third-party/" + version.getId() + "/" + version.getVersion().toString());
		File siteDirectory = new File(fileBase, "site");

		IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager) P2Provider.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		try {
			// If no repository can be loaded here, the exception lands in the catch below and the
			// job ends with an ERROR status.
			IMetadataRepository repo = metadataRepositoryManager.loadRepository(siteDirectory.toURI(), new NullProgressMonitor());

			// Arguments are namespace, id, any version (empty range), no filter, not optional, and
			// multiple matches allowed, so every plugin IU with this id is returned.
			IRequirement requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", "jetbrains.thirdparty.plugin." + this.version.getId(), VersionRange.emptyRange, null, false, true);

			// contextIU takes (ws, os, arch) in that order, which matches the getters passed here.
			IInstallableUnit contextIU = contextIU(OptimizationTargets.LINUX.getWs(), OptimizationTargets.LINUX.getOs(), OptimizationTargets.LINUX.getArch());

			// $1 ~= filter tests each IU's filter against the context IU's osgi.* properties.
			// Because of "filter == null", plugin IUs with no filter are always selected.
			IQueryResult result = repo.query(QueryUtil.createMatchQuery("(this ~= $0) && (filter == null || $1 ~= filter)", new Object[]{requirement, contextIU }), new NullProgressMonitor());
			// The exception is caught by the catch at the end of run, so an empty site is reported
			// as an ERROR status carrying the "Error loading repository" message.
			if (result.isEmpty()) {
				throw new IllegalArgumentException("Can not find intellij idea plugins on site: " + siteDirectory.getAbsolutePath());
			}
			Iterator iterator = result.iterator();
			while (iterator.hasNext()){
				IInstallableUnit pluginIU = (IInstallableUnit) iterator.next();

				String footprintId = pluginIU.getProperty("footprint.id");

				// The range is inclusive at both ends of the plugin's own version, so a plugin at
				// 2.1.0 matches only "<footprint>.sdcpluginmeta" at exactly 2.1.0.
				requirement = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", MessageFormat.format("{0}.sdcpluginmeta", footprintId), new VersionRange(pluginIU.getVersion(), true, pluginIU.getVersion(), true), null, false, true);

				// Reusing result does not disturb the outer loop, because its iterator was taken
				// from the first query result.
				result = repo.query(QueryUtil.createMatchQuery("this ~= $0", new Object[]{requirement }), new NullProgressMonitor());
				// A plugin without meta is logged and skipped, and lastStatus keeps its previous
				// value.
				if (result.isEmpty()) {
					DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Can not find plugin meta for {0}", footprintId));
					continue;
				}

				IInstallableUnit pluginMetaIU = (IInstallableUnit) result.iterator().next();

				// The folder name is the hex MD5 of the UTF-8 footprint id, so it has a fixed
				// length whatever characters the id contains.
				File packageBase = new File(fileBase, "software/" + BinarySignatureService.calculateHexedMD5(footprintId.getBytes("UTF-8")));

				Version version = JetBrainsSoftwareUtil.convertToOSGiVersion(pluginIU.getVersion().toString());

				File packageDirectory = new File(packageBase, version.toString());

				// The result of mkdirs is not checked, so a folder that cannot be created only
				// shows up when the later writes fail.
				if (!packageDirectory.exists()) {
					packageDirectory.mkdirs();
				}

				// The meta gets 5 progress ticks and the plugin gets 15. Only the status of the
				// plugin step below is checked for ERROR.
				unzipArtifact(pluginMetaIU, siteDirectory, packageDirectory, fileBase, new SubProgressMonitor(monitor, 5));

				// Jar-based plugins are unpacked, all others are copied as a zip
				if ("true".equals(pluginIU.getProperty("footprint.jar.file")))
					lastStatus = unzipArtifact(pluginIU, siteDirectory, packageDirectory, fileBase, new SubProgressMonitor(monitor, 15));
				else
					lastStatus = copyArtifactFile(siteDirectory, pluginIU, footprintId, packageDirectory, new SubProgressMonitor(monitor, 15));

				// The first failing plugin ends the job, and files written for earlier plugins
				// stay on disk.
				if (lastStatus.matches(IStatus.ERROR)) {
					return lastStatus;
				}
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Error loading repository at " + siteDirectory.getPath(), e);
		}

		// OK is returned when every plugin was processed or skipped without an ERROR.
		return lastStatus;
	}

	/**
	 * Copies the IU's first artifact byte for byte into packageDirectory as "<footprintId>.zip",
	 * reporting progress through the wrapping stream. Any failure, including an IU with no
	 * artifacts, comes back as an ERROR status instead of an exception. The nested finally blocks
	 * close the output before the input.
	 */
	protected IStatus copyArtifactFile(File siteDirectory, IInstallableUnit iu, String footprintId, File packageDirectory, SubProgressMonitor subProgressMonitor) {
		IStatus lastStatus = Status.OK_STATUS;
		try {
			File artifactFile = getArtifactFileForIU(iu, siteDirectory);
			File copyFile = new File(packageDirectory, MessageFormat.format("{0}.zip", footprintId));
			InputStream fileInputStream = new FileInputStream(artifactFile);
			InputStream packageInputStream = new APIInstallPackJob.ProgressReportingInputStream(fileInputStream, subProgressMonitor);
			try {
				OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(copyFile));
				try {
					StreamServices.copy(packageInputStream, fileOutputStream);
				} finally {
					fileOutputStream.close();
				}
			} finally {
				packageInputStream.close();
			}
		} catch (Exception e) {
			lastStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Failed to post optimize intellij third party software",
					e);
		}
		return lastStatus;
	}

	/**
	 * Extracts every entry of the IU's artifact zip under packageDirectory, with one 1 MiB buffer
	 * shared by all entries. An entry whose canonical path leaves the target, such as "../x",
	 * raises an IOException that becomes an ERROR status. Entries extracted before it stay on
	 * disk.
	 */
	private IStatus unzipArtifact(IInstallableUnit iu, File siteDirectory, File packageDirectory, File baseDirectory,
								  SubProgressMonitor subProgressMonitor) {
		IStatus lastStatus = Status.OK_STATUS;
		try {
			File artifactFile = getArtifactFileForIU(iu, siteDirectory);
			InputStream fileInputStream = new FileInputStream(artifactFile);
			try {
				InputStream packageInputStream = new APIInstallPackJob.ProgressReportingInputStream(fileInputStream, subProgressMonitor);
				ZipInputStream zin = new ZipInputStream(packageInputStream);
				byte[] buffer = new byte[1048576]; // 1024 * 1024
				String targetPath = packageDirectory.getCanonicalPath();
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File file = new File(packageDirectory, entry.getName());
					String entryPath = file.getCanonicalPath();
					// Adding the separator to the prefix test stops a sibling such as
					// "/pkg/1.0evil" from passing a plain prefix check against "/pkg/1.0".
					if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
						throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
					}

					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						// Parent folders are created because a zip may list file entries without
						// any earlier directory entry.
						file.getParentFile().mkdirs();

						unzipToFile(entry, zin, buffer, file);
					}
				}
			} finally {
				fileInputStream.close();
			}
		} catch (Exception e) {
			lastStatus = new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Failed to post optimize intellij third party software",
					e);
		}
		return lastStatus;
	}

	/**
	 * Writes only the current entry: ZipInputStream.read returns -1 at the end of that entry, not
	 * at the end of the archive. The file then gets the entry's timestamp.
	 */
	protected static void unzipToFile(ZipEntry entry, ZipInputStream zin, byte[] buffer, File file)
			throws FileNotFoundException, IOException {
		int len;
		FileOutputStream out = new FileOutputStream(file);
		BufferedOutputStream fout = new BufferedOutputStream(out, 1048576);
		try {
			while ((len = zin.read(buffer)) != -1) {
				fout.write(buffer, 0, len);
			}

		} finally {
			fout.flush();
			fout.close();
		}
		file.setLastModified(entry.getTime());
	}

	/**
	 * Uses only the first artifact key, and throws NoSuchElementException when the IU has none.
	 * Classifier "binary", id "foo" and version "1.0" give site/binary/foo_1.0. Whether that file
	 * exists is not checked; a missing file fails when it is opened.
	 */
	protected File getArtifactFileForIU(IInstallableUnit iu, File siteDirectory) {
		IArtifactKey artifactKey = iu.getArtifacts().iterator().next();

		return new File(siteDirectory,
				MessageFormat.format("{0}/{1}_{2}", artifactKey.getClassifier(), artifactKey.getId(), artifactKey.getVersion().toString()));
	}

	/**
	 * Builds a bare IU that holds only the osgi.ws, osgi.os and osgi.arch properties, which the
	 * query in run matches against each plugin's filter as $1.
	 */
	protected static IInstallableUnit contextIU(String ws, String os, String arch) {
		InstallableUnit iu = new InstallableUnit();
		iu.setId("org.eclipse.equinox.p2.context.iu");
		iu.setProperty("osgi.ws", ws);
		iu.setProperty("osgi.os", os);
		iu.setProperty("osgi.arch", arch);
		return iu;
	}

}
