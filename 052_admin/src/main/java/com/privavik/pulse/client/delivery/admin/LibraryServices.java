/*
 * mirrorLibraryVersion loads each import site as a metadata and an artifact repository and picks
 * the units to take. It starts from all units or from the exposed ones, and follows requirement
 * matches across every site. It then creates a compressed simple repository in target/site holding
 * those units, and copies each artifact it lacks through copyArtifact. Finally it writes the unit
 * list with writeImportedIUs. The singleton has no fields, so all state of a mirror lives in the
 * locals of one call. The finally block removes both the loaded sites and the created site from
 * the managers.
 */
package com.privavik.pulse.client.delivery.admin;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitSoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.MissingArtifactDescriptor;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

/**
 * Mirrors third-party library versions: the p2 sites a version is imported from become the
 * library's own site (target/site, one compressed simple repository), and the units taken are
 * listed in target/imported-ius.xml.gz, which the server reads to find the versions a package
 * includes.
 */
public class LibraryServices {

	public static final String PLUGIN_ID = "com.privavik.pulse.client.delivery.admin";

	private static final LibraryServices INSTANCE = new LibraryServices();

	public static LibraryServices getInstance() {
		return INSTANCE;
	}

	/**
	 * Mirrors the version's sites into target. With importAll every unit of the sites is taken;
	 * otherwise the exposed units and, transitively, the units of the sites that their
	 * requirements match. Units named in pluginsToExclude are left out; units named in
	 * pluginsToLoosen are taken without following their requirements (both comma-separated ids).
	 * The canonical form of each artifact is copied. An artifact that no site holds is added to
	 * missingArtifacts, or fails the mirror when that list is null. A null agent means the
	 * program's own.
	 */
	public void mirrorLibraryVersion(ThirdPartyLibraryVersion version, IProvisioningAgent agent, File target,
			List<MissingArtifactDescriptor> missingArtifacts, String pluginsToExclude, String pluginsToLoosen,
			IProgressMonitor monitor) throws Exception {
		if (agent == null)
			agent = P2Provider.getAgent();
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		Set<String> excluded = ids(pluginsToExclude);
		Set<String> loosened = ids(pluginsToLoosen);

		List<URI> locations = new ArrayList<URI>();
		if (version.getImportedFrom() != null)
			for (URIValue from : version.getImportedFrom())
				locations.add(URIUtil.fromString(from.getURI()));
		// Work units are one per site for loading its metadata, one for the artifact copy and one
		// for writing the list; two sites give four.
		SubMonitor progress = SubMonitor.convert(monitor, "Mirroring " + version, locations.size() + 2);

		File siteDir = new File(target, "site");
		siteDir.mkdirs();
		List<IMetadataRepository> sources = new ArrayList<IMetadataRepository>();
		List<IArtifactRepository> artifactSources = new ArrayList<IArtifactRepository>();
		try {
			for (URI location : locations) {
				sources.add(metadataManager.loadRepository(location, progress.newChild(1)));
				// Artifact repositories load without a monitor, so only metadata loading reports
				// progress. sources and artifactSources keep the order of importedFrom, and
				// copyArtifact tries the sites in that order.
				artifactSources.add(artifactManager.loadRepository(location, null));
			}
			// Queries run over all sites together, so a requirement of a unit from one site can be
			// met by a unit from another.
			IQueryable<IInstallableUnit> all = QueryUtil.compoundQueryable(sources);

			// The LinkedHashSet keeps the order in which units were taken, which is the order
			// their artifacts are copied; its add also reports whether a unit was already taken.
			Set<IInstallableUnit> taken = new LinkedHashSet<IInstallableUnit>();
			List<IInstallableUnit> toFollow = new ArrayList<IInstallableUnit>();
			if (version.isImportAll()) {
				toFollow.addAll(all.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet());
			} else {
				for (ExposedIU exposed : version.getExposed())
					toFollow.addAll(all.query(QueryUtil.createIUQuery(exposed.getInstallableUnitId()), null)
							.toUnmodifiableSet());
			}
			// Units are popped from the end of the list. An excluded unit never enters taken.
			// taken.add runs before the loosened check, so a loosened unit is taken but its
			// requirements are not followed. A unit already taken is skipped, which ends cycles:
			// if A requires B and B requires A, then A is taken, B is taken, and A is rejected by
			// add.
			while (!toFollow.isEmpty()) {
				IInstallableUnit iu = toFollow.remove(toFollow.size() - 1);
				if (excluded.contains(iu.getId()) || !taken.add(iu) || loosened.contains(iu.getId()))
					continue;
				// Every unit matching a requirement is followed, so all versions the sites offer
				// for it are taken, not only one.
				for (IRequirement requirement : iu.getRequirements())
					toFollow.addAll(all.query(QueryUtil.createMatchQuery(requirement.getMatches()), null)
							.toUnmodifiableSet());
			}

			Map<String, String> properties = new HashMap<String, String>();
			// The same properties go to both repositories, so the metadata and the artifact index
			// are both created compressed.
			properties.put(IRepository.PROP_COMPRESSED, "true");
			IMetadataRepository metadata = metadataManager.createRepository(siteDir.toURI(), version.getId(),
					IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties);
			IArtifactRepository artifacts = artifactManager.createRepository(siteDir.toURI(), version.getId(),
					IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties);
			// Units are added before any artifact is copied, so the metadata holds every taken
			// unit even when some of their artifacts end up in missingArtifacts.
			metadata.addInstallableUnits(taken);
			SubMonitor artifactProgress = progress.newChild(1).setWorkRemaining(taken.size());
			for (IInstallableUnit iu : taken) {
				for (IArtifactKey key : iu.getArtifacts()) {
					// The contains check skips a key already copied for an earlier unit that
					// shares the artifact; a false result from copyArtifact means no site has a
					// canonical descriptor for the key.
					if (!artifacts.contains(key) && !copyArtifact(key, artifactSources, artifacts, target)) {
						if (missingArtifacts == null)
							throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No site of " + version
									+ " holds the artifact " + key));
						// The key's classifier, id and version are recorded, and the mirror goes
						// on with the next artifact.
						MissingArtifactDescriptor missing = new MissingArtifactDescriptor();
						missing.setClassifier(key.getClassifier());
						missing.setId(key.getId());
						missing.setVersion(key.getVersion().toString());
						missingArtifacts.add(missing);
					}
				}
				artifactProgress.worked(1);
			}
			// The list is written only after all artifacts are handled, so a mirror stopped by a
			// missing artifact writes no list.
			writeImportedIUs(version, taken, new File(target, "imported-ius.xml.gz"));
			progress.worked(1);
		} finally {
			// This runs on success and on failure alike, so neither the import sites nor the new
			// site stay in the managers' lists of known repositories after the mirror.
			for (URI location : locations) {
				metadataManager.removeRepository(location);
				artifactManager.removeRepository(location);
			}
			metadataManager.removeRepository(siteDir.toURI());
			artifactManager.removeRepository(siteDir.toURI());
		}
	}

	/**
	 * Splits on runs of commas and whitespace and drops empty pieces: " a, b c" gives {a, b, c},
	 * and null gives an empty set.
	 */
	private static Set<String> ids(String list) {
		Set<String> ids = new HashSet<String>();
		if (list != null)
			for (String id : list.split("[,\\s]+"))
				if (id.length() > 0)
					ids.add(id);
		return ids;
	}

	/**
	 * Copies the canonical form (a descriptor without a format) of the first source that has one.
	 * False when none has.
	 */
	private static boolean copyArtifact(IArtifactKey key, List<IArtifactRepository> sources, IArtifactRepository target,
			File workDir) throws Exception {
		for (IArtifactRepository source : sources) {
			for (IArtifactDescriptor descriptor : source.getArtifactDescriptors(key)) {
				// A descriptor with a FORMAT property holds the artifact in a processed form; only
				// the one without, which holds the plain bytes, is copied.
				if (descriptor.getProperty(IArtifactDescriptor.FORMAT) != null)
					continue;
				// The bytes go to a temp file in workDir first so their length is known before the
				// target descriptor is made; the finally deletes the file whether the copy
				// succeeds or fails.
				File file = File.createTempFile("mirror", ".download", workDir);
				try {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					IStatus status;
					try {
						status = source.getRawArtifact(descriptor, out, null);
					} finally {
						out.close();
					}
					// With both flags, matches is true for an error or a cancel status; either one
					// aborts the whole mirror instead of trying the next source.
					if (status.matches(IStatus.ERROR | IStatus.CANCEL))
						throw new CoreException(status);
					// The new descriptor carries only the key and two sizes, both set to the temp
					// file's length, since the plain form downloads as stored.
					ArtifactDescriptor copy = new ArtifactDescriptor(key);
					copy.setProperty(IArtifactDescriptor.ARTIFACT_SIZE, Long.toString(file.length()));
					copy.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, Long.toString(file.length()));
					OutputStream targetOut = target.getOutputStream(copy);
					InputStream in = new BufferedInputStream(new FileInputStream(file));
					try {
						StreamServices.copy(in, targetOut);
					} finally {
						in.close();
						targetOut.close();
					}
					// The method returns after the first canonical copy, so later descriptors and
					// later sites are not tried.
					return true;
				} finally {
					file.delete();
				}
			}
		}
		return false;
	}

	/**
	 * Each taken unit becomes an InstallableUnitID, flagged as exposed when its id is one of the
	 * version's exposed units. Exposed units are also grouped by id under an
	 * InstallableUnitSoftware. The TreeSets keep both lists in the sort order of those classes.
	 */
	private static void writeImportedIUs(ThirdPartyLibraryVersion version, Set<IInstallableUnit> taken, File file)
			throws Exception {
		Set<String> exposedIds = new HashSet<String>();
		for (ExposedIU exposed : version.getExposed())
			exposedIds.add(exposed.getInstallableUnitId());
		InstallableUnitIDs ids = new InstallableUnitIDs();
		ids.setIUs(new TreeSet<InstallableUnitID>());
		ids.setAllSoftware(new TreeSet<InstallableUnitSoftware>());
		// software maps an id to its entry, so every version of one exposed id joins the same
		// entry: two versions of x give one software x holding two ids.
		Map<String, InstallableUnitSoftware> software = new HashMap<String, InstallableUnitSoftware>();
		for (IInstallableUnit iu : taken) {
			InstallableUnitID id = new InstallableUnitID();
			id.setId(iu.getId());
			id.setLabel(iu.getProperty(IInstallableUnit.PROP_NAME, null));
			// The p2 version is turned into an OSGi Version through its string form.
			id.setVersion(Version.parseVersion(iu.getVersion().toString()));
			id.setGroup(QueryUtil.isGroup(iu));
			id.setExposed(exposedIds.contains(iu.getId()));
			ids.getIUs().add(id);
			if (id.isExposed()) {
				InstallableUnitSoftware exposed = software.get(iu.getId());
				if (exposed == null) {
					exposed = new InstallableUnitSoftware();
					exposed.setId(iu.getId());
					exposed.setIUs(new TreeSet<InstallableUnitID>());
					software.put(iu.getId(), exposed);
					ids.getAllSoftware().add(exposed);
				}
				exposed.getIUs().add(id);
			}
		}
		// The GZIP stream writes its trailer only when it is finished, which happens when the
		// writer is closed in the finally; without the close the .gz file would be incomplete.
		Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
		try {
			DeliveryMarshaller.getInstance().marshalToUTF8Writer(ids, out);
		} finally {
			out.close();
		}
	}
}
