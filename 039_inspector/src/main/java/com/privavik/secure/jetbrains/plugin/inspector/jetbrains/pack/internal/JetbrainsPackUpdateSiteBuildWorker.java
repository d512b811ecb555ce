/*
 * Builds a p2 update site, made of a metadata repository and an artifact repository in one
 * directory, from the components of a software pack, and then a graph of the products and plugins
 * those components contain. doBuild runs the steps in a fixed order. First it checks each target
 * component. Then initializeUpdateSite clears the directory and creates the two repositories,
 * which are kept in fields. buildIntellijSite zips each component's per-OS contents directory into
 * an artifact with an MD5 footprint signature and publishes an install unit and a launcher
 * configuration unit for each OS. Finally buildJetbrainsGraph stores the graph that getGraph
 * returns.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.internal;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.IURequiredCapability;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.secure.jetbrains.plugin.inspector.PluginManagerCore;
import com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.JetbrainsPackBuilder;
import com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.JetbrainsPackComponentExecutable;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackNode;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularSoftwareGraphTool;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

/**
 * The "restriction" suppression covers the use of internal p2 classes such as
 * SimpleArtifactRepository, ArtifactKey and InstallableUnit.
 */
@SuppressWarnings("restriction")
public class JetbrainsPackUpdateSiteBuildWorker {

	/**
	 * One constant per target platform. The os value is the key used for the "intellij.<os>.bin"
	 * parameter, the artifact id suffix, the chmod file name and the configuration unit id. filter
	 * is an LDAP-style expression that matches the OS with either the x86 or the x86_64 arch.
	 */
	private enum TargetPackageArchitectures {
		
		WINDOWS_X86_64( "win32", "x86_64", "win32", ".windows", "Windows", "(&(osgi.os=win32)(|(osgi.arch=x86)(osgi.arch=x86_64)))"),
		LINUX_X86_64( "linux", "x86_64", "gtk", ".linux", "Linux", "(&(osgi.os=linux)(|(osgi.arch=x86)(osgi.arch=x86_64)))"),
		MACOSX_X86_64( "macosx", "x86_64", "cocoa", ".macosx", "Mac OSX Cocoa 64-bit", "(&(osgi.os=macosx)(|(osgi.arch=x86)(osgi.arch=x86_64)))");
		
		final String os;
		final String arch;
		final String ws;
		final String iuSuffix;
		final String pretty;
		final String filter;
		
		private TargetPackageArchitectures(
				String os, 
				String arch, 
				String ws,
				String iuSuffix,
				String pretty,
				String filter) {

			this.os = os;
			this.arch = arch;
			this.ws = ws;
			this.iuSuffix = iuSuffix;
			this.pretty = pretty;
			this.filter = filter;
		}

		public String getOS() {
			return os;
		}
		
		public String getArch() {
			return arch;
		}
		
		public String getWS() {
			return ws;
		}
		
		public String getIUSuffix() {
			return iuSuffix;
		}
		
		public String toPrettyString() {
			return pretty;
		}
		
		public String getFilter() {
			return filter;
		}
		
		/**
		 * Provide a file name embeddable string
		 * @return file name string
		 */
		public String toFileNameString() {
			// For LINUX_X86_64 this gives "linux-x86_64-gtk". A null part becomes empty, so both
			// dashes are still written.
			return new StringBuilder().append(emptyIfNull(getOS())).append("-")
					.append(emptyIfNull(getArch())).append("-")
					.append(emptyIfNull(getWS())).toString();
		}

		private String emptyIfNull(String value) {
			if ( value == null ) {
				return "";
			}
			return value;
		}		
	}

	/**
	 * Result of prepareArtifactForContents for one platform, later turned into units by
	 * buildIntellijSite and addLaunchConfigUnit. It has no equals or hashCode, so a set keeps
	 * every instance separately.
	 */
	private static class IntellijArtifact {
		
		private final IArtifactKey key;
		private final IMatchExpression<IInstallableUnit> filter;
		/**
		 * Entries read from the chmod-<os>.txt file next to the contents directory; the set is
		 * empty when that file is absent.
		 */
		private final Set<FileChmod> chmods;
		/**
		 * Relative path of the first matching executable configured for this OS, or null when none
		 * is configured.
		 */
		private final String executablePath;
		private final TargetPackageArchitectures arch;
		
		
		public IntellijArtifact(IArtifactKey key, IMatchExpression<IInstallableUnit> filter, Set<FileChmod> chmods, String executablePath, TargetPackageArchitectures arch) {
			super();
			
			this.key = key;
			this.filter = filter;
			this.chmods = chmods;
			this.executablePath = executablePath;
			this.arch = arch;
		}
		
		public TargetPackageArchitectures getArchitecture() {
			return arch;
		}
		
		public IArtifactKey getKey() {
			return key;
		}
		
		public IMatchExpression<IInstallableUnit> getFilter() {
			return filter;
		}
		
		public Set<FileChmod> getChmods() {
			return chmods;
		}
		
		public String getExecutablePath() {
			return executablePath;
		}
	}
	
	/**
	 * Entry to hold a chmod change, i.e. chmod of file to given numeric value
	 * 
	 */
	private static class FileChmod {
		
		private final String path;
		private final String mode;
		
		/**
		 * Create with given path and mode
		 * @param path
		 * @param mode
		 */
		public FileChmod(String path, String mode) {
			super();
			
			this.path = path;
			this.mode = mode;
		}
		
		/**
		 * Get path to correct relative to directory
		 * @return path
		 */
		public String getPath() {
			return path;
		}
		
		/**
		 * Get string with base 10 representation of mode
		 * @return mode
		 */
		public String getMode() {
			return mode;
		}
	}	
	
	/**
	 * Fixes the order in which platforms are processed: Linux, then macOS, then Windows. Its
	 * length sets the tick count in prepareArtifactForContents.
	 */
	private static TargetPackageArchitectures ARCHITECTURES[] = 
		new TargetPackageArchitectures[] { 
				TargetPackageArchitectures.LINUX_X86_64,
				TargetPackageArchitectures.MACOSX_X86_64,
				TargetPackageArchitectures.WINDOWS_X86_64 };
	
	private File updateSiteDir;
	private SoftwarePackVersion packVersion;
	/**
	 * Set by initializeUpdateSite and null before it runs; buildIntellijSite writes units into it.
	 */
	private IMetadataRepository metadataRepo;
	/**
	 * Created by initializeUpdateSite as a simple repository, which is why buildIntellijSite can
	 * cast it to SimpleArtifactRepository.
	 */
	private IArtifactRepository artifactRepo;
	private JetbrainsPackBuilder packBuilder;
	
	/**
	 * Stays null until buildJetbrainsGraph has run inside doBuild.
	 */
	private JetbrainsPopularSoftwareGraphTool graph;

	/**
	 * Construct worker
	 * @param updateSiteDir target dir of update site
	 * @param packBuilder pack builder instance
	 * @param packVersion pack version to build site for
	 */
	public JetbrainsPackUpdateSiteBuildWorker(File updateSiteDir, JetbrainsPackBuilder packBuilder, SoftwarePackVersion packVersion) {
		
		this.updateSiteDir = updateSiteDir;
		this.packBuilder = packBuilder;
		this.packVersion = packVersion;
	}

	/**
	 * Build the site
	 * @param monitor progress monitor
	 * @return status
	 */
	public IStatus doBuild( IProgressMonitor monitor) {

		IStatus status = Status.OK_STATUS;
		// The 150 ticks are split 20/80/50 across initialization, unit publishing and graph
		// building.
		SubMonitor subMon = SubMonitor.convert(monitor, 150);
		
		Set<SoftwarePackVersionComponent> components = new HashSet<SoftwarePackVersionComponent>();
		// Every target id must resolve to a component with at least one required capability. The
		// first id that fails sets an ERROR status and stops the loop, and the status checks below
		// then skip all later steps.
		for ( String componentId : packBuilder.getTargets().keySet() ) {
			SoftwarePackVersionComponent component = packVersion.getComponentByID(componentId);
			if ( component == null || component.getRequirements() == null || component.getRequirements().getCapabilities() == null || component.getRequirements().getCapabilities().isEmpty()  ) {
				status = new Status( IStatus.ERROR,
						"com.privavik.secure.jetbrains.plugin.inspector",
						"Invalid component id for pack update site " + componentId );
				break;
			}

			// Components are collected in a hash set, so equal components are processed only once,
			// in no set order.
			components.add(component);
		}
		
		if ( status.isOK() ) {
			status = initializeUpdateSite( subMon.newChild(20, SubMonitor.SUPPRESS_NONE) );
		}

		// Each step runs only when every step before it succeeded, because buildIntellijSite needs
		// the repositories created by initializeUpdateSite.
		if ( status.isOK() ) {
			status = buildIntellijSite( components, subMon.newChild(80, SubMonitor.SUPPRESS_NONE) );
		}
		
		if ( status.isOK() ) {
			status = buildJetbrainsGraph( components, subMon.newChild( 50, SubMonitor.SUPPRESS_NONE ));
		}
				
		return status;
	}

	/**
	 * Build initial JetbrainsGraph with data from Intellij installer location
	 * @param components components
	 * @param monitor progress monitor
	 * @return status
	 */
	private IStatus buildJetbrainsGraph(Set<SoftwarePackVersionComponent> components, SubMonitor monitor) {

		SubMonitor subMon = SubMonitor.convert(monitor, "Building base product graph", 50 * components.size());
		
		// products to register
		Set<JetbrainsPopularPackNode> productNodes = new HashSet<JetbrainsPopularPackNode>();
		
		// plugins to register
		Set<JetbrainsPopularPackNode> pluginNodes = new HashSet<JetbrainsPopularPackNode>();
		
		// One list is passed to loadDescriptors for every component, so descriptors from all
		// components end up together before they are ordered.
		List<IdeaPluginDescriptor> visitedDescriptors = new ArrayList<IdeaPluginDescriptor>();
		
		for ( SoftwarePackVersionComponent component : components ) {

		    // Product nodes are keyed by the component's "intellij.product.code" and
		    // "intellij.build.version" parameters together with the pack version.
		    productNodes.add( new JetbrainsPopularPackNode(packVersion, component.getParameter( "intellij.product.code" ), 
					component.getParameter( "intellij.build.version" ), packVersion.getVersion() ));		
			subMon.worked( 10 );
		    
			// Plugins are discovered only in the Linux contents directory, under its "plugins"
			// subfolder.
			File baseDir = getContentsDirectory(component, TargetPackageArchitectures.LINUX_X86_64);
			PluginManagerCore.loadDescriptors(new File( baseDir, "plugins" ), visitedDescriptors);
			subMon.worked( 10 );
		}
		
		//order the items for repeatable processing
		Set<IdeaPluginDescriptor> orderedDescriptors = new TreeSet<IdeaPluginDescriptor>(new Comparator<IdeaPluginDescriptor>() {
			@Override
			public int compare(IdeaPluginDescriptor o1, IdeaPluginDescriptor o2) {
				return o1.getPluginId().getIdString().compareTo(o2.getPluginId().getIdString());
			}
		});
		orderedDescriptors.addAll(visitedDescriptors);
		
		//prepare nodes
		Version baseVersion = null;		
		for ( IdeaPluginDescriptor descriptor : orderedDescriptors ) {
			// A descriptor without a version gets Version.emptyVersion (0.0.0); otherwise its
			// version string is converted to an OSGi version.
			baseVersion = descriptor.getVersion() == null ? 
					Version.emptyVersion : 
						JetBrainsSoftwareUtil.convertToOSGiVersion(descriptor.getVersion());
						
			pluginNodes.add( new JetbrainsPopularPackNode(descriptor.getPluginId().getIdString(), baseVersion, descriptor));
		}
		subMon.worked( 10 );
		
		// now that we have all data collected, build the graph now
		graph = new JetbrainsPopularSoftwareGraphTool( productNodes, pluginNodes, subMon.newChild( 20 ) );
		
		return Status.OK_STATUS;
	}

	/**
	 * Publish IUs derive from components of current pack 
	 * @param components components
	 * @param monitor progress monitor
	 * @return status
	 */
	private IStatus buildIntellijSite(Set<SoftwarePackVersionComponent> components, IProgressMonitor monitor) {
		
		IStatus status = Status.OK_STATUS;
		for ( SoftwarePackVersionComponent component : components ) {
			try {
				SubMonitor subMon = SubMonitor.convert(monitor, 80 * components.size());
				subMon.beginTask( "Creating Installable units for " + component.getBranding().getTitle(), 80);

				// Only the first capability of the component's requirements is used. Its id is the
				// base for the artifact ids, the shared provided capability and the configuration
				// requirement.
				IURequiredCapability capability = component.getRequirements().getCapabilities().iterator().next();
				// The cast depends on initializeUpdateSite having created the artifact repository
				// with the simpleRepository type.
				Set<IntellijArtifact> artifacts = prepareArtifactForContents(
						(SimpleArtifactRepository) artifactRepo, 
						packVersion, 
						component, 
						capability,
						subMon.newChild( 40, SubMonitor.SUPPRESS_NONE ));

				Set<IInstallableUnit> units = new HashSet<IInstallableUnit>();

				// register the installable units
				SubMonitor getterMonitor = subMon.newChild( 40, SubMonitor.SUPPRESS_NONE );
				getterMonitor.beginTask( "Creating IUs", artifacts.size() * 20);
				for ( IntellijArtifact artifact : artifacts ) {
					InstallableUnitDescription desription = new MetadataFactory.InstallableUnitDescription();
					
					// The unit id equals the artifact id, for example "a.b.linux" for capability
					// "a.b" on Linux.
					String id = artifact.getKey().getId();
					desription.setId(id);
					desription.setVersion(artifact.getKey().getVersion());

					desription.setArtifacts(new IArtifactKey[] {artifact.getKey()});
					// Every platform unit provides the shared capability id as well as its own id,
					// so a requirement on the capability id can be met by whichever platform
					// unit's filter matches.
					desription.setCapabilities(new IProvidedCapability[] { 
							MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, capability.getId(), artifact.getKey().getVersion()),
							MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, artifact.getKey().getVersion()),
					});

					// This needs "<capability>.configuration", which addLaunchConfigUnit provides
					// for the same OS. The requirement carries the platform filter and is neither
					// optional nor multiple.
					desription.setRequirements(new IRequirement[] {
							MetadataFactory.createRequirement(
								IInstallableUnit.NAMESPACE_IU_ID, 
								capability.getId() + ".configuration",
								VersionRange.emptyRange,
								artifact.getFilter(),
								false,
								false)
					});
					desription.setFilter( artifact.getFilter() );
					
					// With an empty installPath the code below builds "${installFolder}/": "" is
					// not ".", it does not start with "/", so a slash and then the empty path are
					// appended. A path such as "bin\x" would give "${installFolder}/bin/x".
					String installPath = "";					
					desription.setProperty("product.iu", "true" );
					desription.setProperty("product.name", component.getParameter("product.name"));
					desription.setProperty("footprint.target.path", installPath );
					desription.setProperty("footprint.contents", "true" );
					desription.setSingleton(true);
					// The range [0.0.0, version) lets this unit update any earlier version with
					// the same id.
					desription.setUpdateDescriptor(
							MetadataFactory.createUpdateDescriptor(id, new VersionRange(org.eclipse.equinox.p2.metadata.Version.emptyVersion, true, artifact.getKey().getVersion(), false), 0, null));
					
					// The native touchpoint runs the unzip, cleanupzip and chmod actions written
					// below.
					desription.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native", org.eclipse.equinox.p2.metadata.Version.createOSGi(1, 0, 0)));
		
					Map<String, String> touchpointData = new TreeMap<String, String>();
					String installFolder = "${installFolder}";
					if ( installPath != null && !installPath.equals( "." )) {
						// normalize path into p2 format
						String temp = installPath.replace('\\', '/');
						if ( !temp.startsWith( "/" )) {
							installFolder += "/";
						}
						installFolder += temp;
					}
					
					// cleanupzip removes what unzip extracted from the same @artifact into the
					// same folder.
					touchpointData.put("uninstall", 
							"cleanupzip(source:@artifact, target:" + installFolder + ");");
					getterMonitor.worked(10);
								
					StringBuffer installBuffer = new StringBuffer(
							"unzip(source:@artifact, target:" + installFolder + ");");
					
					// chmods
					for ( FileChmod chmod : artifact.getChmods() ) {
						// Backslashes become slashes, so an entry "bin\run.sh" yields
						// targetFile:bin/run.sh relative to the install folder.
						installBuffer.append( " chmod(targetDir:" + installFolder + ", targetFile:" + chmod.getPath().replace('\\', '/') + ", permissions:755);");
					}
		
					touchpointData.put("install", installBuffer.toString());
										
					desription.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
					
					units.add(MetadataFactory.createInstallableUnit(desription));
					
					// add configuration unit
					addLaunchConfigUnit(capability, artifact, units);
					
					getterMonitor.worked(10);
				}
				
				// Units are added only after every platform of this component succeeded. An
				// exception earlier adds no metadata for the component, even though artifacts may
				// already be in the artifact repository.
				this.metadataRepo.addInstallableUnits(units);
				
			} catch ( Exception e ) {
				status = new Status( IStatus.ERROR,
						"com.privavik.secure.jetbrains.plugin.inspector",
						"Error while creating update site for component " + component,
						e );
			} 
			
			if ( status.matches( IStatus.ERROR ) ) {
				break;
			}
		}
		
		return status;
	}

	/**
	 * Add IU for launching configuration
	 * @param capability required parent capability
	 * @param artifact artifact being launched by the IU
	 * @param units collection to add units to
	 */
	private void addLaunchConfigUnit(IURequiredCapability capability,
			IntellijArtifact artifact, Set<IInstallableUnit> units) {

		InstallableUnitDescription desription = new MetadataFactory.InstallableUnitDescription();
		
		// For capability "a.b" on macOS the id is "a.b.configuration.macosx".
		String id = capability.getId() + ".configuration." + artifact.getArchitecture().getOS();
		desription.setId(id);
		desription.setVersion(artifact.getKey().getVersion());

		desription.setArtifacts(new IArtifactKey[] {artifact.getKey()});
		// Providing "<capability>.configuration" satisfies the requirement declared by the
		// matching install unit.
		desription.setCapabilities(new IProvidedCapability[] {				
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, capability.getId() + ".configuration", artifact.getKey().getVersion()),
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, artifact.getKey().getVersion()),
		});

		// The same platform filter keeps this unit on the platform of its install unit.
		desription.setFilter( artifact.getFilter() );
		
		desription.setProperty("footprint.target.path", "");
		desription.setProperty("footprint.contents", "true" );
		desription.setSingleton(true);
		desription.setUpdateDescriptor(
				MetadataFactory.createUpdateDescriptor(id, new VersionRange(org.eclipse.equinox.p2.metadata.Version.emptyVersion, true, artifact.getKey().getVersion(), false), 0, null));
		
		desription.setTouchpointType(
				MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.osgi", org.eclipse.equinox.p2.metadata.Version.parseVersion( "1.0")));

		Map<String, String> touchpointData = new TreeMap<String, String>();
		// The configure action sets the launcher name to the executable path found for this OS.
		touchpointData.put("configure", 
				"setLauncherName(name : " + artifact.getExecutablePath() +")");
		
		desription.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
		
		units.add(MetadataFactory.createInstallableUnit(desription));
	}
	
	/**
	 * Obtain contents directory for given architecture
	 * @param component component
	 * @param arch architecture
	 * @return contents directory
	 */
	protected File getContentsDirectory(SoftwarePackVersionComponent component, TargetPackageArchitectures arch ) {
		// For Linux the parameter key is "intellij.linux.bin". Its value is resolved against the
		// pack builder's artifacts root. A missing parameter gives a null child name, which the
		// File constructor rejects with a NullPointerException.
		String value = MessageFormat.format( "intellij.{0}.bin", arch.getOS() );
		
		value = component.getParameter( value );
		return new File( packBuilder.getArtifactsRootPath(), value );
	}

	/**
	 * Builds a footprint hash from each file's relative path, size and modification time rather
	 * than its bytes. The digest therefore depends on the order in which depthFirstVisit reports
	 * the files.
	 */
	private final class ContentsFileVisitor implements IPlatformServices.FileVisitor {
		private final int prefixLength;
		private final File contentsDirectory;
		private final MessageDigest md;

		private ContentsFileVisitor(int prefixLength, File contentsDirectory, MessageDigest md) {
			this.prefixLength = prefixLength;
			this.contentsDirectory = contentsDirectory;
			this.md = md;
		}

		@Override
		public void handle(File file, IProgressMonitor monitor)
				throws InterruptedException {
			// The root directory itself adds nothing to the hash.
			if ( file.equals(contentsDirectory)) {
				return;
			}
			
			// ignore CVS
			String norm = file.getPath().replace('\\', '/');
			if ( norm.endsWith("/CVS") || norm.contains( "/CVS/" )) {
				return;
			}
			
			// With contents directory "/c" and file "/c/lib/x.jar" of 10 bytes modified at 5, the
			// token is "lib/x.jar-10-5". prefixLength also drops the separator after the root.
			String token = file.getPath().substring(prefixLength) + "-" + file.length() + "-" + file.lastModified();								
			// getBytes uses the platform default charset.
			byte[] bytes = token.getBytes();
			md.update(bytes, 0, bytes.length);
		}
	}

	/**
	 * Prepare artifacts and metadata repository descriptors
	 * @param repo artifaact repository to store the artifact in
	 * @param version pack version to prepare artifacts for
	 * @param component target component
	 * @param capability capability provided
	 * @param monitor progress monitor
	 * @return set of created artifacts
	 * @throws Exception if something goes wrong
	 */
	private Set<IntellijArtifact> prepareArtifactForContents(
			SimpleArtifactRepository repo,
			SoftwarePackVersion version,
			SoftwarePackVersionComponent component, 
			IURequiredCapability capability,
			IProgressMonitor monitor) throws Exception {
		
		// Each platform gets 30 ticks: 10 for hashing, 10 after the key is built and 10 after the
		// artifact is recorded.
		SubMonitor subMon = SubMonitor.convert(monitor, 30 * ARCHITECTURES.length);
		Set<IntellijArtifact> artifacts = new HashSet<IntellijArtifact>();  
		for ( TargetPackageArchitectures arch : ARCHITECTURES ) {
			subMon.beginTask("Creating artifacts for " + arch.getOS(), 30);
			IMatchExpression<IInstallableUnit> filter = InstallableUnit.parseFilter(arch.getFilter());
			
			// contents directory for given architecture
			File contentsDirectory = getContentsDirectory(component, arch);
			
			MessageDigest md;
			try {
				// A fresh digest for each platform makes each signature cover only that platform's
				// directory.
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Could not retrieve MD5 algorithm",  e);
			}
			
			int prefixLength = contentsDirectory.getAbsolutePath().length() + 1;
			IPlatformServices.FileVisitor visitor = new ContentsFileVisitor(
					prefixLength, contentsDirectory, md);
			PlatformServices.getInstance()
				.depthFirstVisit(contentsDirectory, visitor, subMon.newChild(10));
									
			// hex encode the footprint signature
			String footprintSignature = BinarySignatureService.convertToHex(md.digest());
			
			// The id is the capability id plus "." and the OS, for example "a.b.linux". The
			// artifact uses the "binary" classifier and the pack version parsed as a p2 version.
			String artifactId = capability.getId() + "." + arch.getOS();
			IArtifactKey key = new ArtifactKey("binary", artifactId,
					org.eclipse.equinox.p2.metadata.Version.parseVersion(version.getVersion().toString()));
			// The temporary zip is always deleted in the finally block below, whether the upload
			// succeeds or fails.
			File toZip = File.createTempFile("footprint-contents-", ".7z"); // $NON-NLS-1$ //$NON-NLS-2$
			subMon.worked( 10 );
			try {
				
				compressZip(toZip, contentsDirectory);
				
				ArtifactDescriptor artifactDescriptor = new ArtifactDescriptor(key);
				// The footprint signature travels with the artifact descriptor as the
				// "footprint.signature" property.
				artifactDescriptor.setProperty("footprint.signature", footprintSignature); //$NON-NLS-1$
				
				InputStream is = new FileInputStream(toZip);
				try {
					OutputStream os = repo.getOutputStream(artifactDescriptor);
					try {
						copy(os, is, toZip.length());
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}				
			} finally {
				toZip.delete();			
			}
			
			// The chmod entries and the executable path are gathered only after the artifact has
			// been stored.
			artifacts.add(new IntellijArtifact( 
					key, 
					filter, 
					getPermissions(contentsDirectory, arch.getOS()),
					getExecutablePath( arch, component ),
					arch ));
			
			subMon.worked( 10 );
		}
		
		return artifacts;
	}

	private void compressZip(File file, File dir) throws Exception {
		// Canonicalizing makes basePathLength match the paths of the visited files. A directory
		// that does not exist returns early and leaves the target file untouched.
		dir = dir.getCanonicalFile();
		if (!dir.isDirectory()) {
			return;
		} 
		final List<File> files = new ArrayList<File>();
		PlatformServices.getInstance()
				.depthFirstVisit(dir, new IPlatformServices.FileVisitor() {
				 		public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
				 			// skip CVS
				 			String cpath = file.getPath().replace('\\', '/');
				 			if ( cpath.endsWith("/CVS") || cpath.contains( "/CVS/" )) {
				 				return;
				 			}
				 			
							files.add(file); 
				 		}
				}, new NullProgressMonitor());
		
		// order the files not to depend on the underlying FS
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getPath().compareTo(o2.getPath());
			}
		});
		// The root is removed so that it gets no entry; this relies on File.equals comparing
		// paths.
		files.remove(dir);
		
		// create target location
		file.getParentFile().mkdirs();
		
		// For dir "/t/c", the file "/t/c/bin/run.sh" becomes the entry "bin/run.sh".
		int basePathLength = dir.getPath().length() + 1;
		ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			byte buf[] = new byte[16384];
			for (File f : files) {
				String relative = f.getPath().substring(basePathLength);
				relative = relative.replace('\\', '/');
				if (f.isDirectory()) {
					// The trailing slash marks this zip entry as a directory.
					ZipEntry dirEntry = new ZipEntry(relative + "/"); //$NON-NLS-1$
					dirEntry.setTime(f.lastModified());
					os.putNextEntry(dirEntry);
					os.closeEntry();
				} else {
					ZipEntry entry = new ZipEntry(relative);
					// Entries keep each file's modification time.
					entry.setTime(f.lastModified());
					entry.setSize(f.length());
					os.putNextEntry(entry);
					InputStream is = new BufferedInputStream(new FileInputStream(f));
					try {
						int len;
						// Copies through the 16 KiB buffer until read returns -1.
						while ((len = is.read(buf)) >= 0) {
							os.write(buf, 0, len);
						}
					} finally {
						is.close();
					}
					
					os.closeEntry();
				}
			}
		} finally {
			os.close();
		}
	}
	
	/**
	 * Get the executable permissions to be applied to the output
	 * @param contentsDirectory contents directory
	 * @param osname OS the pack is being built for 
	 * @return set of file executable permissions 
	 * @throws IOException 
	 */
	private Set<FileChmod> getPermissions(File contentsDirectory, String osname)
			throws IOException {
		
		Set<FileChmod> result = new HashSet<FileChmod>();
		// The file sits in the parent of the contents directory, for example "chmod-linux.txt" for
		// Linux.
		File file = new File( 
				contentsDirectory.getParentFile(), 
				MessageFormat.format( "chmod-{0}.txt", osname));
		
		if ( file.exists() ) {
	        BufferedReader in = new BufferedReader(new FileReader(file));
	        
	        try {
	        	String line;
		        while((line = in.readLine())!= null){
		           // Each line must hold at least two comma-separated tokens, path and mode; extra
		           // tokens are ignored. A blank or one-token line makes nextToken throw
		           // NoSuchElementException, which reaches the catch in buildIntellijSite.
		           StringTokenizer st = new StringTokenizer(line, ",");				           
		           result.add(new FileChmod(st.nextToken(), st.nextToken()));
		        }
	        } finally {
	        	in.close();
	        }
		}
	
        return result;
	}

	private void copy(OutputStream os, InputStream is, long fileLength) throws IOException {
		// Copies through a 1 MiB buffer until read returns a non-positive count.
		byte[] buffer = new byte[1024 * 1024];
		int read;
		while ((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
		}
	}	

	/**
	 * Get executable path for given compoennt and architecture
	 * @param arch
	 * @param component 
	 * @return executable path or null
	 */
	private String getExecutablePath(TargetPackageArchitectures arch, SoftwarePackVersionComponent component ) {
		
		Collection<JetbrainsPackComponentExecutable> execs = packBuilder.getExecPaths(component.getId());
		// The first executable whose OS equals the platform's OS wins; null means none matched.
		for ( JetbrainsPackComponentExecutable exec : execs ){		
			if ( arch.getOS().equals( exec.getOs())) {
				return exec.getRelativePath();
			}
		}
		
		return null;
	}

	/**
	 * Initialize site
	 * @param monitor progress monitor
	 * @return status
	 */
	private IStatus initializeUpdateSite(IProgressMonitor monitor) {

		SubMonitor subMon = SubMonitor.convert(monitor, 40);
		subMon.beginTask("Initalize update site", 40);
		
		IStatus status = Status.OK_STATUS;		
		try {
			// clear the directory
			if ( updateSiteDir.exists() ) {
				PlatformServices.getInstance()
					.deleteAll(updateSiteDir, subMon.newChild(10));
			}
			updateSiteDir.mkdirs();
			
			// prepare structure
			IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) P2Provider.getAgent()
					.getService(IMetadataRepositoryManager.SERVICE_NAME);
			IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) P2Provider.getAgent()
					.getService(IArtifactRepositoryManager.SERVICE_NAME);
			
			// The metadata and artifact repositories share the directory URI, and both are named
			// after the pack's branding title.
			metadataRepo = metadataManager.createRepository( 
					updateSiteDir.toURI(), 
					packVersion.getBranding().getTitle(), 
					"org.eclipse.equinox.p2.metadata.repository.simpleRepository", new HashMap<String,String>());									
			subMon.worked( 10 );
			
			artifactRepo = artifactManager.createRepository( 
					updateSiteDir.toURI(), 
					packVersion.getBranding().getTitle(), 
					"org.eclipse.equinox.p2.artifact.repository.simpleRepository", new HashMap<String,String>());
			subMon.worked( 10 );
			
		} catch ( Exception e ) {
			// Any failure here becomes an ERROR status, and doBuild then skips the remaining
			// steps.
			status = new Status( IStatus.ERROR,
					"com.privavik.secure.jetbrains.plugin.inspector",
					"Error while initializing software pack update site",
					e );
		}
		return status;
	}
	
	/**
	 * Get generated graph for the site
	 * @return intellij graph providing data for all IUs registered by this instance
	 */
	public JetbrainsPopularSoftwareGraphTool getGraph() {
		// Returns null unless doBuild got through the graph step.
		return graph;
	}
}
