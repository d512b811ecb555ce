/*
 * Builds a software pack and its installers as a background job. doRun creates work directories
 * under packBuildDir and may set up jar signing and signing verification. It imports site
 * contents, optionally as a delta against an earlier Linux installer whose details
 * extractSourcePackDetails reads, then writes pack.xml and copies the rest of the pack source. It
 * zips the assembled tree with compressZip, builds installers through BuildPackTool, stages them
 * under the data directory, queues per-OS signing work and reports download locations.
 * resolveWithin confines relative paths taken from the build definition to a base directory. doRun
 * deletes both packBuildDir and packSourceDir in its finally block, so the job consumes its
 * inputs.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.pack.BuildPackTool;
import com.privavik.pulse.common.delivery.installer.pack.DeltaPackDetails;
import com.privavik.pulse.common.delivery.installer.pack.ImportSiteTool;
import com.privavik.pulse.common.delivery.installer.pack.JarSignerTools;
import com.privavik.pulse.common.delivery.installer.pack.PackBuildDefinition;
import com.privavik.pulse.common.delivery.installer.pack.SigningVerifier;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.TargetedReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.library.XORInputStream;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildInstallers;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;
import com.privavik.pulse.tools.installer.IBuildLog;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Background job that builds a software pack and its installers.
 */
public class APIBuildPackJob extends TargetedReportingJob implements IBuildLog {

	/**
	 * Scratch root holding assemble-work, work, dist and assembled.zip; doRun deletes it in its
	 * finally block.
	 */
	private File packBuildDir;
	/**
	 * Uploaded pack source, read for pieces, contributions and branding images; doRun deletes it
	 * when it ends.
	 */
	private File packSourceDir;
	private PackBuildDefinition buildDef;
	/**
	 * doRun may add a delta pack dependency to this definition's requirements before it is
	 * marshalled to pack.xml.
	 */
	private SoftwarePackVersion packDef;
	/**
	 * Kept so the initial alert's identifier can tie the alert to this request.
	 */
	private String requestID;

	/**
	 * The job name is built from the pack id, and the request ID goes both to the superclass and
	 * to the alert identifier.
	 */
	public APIBuildPackJob(String requestID, File packSourceDir,
			PackBuildDefinition buildDef, SoftwarePackVersion packDef,
			File packBuildDir) {
		super("pack build " + packDef.getId(), requestID);
		this.packSourceDir = packSourceDir;
		this.packBuildDir = packBuildDir;
		this.buildDef = buildDef;
		this.packDef = packDef;
		this.requestID = requestID;
	}

	@Override
	protected void setupInitialAlert(Alert alert) {
		// The "pack-build" kind together with the request ID identifies this task's alert; the
		// status starts as INFO saying the build is in progress.
		alert.setIdentifier(new BackgroundTaskIdentifier("pack-build", requestID));
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
				"Pack " + packDef.getId() + " " + packDef.getVersion()
						+ " building..."));
	}

	/**
	 * Returns null when signing cannot be set up: the server runtime has no signing keystore, the
	 * model lookup throws, or keystore.jks or keystore.hash is missing. Otherwise it loads
	 * properties from keystore.hash through an XORInputStream and initializes JarSignerTools with
	 * the keystore password, key alias, key password, TSA URL and the jarsigner found by
	 * findJarSignPath.
	 */
	public static JarSignerTools intializeJarSigner()
			throws FileNotFoundException, IOException, KeyStoreException {
		// The transaction is used only to check for a configured keystore, and it is unlocked in
		// finally even on the early returns.
		ModelTransaction tx = new ModelTransaction();
		try {
			ServerRuntime runtime = tx.getImmutable(ServerRuntime.class, null);
			if (runtime == null || runtime.getSigningKeystore() == null)
				return null;
		} catch (Exception ex) {
			// Any failure reading the runtime model is treated the same as having no keystore
			// configured.
			return null;
		} finally {
			tx.unlock();
		}

		/*
		 * Get keystore and related info /data/system-config/private/signing
		 * directory
		 */

		File signingDir = new File(ModelTransaction.getDataDirectory(),
				"system-config/private/signing");
		File keystorePath = new File(signingDir, "keystore.jks");
		File keypassPath = new File(signingDir, "keystore.hash");

		if (keystorePath.isFile() && keypassPath.isFile()) {

			SortedProperties signingProps = new SortedProperties();
			String deliverySecret = URIUtil
					.toUnencodedString(DeliveryServerURIsService.getInstance()
							.getControlServerURI());
			// The hash file is read through XORInputStream, keyed with the bytes of the unencoded
			// control server URI string.
			InputStream deriveIn = new XORInputStream(new BufferedInputStream(
					new FileInputStream(keypassPath)), deliverySecret
					.getBytes());
			try {
				signingProps.load(deriveIn);
			} finally {
				deriveIn.close();
			}
			JarSignerTools jarSignerTools = new JarSignerTools();
			// Properties missing from the file are passed as null, since getProperty returns null
			// for absent keys.
			jarSignerTools.initialize(keystorePath,
					signingProps.getProperty("keystorepass"),
					signingProps.getProperty("keyalias"),
					signingProps.getProperty("keypass"),
					signingProps.getProperty("tsaurl"), findJarSignPath());
			return jarSignerTools;
		} else {
			return null;
		}
	}

	/**
	 * Search order: /usr/bin/jarsigner on macosx, then java.home/bin, then the parent's bin when
	 * java.home is a jre directory, then the jarsigner.path system property; returns null if none
	 * exists. Example: java.home=/opt/jdk/jre tries /opt/jdk/jre/bin/jarsigner, then
	 * /opt/jdk/bin/jarsigner.
	 */
	private static File findJarSignPath() {
		if ("macosx".equals(Platform.getOS())) {
			File path = new File("/usr/bin/jarsigner");
			if (path.isFile())
				return path;
		}

		/*
		 * find jarsigner from Java home
		 */

		String exec = "jarsigner";
		// On Windows the executable file carries the .exe suffix.
		if ("win32".equals(Platform.getOS()))
			exec += ".exe";

		File jrebin = new File(System.getProperty("java.home"));
		File jarsigner = new File(jrebin, "bin/" + exec);

		if (jarsigner.exists())
			return jarsigner;

		/*
		 * if java home is .../jre, then check ../bin
		 */
		if (jrebin.getName().equals("jre")) {
			File candJarsigner = new File(jrebin.getParentFile(), "bin/" + exec);
			if (candJarsigner.exists())
				return candJarsigner;
		}

		/*
		 * Determine from "jarsigner.path" system property
		 */
		if (System.getProperty("jarsigner.path") != null) {
			File candJarsigner = new File(System.getProperty("jarsigner.path"));
			// A jarsigner.path that does not exist is logged as SEVERE, and the method falls
			// through to return null.
			if (candJarsigner.exists())
				return candJarsigner;
			else
				DeliveryLog.io().log(
						Level.SEVERE,
						"jarsigner.path specified for server is not configured "
								+ "correctly; " + candJarsigner
								+ " does not exist");
		}

		return null;
	}

	/**
	 * Progress units used: 5 for setup, 40 for import, 5 for copying, 10 for compression and 30
	 * for installers. A CoreException returns its own status; any other Throwable is logged and
	 * wrapped into an ERROR status.
	 */
	@Override
	protected IStatus doRun(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Building pack "
				+ packDef.getId(), 100);
		try {

			message("Started build of {0} version {1}", packDef.getId(),
					packDef.getVersion());

			// build work directory
			File assembleWorkDir = new File(packBuildDir, "assemble-work");
			assembleWorkDir.mkdirs();
			File assembledPack = new File(packBuildDir, "assembled.zip");

			File signWorkDir = new File(packBuildDir, "work");
			signWorkDir.mkdirs();

			File distDir = new File(packBuildDir, "dist");
			distDir.mkdirs();

			progress.worked(5);

			SigningVerifier verifier = null;
			JarSignerTools signer = intializeJarSigner();

			// Verification runs only when verifySigning is "true" and a signer exists; without a
			// keystore it is skipped with a message.
			if ("true".equals(buildDef.getVerifySigning())) {
				if (signer == null)
					message("Signing verification of pack will be skipped; no keystore configured in server");
				else {
					verifier = new SigningVerifier();
					verifier.setSignBinaries("true".equals(buildDef
							.getSignBinaries()));
				}
			}

			message("Importing applicable site contents...");
			DeltaPackDetails deltaDetails = null;
			// Delta mode is on only when the build definition names a Linux installer; its pack
			// and artifact keys are passed to importSite.
			if (buildDef.getBuildDeltaAgainstPackUsingLinuxInstaller() != null) {
				message("Performing pack delta optimizations...");
				String deltaInstaller = buildDef
						.getBuildDeltaAgainstPackUsingLinuxInstaller();

				deltaDetails = extractSourcePackDetails(new File(
						deltaInstaller));				
			}
			ImportSiteTool.importSite(this.packDef, buildDef, signer,
					this.packSourceDir, assembleWorkDir, verifier,
					deltaDetails, signWorkDir, this,
					progress.newChild(40));

			// Makes the new pack depend on exactly the delta source version: the range [v, v] is
			// inclusive at both ends, and the dependency is marked artifacts-only. The
			// requirements object and its packs set are created first if absent.
			if (deltaDetails != null) {
				message("Adding pack delta requirements...");

				if (this.packDef.getRequirements() == null) {
					this.packDef
							.setRequirements(new SoftwarePackVersionRequirements());
				}

				if (this.packDef.getRequirements().getPacks() == null) {
					this.packDef.getRequirements().setPacks(
							new TreeSet<SoftwarePackDependency>());
				}

				SoftwarePackDependency packDelta = new SoftwarePackDependency();
				packDelta.setId(deltaDetails.getPack().getId());
				packDelta.setRange(new VersionRange(deltaDetails.getPack()
						.getVersion(), true, deltaDetails.getPack()
						.getVersion(), true));
				packDelta.setTitle(deltaDetails.getPack().getBranding()
						.getTitle());
				packDelta.setArtifactsOnly(new FlagValue());
				
				this.packDef.getRequirements().getPacks().add(packDelta);
			}

			/* write out the pack definition */
			DeliveryMarshaller.getInstance().marshalToFile(packDef,
					new File(assembleWorkDir, "pack.xml"));

			message("Assembling prepared pack contents...");

			/*
			 * Copy in the remaining pieces of the pack source, skipping those
			 * marked with .skippack
			 */
			for (File piece : packSourceDir.listFiles()) {
				String name = piece.getName();
				// pack.xml was just written from packDef, and pack.build.xml holds the build
				// definition, so the source copies of both are left out.
				if (name.equals("pack.xml") || name.equals("pack.build.xml"))
					continue;

				// Any piece directory that contains a .skippack marker file is left out of the
				// assembled pack.
				if (new File(piece, ".skippack").exists())
					continue;

				PlatformServices.getInstance().copyAll(piece,
						new File(assembleWorkDir, name), null,
						new NullProgressMonitor());
			}

			progress.worked(5);

			message("Compressing artifacts for pack installers...");

			// The assembled tree is zipped into assembled.zip, which BuildPackTool receives as the
			// pack payload.
			compressZip(assembledPack, assembleWorkDir,
					SubMonitor.convert(progress.newChild(10)));
			

			message("Building pack installers for {0}...", packDef.getId());

			// Contributions are required; the thrown exception reaches the Throwable handler and
			// becomes an ERROR status.
			if (buildDef.getContributions() == null)
				throw new FileNotFoundException(
						"Build contributions must be specified in the pack.build.xml");

			// These are JVM-wide system properties naming the pack-build and installer sites under
			// the data directory, so they affect the whole process, not just this job.
			System.setProperty("packsite", new File(
					ModelTransaction.getDataDirectory(),
					"core/sites/pack-build").getAbsolutePath());
			System.setProperty("local.installers.site", new File(
					ModelTransaction.getDataDirectory(),
					"core/sites/installer").getAbsolutePath());

			// The contributions path must resolve inside packSourceDir, otherwise resolveWithin
			// throws IOException.
			File projectPath = resolveWithin(packSourceDir,
					buildDef.getContributions());

			BuildPackTool delegate = new BuildPackTool();
			String siteURL = DeliveryURLService.getURLTo(WSType.DLADMIN,
					"site/installer");
			Set<BuildPackTool.PackFile> packFiles = delegate.build(projectPath, packDef,
					assembledPack, distDir.getAbsoluteFile(), buildDef, this,
					siteURL, progress.newChild(30));

			message("Staging pack installers for administrator download...");

			// Staging directory is artifacts/packs/<id>_<version>, for example
			// artifacts/packs/com.acme_1.0. Any earlier build there is deleted first, so a rebuild
			// replaces it.
			File finalDir = new File(ModelTransaction.getDataDirectory(),
					"artifacts/packs/" + packDef.getId() + "_"
							+ packDef.getVersion());
			if (finalDir.exists()) {
				PlatformServices.getInstance().deleteAll(finalDir,
						new NullProgressMonitor());
			}
			PlatformServices.getInstance().makeDirectory(finalDir);
			for (BuildPackTool.PackFile pack : packFiles) {
				File stagedFile = new File(finalDir, pack.getFile().getName());
				moveOrCopy(pack.getFile(), stagedFile);
				// Size is reported in whole megabytes by integer division; for example, 5,500,000
				// bytes shows as 5.
				message("Staged {0} ({1}mb)", pack.getFile().getName(),
						stagedFile.length() / 1024 / 1024);
			}

			PackBuildResult result = new PackBuildResult(packDef, packFiles);

			// Each branding image is copied from the source to the same relative path under
			// finalDir, with both ends confined by resolveWithin.
			for (SizedImage image : (SortedSet<SizedImage>) (SortedSet) result.getBranding().getImages()) {
				File src = resolveWithin(packSourceDir, image.getPath());
				File dstFile = resolveWithin(finalDir, image.getPath());				
				moveOrCopy(src, dstFile);
			}

			DeliveryMarshaller.getInstance().marshalToFile(result,
					new File(finalDir, "build-result.xml"));

			message("Scheduling pack installers for signing, if configured...");

			// One signing work item is queued per configured mac or windows target; the actual
			// signing happens later, through SigningQueueService, outside this job.
			Set signWork = new HashSet();
			if (buildDef.hasTarget("mac"))
				signWork.add(new PackSignWorkOSX(result, finalDir));
			if (buildDef.hasTarget("windows"))
				signWork.add(new PackSignWorkWindows(result, finalDir));
			if (!signWork.isEmpty()) {
				SigningQueueService.getInstance().addWork(signWork);
				message("Signing work is added to the queue...");
			} else
				message("Signing is not configured for this pack definition...");

			writePackAvailability(finalDir, result);

			return new Status(IStatus.INFO, Activator.PLUGIN_ID, "Pack "
					+ packDef.getId() + " " + packDef.getVersion()
					+ " built successfully");

		} catch (CoreException ex) {
			DeliveryLog.io().log(Level.SEVERE, ex.getStatus().getMessage(),
					ex.getStatus().getException());
			return ex.getStatus();
		} catch (Throwable ex) {
			DeliveryLog.io().log(
					Level.SEVERE,
					"Unexpected low-level failure building pack "
							+ packDef.getId(), ex);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Unexpected low-level failure building pack "
							+ packDef.getId(), ex);
		} finally {
			// Cleanup runs on success and on failure alike; only finalDir under the data directory
			// keeps the results.
			PlatformServices.getInstance().deleteAll(packBuildDir,
					new NullProgressMonitor());
			PlatformServices.getInstance().deleteAll(packSourceDir,
					new NullProgressMonitor());
		}
	}

	/**
	 * Reads a Linux .run installer. A "propspad=N" text line gives the byte offset of a properties
	 * block. That block gives pulse.artifact.bin.offset, where an embedded zip starts. From the
	 * zip it takes pack.xml and the artifact keys of updatesite/artifacts.jar or artifacts.xml.
	 * Throws IOException if any step finds nothing.
	 */
	private DeltaPackDetails extractSourcePackDetails(File deltaInstaller) throws IOException {
		/*
		 * Get property pad length
		 */
		BufferedReader reader = new BufferedReader(
				new FileReader(deltaInstaller));
		String propsLen = null;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The first propspad line wins, and its value is trimmed before use.
				if (line.startsWith("propspad=")) {
					propsLen = line.substring("propspad=".length()).trim();
					break;
				}
			}
		} finally {
			reader.close();
		}

		if (propsLen == null)
			throw new IOException(
					"Could not find propspad in the source installer .run file");

		/*
		 * Get bin length and offset from property pad
		 */
		InputStream inputStream = new FileInputStream(deltaInstaller);
		long binLength = -1;
		long binOffset = -1;
		try {
			// A propspad value that is not a valid int throws NumberFormatException.
			inputStream.skip(Integer.parseInt(propsLen));
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("pulse.artifact.bin.length="))
					binLength = Long
							.parseLong(line.substring("pulse.artifact.bin.length="
									.length()));

				if (line.startsWith("pulse.artifact.bin.offset="))
					binOffset = Long
							.parseLong(line.substring("pulse.artifact.bin.offset="
									.length()));

				// Scanning stops as soon as both values have been seen; a missing one is left at
				// -1 and rejected below.
				if (binLength >= 0 && binOffset >= 0)
					break;
			}
		} finally {
			inputStream.close();
		}

		if (binLength == -1 || binOffset == -1)
			throw new IOException(
					"Could not find artifact.bin's length or offset in the source installer .run file");

		/*
		 * Inspect contents of source installer to get source installer's
		 * details
		 */
		InputStream bin = new FileInputStream(deltaInstaller);
		try {
			bin.skip(binOffset);
			// The stream is positioned at the embedded zip and read through a 1 MB buffer.
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
					bin, 1024 * 1024));
			ZipEntry ze;
			DeltaPackDetails details = new DeltaPackDetails();
			while ((ze = zip.getNextEntry()) != null) {
				if (ze.getName().equals("pack.xml")) {
					try {
						details.setPack(DeliveryMarshaller.getInstance()
								.unmarshalFromInputStream(
										SoftwarePackVersion.class,
										new NoCloseInputStream(zip), false));
					} catch (DeliverySerializationException e) {
						throw new IOException(
								"Could not deserialize pack.xml from the delta source",
								e);
					}
				}
				InputStream artifactsStream = null;
				// The jar is read as a nested zip, and only its first entry is parsed.
				if (ze.getName().equals("updatesite/artifacts.jar")) {
					// first entry in the zip should be "artifacts.xml"
					ZipInputStream zis = new ZipInputStream(
							new NoCloseInputStream(zip));
					zis.getNextEntry();
					artifactsStream = zis;
				}
				if (ze.getName().equals("updatesite/artifacts.xml"))
					artifactsStream = new NoCloseInputStream(zip);
				if (artifactsStream != null) {
					try {
						// The repository is parsed with the installer file's URI as its location,
						// then relocated to a relative artifacts.xml; a failed relocation is only
						// logged and reported.
						SimpleArtifactRepository repo = (SimpleArtifactRepository) new SimpleArtifactRepositoryIO(
								P2Provider.getAgent()).read(
								deltaInstaller.toURI(), artifactsStream,
								new NullProgressMonitor(), false);
						try {
							P2Accessor.AbstractRepository_setLocation(
									repo, new URI(
											null, null, "artifacts.xml", null));
						} catch (Exception e) {
							Logger.getLogger(getClass().getName()).log(
									Level.SEVERE,
									"Can not set location for pack build reporsitory",
									e);
							message("Can not set location for pack build reporsitory");
						}
						// Only the artifact keys are kept; a later artifacts entry in the zip
						// replaces any earlier set.
						Set<IArtifactKey> artifacts = new HashSet<IArtifactKey>();
						for (IArtifactDescriptor desc : repo.getDescriptors()) {
							artifacts.add(desc.getArtifactKey());
						}
						details.setArtifacts(artifacts);
					} catch (ProvisionException e) {
						throw new IOException(
								"Could not deserialize artifacts from the delta source",
								e);
					}
				}
			}

			if (details.getPack() == null)
				throw new IOException(
						"Could not find pack.xml in the delta source");
			if (details.getArtifacts() == null)
				throw new IOException(
						"Could not extract artfact keys from the delta source");

			return details;
		} finally {
			bin.close();
		}
	}

	private static File resolveWithin(File base, String relativePath)
			throws IOException {
		// Both paths are made canonical, so ".." segments and symlinks that lead outside base are
		// caught. For example, with base /data/src, "img/a.png" resolves to /data/src/img/a.png,
		// while "../etc" resolves to /data/etc and is rejected. The base itself is also rejected,
		// because the check requires a separator after it.
		File baseDir = base.getCanonicalFile();
		File file = new File(baseDir, relativePath).getCanonicalFile();
		if (!file.getPath().startsWith(baseDir.getPath() + File.separator))
			throw new IOException("Path " + relativePath
					+ " is outside of " + base);
		return file;
	}

	/**
	 * Leaves an existing target untouched. It tries a rename first and falls back to a copy when
	 * renameTo fails, for example across file systems; after a copy the source stays in place.
	 */
	private void moveOrCopy(File from, File to) throws Exception {
		if (to.exists())
			return;
		File parent = to.getParentFile();
		if (!parent.isDirectory())
			parent.mkdirs();
		if (from.renameTo(to))
			return;

		PlatformServices.getInstance().copyFile(from, to,
				new NullProgressMonitor());
	}

	/**
	 * Writes every file and directory under dir into target with relative, slash-separated names.
	 * Directory entries end in "/", and CVS directories and their contents are excluded. If dir is
	 * not a directory, nothing is written and no target is created.
	 */
	public static void compressZip(File target, File dir,
			final SubMonitor progress) throws Exception {
		dir = dir.getCanonicalFile();
		if (!dir.isDirectory())
			return;

		// build a depth-first ordered list of all files in the directory
		final List<File> list = new ArrayList<File>();
		PlatformServices.getInstance().depthFirstVisit(dir,
				new IPlatformServices.FileVisitor() {
					@Override
					public void handle(File source, IProgressMonitor monitor)
							throws InterruptedException {
						String path = source.getPath().replace('\\', '/');
						// Backslashes are normalized first, so the CVS test works on Windows paths
						// as well.
						if (!path.endsWith("/CVS") && !path.contains("/CVS/")) {
							list.add(source);
						}
					}
				}, new NullProgressMonitor());

		// sort the list by path
		Collections.sort(list, new Comparator<File>() {
			public int compare(File o1, File o2) {
				// Sorting by path string puts each directory before its children, because a prefix
				// compares as smaller.
				return o1.getPath().compareTo(o2.getPath());
			}
		});

		// the root directory itself gets no entry
		list.remove(dir);

		// create the output stream
		progress.beginTask("compressing", list.size());
		target.getParentFile().mkdirs();
		// The +1 drops the separator after the root; for example, with dir /w/a, the file
		// /w/a/x/y.txt becomes the entry x/y.txt.
		int dirLen = dir.getPath().length() + 1;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(target)));
		try {
			byte[] buf = new byte[16384];
			// loop for each file
			for (File file : list) {
				String zipName = file.getPath().substring(dirLen)
						.replace('\\', '/');

				// directories need to end in "/"
				if (file.isDirectory()) {
					ZipEntry entry = new ZipEntry(zipName + "/");
					entry.setTime(file.lastModified());
					out.putNextEntry(entry);
					out.closeEntry();
				} else {
					ZipEntry entry = new ZipEntry(zipName);
					entry.setTime(file.lastModified());
					entry.setSize(file.length());
					out.putNextEntry(entry);
					InputStream in = new BufferedInputStream(
							new FileInputStream(file));
					try {
						int len;
						while ((len = in.read(buf)) >= 0) {
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			}
		} finally {
			// The monitor is marked done and the zip stream is closed even when an entry fails.
			progress.done();
			out.close();
		}
	}

	private void writePackAvailability(File packDir, PackBuildResult result) {
		PackBuildInstallers installers = result.getInstallers();
		if (installers == null)
			return;
		IPath path = new Path(packDir.getPath());
		message("Available on the server at:");
		message(path.toOSString());
		message("");
		message("Available on the portal at:");
		message(DeliveryURLService.getURLTo(WSType.PORTALFULL, "admin/packs"));
		message("");

		message("Direct downloads for packs at:");
		if (installers.getWindowsFile() != null)
			message(DeliveryURLService.getURLTo(WSType.DLADMIN,
					"packbuild/" + result.getId() + "/" + result.getVersion()
							+ "/" + installers.getWindowsFile()));
		if (installers.getLinuxFile() != null)
			message(DeliveryURLService.getURLTo(WSType.DLADMIN,
					"packbuild/" + result.getId() + "/" + result.getVersion()
							+ "/" + installers.getLinuxFile()));
		if (installers.getMacFile() != null)
			message(DeliveryURLService.getURLTo(WSType.DLADMIN,
					"packbuild/" + result.getId() + "/" + result.getVersion()
							+ "/" + installers.getMacFile()));
	}
}
