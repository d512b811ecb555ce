/*
 * Turns the plug-in graph into a p2 update site in three steps. initializeUpdateSite opens or
 * creates the metadata and artifact repositories in the same directory and keeps them in fields.
 * publishPlugin then stores each plug-in's artifacts and collects its units into a shared set, and
 * doBuild finally adds that whole set to the metadata repository in one call. doBuild has to run
 * the initialization first, because publishPlugin and writeArtifact read the repository fields it
 * fills. A dependency becomes an exact-version requirement once the graph tool resolves its id for
 * a product that reaches the plug-in.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Publishes the plugins of the graph into the popular pack's update site, from what the download
 * left in workDirectory/<plugin id>/<version> (the plugin's jar or zip and its node.xml). Each
 * plugin gets a binary artifact (a jar is wrapped in a zip), one unit per OS that unzips it into
 * the IDE's plugins folder and provides jetbrains.popular.plugin, and a <id>.sdcpluginmeta unit
 * whose artifact holds node.xml. An existing site is kept, and plugins it already has are skipped.
 */
@SuppressWarnings("restriction")
public class JetbrainsPopularPackBuildUpdateSiteWorker {

	/**
	 * Used as the plug-in id of every error Status this class returns.
	 */
	private static final String PLUGIN_ID = "com.privavik.secure.jetbrains.plugin.inspector";

	private File updateSiteDir;
	private File workDirectory;
	private SoftwarePackVersion popularPack;
	private JetbrainsPopularSoftwareGraphTool graphTool;
	/**
	 * Both repositories stay null until initializeUpdateSite has run.
	 */
	private IMetadataRepository metadataRepo;
	private IArtifactRepository artifactRepo;

	/**
	 * The site goes into "updatesite" beside the popular pack file.
	 */
	public JetbrainsPopularPackBuildUpdateSiteWorker(File popularPackFile, SoftwarePackVersion popularPack,
			File workDirectory, JetbrainsPopularSoftwareGraphTool graphTool) {
		// A pack file given without a parent directory yields a relative "updatesite" directory,
		// because File treats a null parent as absent.
		this(new File(popularPackFile.getParentFile(), "updatesite"), workDirectory, popularPack, graphTool);
	}

	public JetbrainsPopularPackBuildUpdateSiteWorker(File updateSiteDir, File workDirectory,
			SoftwarePackVersion popularPack, JetbrainsPopularSoftwareGraphTool graphTool) {
		this.updateSiteDir = updateSiteDir;
		this.workDirectory = workDirectory;
		this.popularPack = popularPack;
		this.graphTool = graphTool;
	}

	public IStatus doBuild(IProgressMonitor monitor) {
		// Ten ticks for opening the site plus ten per plug-in; with two plug-ins the monitor
		// expects 30.
		SubMonitor subMon = SubMonitor.convert(monitor, "Building popular pack update site",
				10 + 10 * graphTool.getPlugins().size());
		// Without both repositories nothing can be published, so the error is returned at once.
		IStatus status = initializeUpdateSite(subMon.newChild(10));
		if (!status.isOK()) {
			return status;
		}
		// Units are gathered here and added in one call after the loop; the set drops equal units.
		Set<IInstallableUnit> units = new HashSet<IInstallableUnit>();
		for (JetbrainsPopularPackNode node : graphTool.getPlugins()) {
			try {
				publishPlugin(node, units);
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, PLUGIN_ID,
						"Error while adding plugin " + node.getId() + " to the popular pack update site", e);
				break;
			}
			subMon.worked(10);
		}
		// This also runs after an error, so units of the plug-ins published before the failure are
		// kept. Any unit the failing plug-in had already put into the set is kept as well.
		metadataRepo.addInstallableUnits(units);
		return status;
	}

	private IStatus initializeUpdateSite(IProgressMonitor monitor) {
		try {
			// Both managers come from the shared p2 agent that P2Provider hands out.
			IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) P2Provider.getAgent()
					.getService(IMetadataRepositoryManager.SERVICE_NAME);
			IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) P2Provider.getAgent()
					.getService(IArtifactRepositoryManager.SERVICE_NAME);
			// A site counts as existing when either form of its metadata index is present; it is
			// then loaded as modifiable so that new units and artifacts can be appended.
			if (new File(updateSiteDir, "content.xml").exists() || new File(updateSiteDir, "content.jar").exists()) {
				metadataRepo = metadataManager.loadRepository(updateSiteDir.toURI(),
						IRepositoryManager.REPOSITORY_HINT_MODIFIABLE, monitor);
				artifactRepo = artifactManager.loadRepository(updateSiteDir.toURI(),
						IRepositoryManager.REPOSITORY_HINT_MODIFIABLE, monitor);
			} else {
				updateSiteDir.mkdirs();
				// New repositories take the popular pack's branding title as their name.
				String title = popularPack.getBranding().getTitle();
				metadataRepo = metadataManager.createRepository(updateSiteDir.toURI(), title,
						IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, new HashMap<String, String>());
				artifactRepo = artifactManager.createRepository(updateSiteDir.toURI(), title,
						IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, new HashMap<String, String>());
			}
		} catch (Exception e) {
			// Any failure in lookup, loading or creation becomes an error status that doBuild
			// returns unchanged.
			return new Status(IStatus.ERROR, PLUGIN_ID, "Error while initializing popular pack update site", e);
		}
		return Status.OK_STATUS;
	}

	private void publishPlugin(JetbrainsPopularPackNode node, Set<IInstallableUnit> units) throws Exception {
		String id = node.getId();
		// The same version string also names the work directory below, so the version parsed here
		// and the downloaded files must agree on it.
		Version version = Version.parseVersion(node.getVersion().toString());
		String metaId = id + ".sdcpluginmeta";
		// A meta unit already present at this version marks the plug-in as published by an earlier
		// run, so nothing is written for it.
		if (!metadataRepo.query(QueryUtil.createIUQuery(metaId, version), null).isEmpty()) {
			return;
		}
		File pluginDir = new File(workDirectory, id + "/" + node.getVersion());
		File pluginFile = null;
		File[] files = pluginDir.listFiles();
		// A missing directory makes listFiles return null and leads to the FileNotFoundException
		// below. If several jar or zip files are present, the last one listed wins, and listFiles
		// gives no particular order.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".jar") || files[i].getName().endsWith(".zip")) {
				pluginFile = files[i];
			}
		}
		if (pluginFile == null) {
			throw new FileNotFoundException("No downloaded plugin in " + pluginDir);
		}
		// Decides both whether the artifact is wrapped in a zip and the footprint.jar.file
		// property of the OS units.
		boolean isJar = pluginFile.getName().endsWith(".jar");

		IArtifactKey key = new ArtifactKey("binary", id, version);
		// The binary artifact is reused when an earlier run stored it, while the node.xml artifact
		// below is written every time this point is reached.
		if (!artifactRepo.contains(key)) {
			writeArtifact(key, pluginFile, isJar);
		}
		IArtifactKey metaKey = new ArtifactKey("binary", metaId, version);
		// node.xml is always zipped, so its artifact is a zip holding one node.xml entry.
		writeArtifact(metaKey, new File(pluginDir, "node.xml"), true);

		// The meta unit has no filter and no touchpoint, and it is made once per plug-in rather
		// than once per OS; it only carries node.xml and provides its own id.
		InstallableUnitDescription meta = new InstallableUnitDescription();
		meta.setId(metaId);
		meta.setVersion(version);
		meta.setArtifacts(new IArtifactKey[] { metaKey });
		meta.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, metaId, version) });
		units.add(MetadataFactory.createInstallableUnit(meta));

		// The plugins this one depends on, as each product that offers it resolves them.
		Set<JetbrainsPopularPackNode> dependencies = new HashSet<JetbrainsPopularPackNode>();
		// Only products with a path to this node count. A dependency id that a product does not
		// resolve, where getNode returns null, is skipped, and the set merges a node reached from
		// several products.
		for (JetbrainsPopularPackNode product : graphTool.getProducts()) {
			if (graphTool.hasPath(product, node)) {
				for (com.intellij.openapi.extensions.PluginId dependency : node.getPlugin().getDependentPluginIds()) {
					JetbrainsPopularPackNode dependencyNode = graphTool.getNode(new PluginId(dependency.getIdString()), product);
					if (dependencyNode != null) {
						dependencies.add(dependencyNode);
					}
				}
			}
		}
		// Every architecture's unit shares the same binary artifact key and dependency set; only
		// the filter and the plugins path differ.
		for (TargetPackageArchitectures arch : TargetPackageArchitectures.values()) {
			units.add(createPluginUnit(new JetBrainsPluginArtifact(key, InstallableUnit.parseFilter(arch.getFilter()),
					getPluginsPath(arch, node), node.getPlugin(), arch, node, isJar), dependencies));
		}
	}

	/**
	 * The OS's unit of a plugin: it provides the plugin's id, so a requirement on the plugin
	 * resolves to the unit whose filter matches the target.
	 */
	private IInstallableUnit createPluginUnit(JetBrainsPluginArtifact artifact, Set<JetbrainsPopularPackNode> dependencies) {
		IArtifactKey key = artifact.getKey();
		// For example, "org.example.core" with the Linux suffix gives "org.example.core.linux",
		// the unit id the integration test expects.
		String id = key.getId() + artifact.getArchitecture().getIUSuffix();
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(key.getVersion());
		description.setProperty(IInstallableUnit.PROP_NAME, artifact.getDescriptor().getName());
		description.setArtifacts(new IArtifactKey[] { key });
		// All OS units of a plug-in provide the same plain id and jetbrains.popular.plugin and
		// differ only by filter. The suffixed id lets a caller name one OS unit directly.
		description.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, key.getId(), key.getVersion()),
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, key.getVersion()),
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, "jetbrains.popular.plugin", key.getVersion()) });
		List<IRequirement> requirements = new ArrayList<IRequirement>();
		for (JetbrainsPopularPackNode dependency : dependencies) {
			Version version = Version.parseVersion(dependency.getVersion().toString());
			// The range is exact, as in [1.2.0,1.2.0] for a dependency at 1.2.0. The requirement
			// carries the unit's own filter, so it applies only on the same target, and it is
			// neither optional nor multiple.
			requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, dependency.getId(),
					new VersionRange(version, true, version, true), artifact.getFilter(), false, false));
		}
		description.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		description.setFilter(artifact.getFilter());
		// The footprint properties record the plug-in id, whether its file was a jar, and the
		// target path relative to the install folder.
		description.setProperty("footprint.id", key.getId());
		description.setProperty("footprint.jar.file", String.valueOf(artifact.isJar()));
		description.setProperty("footprint.target.path", artifact.getPluginsPath());
		// As a singleton, only one version of each unit id can be installed at a time.
		description.setSingleton(true);
		description.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native",
				Version.createOSGi(1, 0, 0)));
		// On macOS this might read "${installFolder}/Stand IDE.app/Contents/plugins"; elsewhere it
		// reads "${installFolder}/plugins".
		String target = "${installFolder}/" + artifact.getPluginsPath();
		Map<String, String> touchpointData = new TreeMap<String, String>();
		// Install unzips the artifact into the target, and uninstall removes what that unzip
		// placed there.
		touchpointData.put("install", "unzip(source:@artifact, target:" + target + ");");
		touchpointData.put("uninstall", "cleanupzip(source:@artifact, target:" + target + ");");
		description.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * A plugin jar is stored in a zip of its own, so that it unzips as the jar.
	 */
	private void writeArtifact(IArtifactKey key, File file, boolean zipped) throws Exception {
		// The stream is closed by the try even on failure. The catch then removes the descriptor
		// so that a partly written artifact does not stay registered, and rethrows so that doBuild
		// reports the plug-in.
		try (OutputStream out = artifactRepo.getOutputStream(new ArtifactDescriptor(key))) {
			if (zipped) {
				ZipOutputStream zip = new ZipOutputStream(out);
				// The entry takes the file's own name, so core-tools.jar becomes a zip holding
				// core-tools.jar, and unzipping it puts the jar itself into the plugins folder.
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
				// finish writes the zip directory without closing the repository stream, which the
				// try then closes.
				zip.finish();
			} else {
				// A zip plug-in is stored byte for byte, since unzipping it already yields the
				// plug-in's folder.
				Files.copy(file.toPath(), out);
			}
		} catch (Exception e) {
			artifactRepo.removeDescriptor(key);
			throw e;
		}
	}

	/**
	 * "plugins" of the IDE, or on macOS "<product.name>.app/Contents/plugins" of the first product
	 * that offers the plugin and names itself.
	 */
	private String getPluginsPath(TargetPackageArchitectures arch, JetbrainsPopularPackNode node) {
		// Only the macOS x86_64 target uses an application-bundle path.
		if (arch == TargetPackageArchitectures.MACOSX_X86_64) {
			for (JetbrainsPopularPackNode product : graphTool.getProducts()) {
				if (!graphTool.hasPath(product, node)) {
					continue;
				}
				// Products and components are tried in iteration order, and the first component
				// whose product code equals the product id and that has a product name decides the
				// path. If no such component exists, even macOS falls back to "plugins".
				for (SoftwarePackVersionComponent component : product.getPackVersion().getComponents().getComponents()) {
					if (product.getId().equals(component.getParameter("intellij.product.code"))
							&& component.getParameter("product.name") != null) {
						return component.getParameter("product.name") + ".app/Contents/plugins";
					}
				}
			}
		}
		return "plugins";
	}
}
