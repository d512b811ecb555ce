/*
 * Builds a JetBrains patch archive for one target platform and looks up third-party plugin
 * metadata in a p2 repository. createPatchFile resolves a base component from the delivery
 * package's last secondary pack. It finds that component's installation directory for the target
 * and has SDCJetBrainsPatchFileCreator write the patch into a temporary file. It then writes a zip
 * holding the latest updater jar's entries, a patch.properties with old and new build
 * descriptions, and that temporary patch. getPluginNode queries a local p2 site in two steps and
 * unmarshals a PluginNode from a companion metadata artifact. The remaining helpers resolve paths
 * and the server version.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.JetBrainsUpdaterService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.updater.ZipOutputWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class AbstractPatchDiffWorker {

	private static final String PATCH_FILE_NAME = "patch-file.zip";
	private static final String PATCH_PROPERTIES_ENTRY = "patch.properties";
	private static final String OLD_BUILD_DESCRIPTION = "old.build.description";
	private static final String NEW_BUILD_DESCRIPTION = "new.build.description";

	protected File createPatchFile(File patchOutputDirectory,
			Version currentServerVersion, File packDir,
			JetBrainsTarget target, SoftwarePackVersion baseVersion,
			SoftwarePack baseSoftwarePack,
			Set<JetBrainsSoftwarePatchOperation> operations,
			DeliveryPackage deliveryPackage,
			IPackageDependencyProvider dependencyProvider, File workingDir)
			throws Exception {
		// Scratch file that receives the raw patch; the outer finally deletes it whether or not
		// the archive gets built.
		File tmpfile = new File(workingDir, "idea.patch.tmp");
		try {
			// Both ends of the range are the same inclusive version, so only the exact last
			// version of the last secondary pack matches.
			DeliveryPackageReferencedPack referencedPackage = deliveryPackage
					.getSecondaryPacks().last();
			SoftwarePackVersion baseTarget = dependencyProvider.getPackVersion(
					referencedPackage.getId(), new VersionRange(Version
							.parseVersion(referencedPackage.getVersions()
									.getVersions().last().getId()), true,
							Version.parseVersion(referencedPackage.getVersions()
									.getVersions().last().getId()), true));
			// The component ID comes from the last component requirement of that same last
			// secondary pack.
			SoftwarePackVersionComponent baseComponent = baseTarget
					.getComponentByID(deliveryPackage.getSecondaryPacks()
							.last().getRequirements().getComponents().last()
							.getId());
			// Used only to fill the old and new build descriptions in patch.properties.
			Version baseBuilVersion = Version.parseVersion(baseComponent
					.getParameter("intellij.build.version"));
			// Null for a target other than WIN, UNIX or MAC, or for a Mac base with no .app
			// directory.
			File baseJetbrainsBaseDir = getBaseJetbrainsBaseDir(target, baseTarget,
					baseComponent);

			String fileName = JetbrainsPackageDiffHelper.getPachFileName(baseComponent,
					target);
			File patchFile = new File(patchOutputDirectory, fileName);

			// Both URLs end in the server's major.minor; for server 3.2.1 and package id "abc"
			// they end in "intellij/updates/abc/3.2" and "intellij/patches/abc/3.2/".
			// String.valueOf keeps MessageFormat from applying locale number grouping.
			SDCJetBrainsPatchFileCreator.create(target, deliveryPackage,
					operations, packDir, baseSoftwarePack, new File(workingDir,
							MessageFormat.format("patch-working-{0}",
									target.getSuffix())), baseJetbrainsBaseDir,
					DeliveryURLService.getURLTo(WSType.WSEND, MessageFormat
							.format("intellij/updates/{0}/{1}",
									deliveryPackage.getId(), MessageFormat
											.format("{0}.{1}", String
													.valueOf(currentServerVersion
															.getMajor()),
													String.valueOf(currentServerVersion
															.getMinor())))),
					DeliveryURLService.getURLTo(WSType.WSEND, MessageFormat
							.format("intellij/patches/{0}/{1}/",
									deliveryPackage.getId(), MessageFormat
											.format("{0}.{1}", String
													.valueOf(currentServerVersion
															.getMajor()),
													String.valueOf(currentServerVersion
															.getMinor())))),
					tmpfile);

			// The archive starts with every entry of the updater jar, copied as is, followed by
			// the properties and the patch entries.
			FileOutputStream fous = new FileOutputStream(patchFile);
			try {
				ZipOutputWrapper zipOutputWrapper = new ZipOutputWrapper(fous);
				File jar = JetBrainsUpdaterService.getInstance()
						.getLatestUpdaterJar();
				ZipInputStream zipInputStream = new ZipInputStream(
						new FileInputStream(jar));
				try {
					for (ZipEntry zipEntry; null != (zipEntry = zipInputStream
							.getNextEntry());) {
						zipOutputWrapper.zipEntry(zipEntry, zipInputStream);
					}
				} finally {
					zipInputStream.close();
				}

				// Properties are written to memory first so they can be added as one zip entry;
				// closing a ByteArrayOutputStream leaves its bytes readable.
				ByteArrayOutputStream properitesOS = new ByteArrayOutputStream();
				try {
					Properties properties = new Properties();
					properties.setProperty(OLD_BUILD_DESCRIPTION, MessageFormat
							.format("{0}.{1}", String.valueOf(baseBuilVersion
									.getMajor()), String.valueOf(baseBuilVersion
									.getMinor())));
					// The new description bumps only the minor part: a base build version of 2.5
					// gives old "2.5" and new "2.6".
					properties.setProperty(NEW_BUILD_DESCRIPTION, MessageFormat
							.format("{0}.{1}", String.valueOf(baseBuilVersion
									.getMajor()), String
									.valueOf(baseBuilVersion.getMinor() + 1)));
					properties.store(properitesOS, "");
				} finally {
					properitesOS.close();
				}

				zipOutputWrapper.zipBytes(PATCH_PROPERTIES_ENTRY,
						properitesOS);
				// tmpfile must already hold the patch written by
				// SDCJetBrainsPatchFileCreator.create above.
				zipOutputWrapper.zipFile(PATCH_FILE_NAME, tmpfile);
				// The zip is finished before the underlying file stream is closed in the finally
				// block.
				zipOutputWrapper.finish();

			} finally {
				fous.close();
			}
			return patchFile;
		} finally {
			tmpfile.delete();
		}

	}


	/**
	 * Picks the "intellij.<os>.bin" parameter for the target ("win32", "linux" or "macosx") and
	 * resolves it through the base pack's content provider.
	 */
	private File getBaseJetbrainsBaseDir(JetBrainsTarget target, SoftwarePackVersion baseTarget,
			SoftwarePackVersionComponent baseComponent) {
		switch (target) {
		case WIN:
			return baseTarget.getContentProvider().getFileFor(
					baseComponent.getParameter(MessageFormat.format(
							"intellij.{0}.bin", "win32")));
		case UNIX:
			return baseTarget
					.getContentProvider().getFileFor(
							baseComponent.getParameter(MessageFormat.format(
									"intellij.{0}.bin", "linux")));
		case MAC:
			File macBaseDir = baseTarget.getContentProvider().getFileFor(
					baseComponent.getParameter(MessageFormat.format(
							"intellij.{0}.bin", "macosx")));
			return getMacBaseDir(macBaseDir);
		default:
			return null;
		}
	}


	/**
	 * Finds IUs named "jetbrains.thirdparty.plugin." plus the library ID at the given version,
	 * then looks for each one's "<footprint.id>.sdcpluginmeta" unit at the same version. It reads
	 * node.xml from the first such unit's artifact. It returns null when no meta unit or no
	 * node.xml is found, or when any exception occurs, including the not-found
	 * IllegalArgumentException, which is logged.
	 */
	protected PluginNode getPluginNode(Version version,
			ThirdPartyLibraryVersion tVersion, IPath path) {
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager) P2Provider
				.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		try {
			IMetadataRepository metadataRepository = manager.loadRepository(path
					.toFile().toURI(), new NullProgressMonitor());
			org.eclipse.equinox.p2.metadata.VersionRange versionRange = null;
			// An empty version becomes the range "0.0.0", which admits any version; any other
			// version is matched exactly.
			if (Version.emptyVersion.equals(version)) {
				versionRange = new org.eclipse.equinox.p2.metadata.VersionRange(
						version.toString());
			} else {
				versionRange = new org.eclipse.equinox.p2.metadata.VersionRange(
						org.eclipse.equinox.p2.metadata.Version
								.parseVersion(version.toString()), true,
						org.eclipse.equinox.p2.metadata.Version
								.parseVersion(version.toString()), true);
			}
			// No filter, not optional, and multiple matches allowed.
			IRequirement requirement = MetadataFactory
					.createRequirement(
							IInstallableUnit.NAMESPACE_IU_ID,
							"jetbrains.thirdparty.plugin." + tVersion.getId(), //$NON-NLS-1$
							versionRange, null, false, true);

			// The query takes units with no filter or a filter that matches a gtk/linux/x86_64
			// context.
			IInstallableUnit iu = contextIU("gtk", "linux", "x86_64");
			// $0 is the requirement and $1 is the context unit built just above.
			IQueryResult<IInstallableUnit> result = metadataRepository.query(
					QueryUtil.createMatchQuery(
							"(this ~= $0) && (filter == null || $1 ~= filter)",
							new Object[] { requirement, iu }),
					new NullProgressMonitor());
			if (result.isEmpty()) {
				throw new IllegalArgumentException(
						MessageFormat
								.format("Can not find intellij idea plugins on site: {0}",
										path.toString()));
			}

			IInstallableUnit node = null;
			for (Iterator<IInstallableUnit> iterator = result.iterator(); iterator
					.hasNext();) {
				IInstallableUnit iInstallableUnit = iterator.next();
				String footprint = iInstallableUnit
						.getProperty("footprint.id");

				// Reassigning result does not disturb the loop, which keeps the iterator taken
				// from the first query.
				requirement = MetadataFactory.createRequirement(
						IInstallableUnit.NAMESPACE_IU_ID, MessageFormat.format(
								"{0}.sdcpluginmeta", footprint),
						new org.eclipse.equinox.p2.metadata.VersionRange(
								iInstallableUnit.getVersion(), true,
								iInstallableUnit.getVersion(), true), null,
						false, true);

				result = metadataRepository.query(QueryUtil.createMatchQuery(
						"this ~= $0", new Object[] { requirement }),
						new NullProgressMonitor());
				if (result.isEmpty()) {
					DeliveryLog.io().log(Level.WARNING,
							MessageFormat.format("Can not find plugin meta for {0}", footprint));
					continue;
				}
				// The first candidate whose meta unit exists wins; later candidates are not
				// examined.
				node = result.iterator().next();
				break;
			}
			if (null == node) {
				return null;
			}
			File metaFile = getArtifactFileForIU(node, path.toFile());
			ZipInputStream inputStream = new ZipInputStream(new FileInputStream(metaFile));
			try {
				// Once the stream is positioned at the node.xml entry, the marshaller reads that
				// entry's bytes.
				for (ZipEntry entry; null != (entry = inputStream.getNextEntry());) {
					if (entry.getName().equals("node.xml")) {
						return DeliveryMarshaller.getInstance().unmarshalFromInputStream(PluginNode.class, inputStream, false);
					}
				}
			} finally {
				inputStream.close();
			}
			return null;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Failed to get jebrains third party plugin node", e);
		}
		return null;
	}


	/**
	 * Synthetic unit whose osgi.ws/os/arch properties serve as the context that IU filters are
	 * matched against.
	 */
	private static IInstallableUnit contextIU(String ws, String os, String arch) {
		InstallableUnit platformIU = new InstallableUnit();
		platformIU.setId("org.eclipse.equinox.p2.context.iu");
		platformIU.setProperty("osgi.ws", ws);
		platformIU.setProperty("osgi.os", os);
		platformIU.setProperty("osgi.arch", arch);
		return platformIU;
	}


	/**
	 * Only the first artifact key is used, and a unit without artifacts makes next() throw. The
	 * path is "<classifier>/<id>_<version>" under the site, e.g. classifier "binary", id "m",
	 * version 1.0.0 gives siteDir/binary/m_1.0.0.
	 */
	private File getArtifactFileForIU(IInstallableUnit node, File siteDir) {
		IArtifactKey artifactKey = node.getArtifacts().iterator().next();
		return new File(siteDir,
				MessageFormat.format("{0}/{1}_{2}",
						new Object[] {
								artifactKey.getClassifier(),
								artifactKey.getId(),
								artifactKey.getVersion()
										.toString()
					}));

	}

	/**
	 * Converts the build version through its string form, so that string must parse as an OSGi
	 * version.
	 */
	protected Version getCurrentServerVersion() {
		return new Version(PulseBuild.getVersion(new String[] { "com.privavik.pulse.server.delivery.ws",
				"com.privavik.pulse.server.delivery" }).toString());
	}

	/**
	 * Resolves <data directory>/artifacts/promoted-packages/<deliveryKey>; null when there is no
	 * data directory or that path is not an existing directory.
	 */
	protected static File getBasePromotionDir(String deliveryKey) {
		File dataDirectory = ModelTransaction.getDataDirectory();
		if (dataDirectory == null)
			return null;
		File baseDir = new Path(dataDirectory.getAbsolutePath())
				.append("artifacts").append("promoted-packages") //$NON-NLS-1$ //$NON-NLS-2$
				.append(deliveryKey).toFile();
		if (!baseDir.isDirectory())
			return null;
		return baseDir;
	}

	/**
	 * Takes the first directory ending in ".app" in listFiles order, which is not sorted, and
	 * returns its Contents subdirectory.
	 */
	protected File getMacBaseDir(File macos) {
		File[] listFiles = macos.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && pathname.getName().endsWith(".app")) {
					return true;
				}
				return false;
			}
		});
		
		// listFiles returns null when macos is not a readable directory, so that case also yields
		// null.
		if (null != listFiles && listFiles.length > 0) {
			return new File(listFiles[0], "Contents");
		}
		
		return null;

	}
}
