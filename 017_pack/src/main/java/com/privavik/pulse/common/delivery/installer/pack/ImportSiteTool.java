package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.common.delivery.installer.pack.jre.JavaPackager;
import com.privavik.pulse.common.delivery.installer.pack.jre.PackageJRE;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.tools.installer.IBuildLog;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Imports the p2 sites a pack build names, and the site of its Java runtimes when it packages
 * some, into the pack's own update site ("updatesite" in the assembled pack: one simple,
 * compressed metadata and artifact repository). Every IU of the sites
 * is taken; an artifact that the delta pack already holds is left out, and the others are copied
 * in their canonical form, through the signing verifier when there is one.
 */
public class ImportSiteTool {

	public static final String UPDATE_SITE = "updatesite";

	public static void importSite(SoftwarePackVersion packDef, PackBuildDefinition buildDef,
			JarSignerTools signer, File packSourceDir, File assembleWorkDir, SigningVerifier verifier,
			DeltaPackDetails deltaDetails, File signWorkDir, IBuildLog log, IProgressMonitor monitor)
			throws Exception {
		List<URI> locations = new ArrayList<URI>();
		if (buildDef.getSites() != null) {
			for (String site : buildDef.getSites()) {
				File siteFile = new File(packSourceDir, site);
				locations.add(siteFile.exists() ? siteFile.toURI() : new URI(site));
			}
		}
		SubMonitor progress = SubMonitor.convert(monitor, "Importing sites", locations.size() + 2);
		IMetadataRepositoryManager metadataManager = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactManager = P2Provider.service(IArtifactRepositoryManager.class);

		File siteDir = new File(assembleWorkDir, UPDATE_SITE);
		siteDir.mkdirs();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(IRepository.PROP_COMPRESSED, "true");
		IMetadataRepository metadata = metadataManager.createRepository(siteDir.toURI(), packDef.getId(),
				IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties);
		IArtifactRepository artifacts = artifactManager.createRepository(siteDir.toURI(), packDef.getId(),
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties);

		// A JRE pack's archives become a site of their own, at the pack's version, imported with
		// the others. The platforms' base directory is a folder of the pack contents.
		PackageJRE jre = buildDef.getJre();
		if (jre != null) {
			log.message("Packaging the Java runtimes of {0}...", packDef.getId());
			if (jre.getPlatforms() != null) {
				String base = jre.getPlatforms().getBaseDirectory();
				jre.getPlatforms().setBaseDirectory((base == null ? packSourceDir : new File(packSourceDir, base)).getPath());
			}
			File jreSite = new File(signWorkDir, "jre-site");
			new JavaPackager().generateUpdateSite(jreSite, signWorkDir, jre, Version.create(packDef.getVersion().toString()));
			locations.add(jreSite.toURI());
		}
		progress.worked(1);

		for (URI location : locations) {
			log.message("Importing {0}...", location);
			SubMonitor siteProgress = progress.newChild(1);
			siteProgress.setWorkRemaining(100);
			IMetadataRepository sourceMetadata = metadataManager.loadRepository(location, siteProgress.newChild(10));
			IArtifactRepository sourceArtifacts = artifactManager.loadRepository(location, siteProgress.newChild(10));
			try {
				Set<IInstallableUnit> ius = sourceMetadata.query(QueryUtil.createIUAnyQuery(), siteProgress.newChild(10)).toUnmodifiableSet();
				metadata.addInstallableUnits(ius);
				SubMonitor artifactProgress = siteProgress.newChild(70).setWorkRemaining(ius.size());
				for (IInstallableUnit iu : ius) {
					for (IArtifactKey key : iu.getArtifacts()) {
						if (deltaDetails != null && deltaDetails.getArtifacts().contains(key))
							continue;
						if (artifacts.contains(key))
							continue;
						importArtifact(key, sourceArtifacts, artifacts, signer, verifier, signWorkDir, artifactProgress.newChild(0));
					}
					artifactProgress.worked(1);
				}
			} finally {
				metadataManager.removeRepository(location);
				artifactManager.removeRepository(location);
			}
		}

		if (verifier != null && !verifier.getStatus().isOK())
			throw new CoreException(verifier.getStatus());
		log.message("Imported {0} artifacts into the pack site", artifacts.query(ArtifactKeyQuery.ALL_KEYS, null).toUnmodifiableSet().size());
	}

	/**
	 * Copies the canonical form of the artifact (the descriptor without a format); packed forms
	 * are not carried over. Sizes are those of the file written, checksums are dropped, as a signed
	 * file differs from its source.
	 */
	private static void importArtifact(IArtifactKey key, IArtifactRepository source, IArtifactRepository target,
			JarSignerTools signer, SigningVerifier verifier, File workDir, IProgressMonitor monitor) throws Exception {
		for (IArtifactDescriptor descriptor : source.getArtifactDescriptors(key)) {
			if (descriptor.getProperty(IArtifactDescriptor.FORMAT) != null)
				continue;
			File file = new File(workDir, key.getClassifier() + "_" + key.getId() + "_" + key.getVersion() + ".download");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			IStatus status;
			try {
				status = source.getRawArtifact(descriptor, out, monitor);
			} finally {
				out.close();
			}
			if (status.matches(IStatus.ERROR | IStatus.CANCEL))
				throw new CoreException(status);

			File published = verifier != null ? verifier.verify(key, file, signer, workDir) : file;
			ArtifactDescriptor newDescriptor = new ArtifactDescriptor(key);
			newDescriptor.setProperty(IArtifactDescriptor.ARTIFACT_SIZE, Long.toString(published.length()));
			newDescriptor.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, Long.toString(published.length()));
			OutputStream targetOut = target.getOutputStream(newDescriptor);
			InputStream in = new BufferedInputStream(new FileInputStream(published));
			try {
				StreamServices.copy(in, targetOut);
			} finally {
				in.close();
				targetOut.close();
			}
			if (published != file)
				published.delete();
			file.delete();
			return;
		}
		throw new CoreException(new Status(IStatus.ERROR, SigningVerifier.PLUGIN_ID, "No canonical artifact for " + key + " in " + source.getLocation()));
	}
}
