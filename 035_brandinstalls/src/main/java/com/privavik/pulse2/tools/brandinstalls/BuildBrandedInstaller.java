/*
 * Builds a branded installer from a stock "pulse-installer" archive. It unpacks the archive,
 * rebrands the launcher, icons and configuration from server-side properties for one branded
 * installer id, and can gather offline content. It then repacks the result as a zip or tgz, or
 * wraps it in a Windows exe. buildInstaller drives the work in this order: extract,
 * createIniFileIfNeed, process, then either compress, or rebundle, launch4j and an optional 7-Zip
 * self-extractor. Offline content is collected by createOfflineContent into a work folder under
 * the target directory, where downloads are stored by MD5 name. Instance fields carry repository
 * lists, collected index entries and JRE choices between these calls, so the repository setters
 * must be called before offline content is built.
 */
package com.privavik.pulse2.tools.brandinstalls;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.MonitorInputStream;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineContentEntry;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;
import com.privavik.pulse2.client.common.offlineinstaller.RootLevelAttributeMatchCriterion;
import com.privavik.pulse2.client.common.offlineinstaller.ScopeCriterion;
import com.privavik.pulse2.client.common.offlineinstaller.UserAttributeMatchCriterion;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.AllConstantInterfaces;
import com.privavik.pulse2.common.IPulseInstallerPropertyConstants;
import com.privavik.pulse2.common.annotations.PropertyMeta;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.MD5Checksum;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmPersonalBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.PropertyScopeType;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.model.properties.UserScope;
import com.privavik.pulse2.tools.brandinstalls.internal.BrandService;
import com.privavik.pulse2.tools.brandinstalls.internal.ExecutableIcon;
import com.privavik.pulse2.tools.catalog.BlueprintResolution;
import com.privavik.pulse2.tools.catalog.CatalogVerifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.filters.StringInputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationArtifactRepositoryFactory;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.ICompositeRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.ModelContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.w3c.dom.Element;


/**
 * Support functions for generating branded installers
 */
public class BuildBrandedInstaller implements IPulseInstallerPropertyConstants {

	/**
	 * Directory prefix for downloaded metadata in the offline work folder; copyContent appends the
	 * MD5 hex digest to it, so identical bytes land in the same "content/<md5>" file.
	 */
	private static final String CONTENT = "content/";
    /**
     * Realm id that getRealmId returns for a null blueprint; makeRequests also uses its text form
     * "-1" as the anonymous user id criterion.
     */
    private static final int UNKNOWN = -1;
	/**
	 * Each row is ws, os, arch, archive type and the platform suffix used in file names.
	 * getInstallerFile matches the first four against a request and builds "-<suffix>.<type>" from
	 * the last two. For example gtk/linux/x86_64/tgz gives "-linux-gtk-x86_64.tgz". The win32/x86
	 * pair appears twice so that both "zip" and "exe" requests resolve.
	 */
	public static final String[][] TARGET_OS = { 
		{ "gtk", "linux", "x86", "tgz", "linux-gtk-x86" }, 
		{ "gtk", "linux", "x86_64", "tgz", "linux-gtk-x86_64" }, 
		{ "win32", "win32", "x86", "zip", "win32" },
		{ "win32", "win32",	"x86", "exe", "win32" }, 
		{ "win32", "win32", "x86_64", "zip", "win64" }, 
		{ "carbon", "macosx", "x86", "tgz", "macosx" } 
	};

	/**
	 * Folder holding the stock pulse-installer archives and the matching "-win32-support.jar" read
	 * when building an exe.
	 */
	private final File sourceDir;
    /**
     * Output folder for finished installers; the offline work folder, its ".tmp" sibling and the
     * extracted 7za executable are also placed here.
     */
    private final File targetDir;
	/**
	 * Launch4j installation folder; executeLaunch4J loads "launch4j.jar" from it and
	 * replacePulseNativeObjects swaps files in its "head" subfolder.
	 */
	private final File launch4jDir;
    /**
     * "0.0.0" is a sentinel for "not yet known": discoverVersion and lookupVersionFromPlugin only
     * replace it while it still holds that value, and the resulting version goes into output file
     * names and the exe version.
     */
    private String version = "0.0.0";
    /**
     * Filled once by initInstallerProperties from annotated constants; isApplicableToInstaller
     * accepts a property whose name equals a constant or starts with a prefix.
     */
    private List<String> propertyPrefixes = new ArrayList<String>();
    private Set<String> propertyConstants = new HashSet<String>();
    
    /**
     * Artifact repositories to download from. prepareDynamicOfflineResponse replaces this list
     * with a fresh one, then appends extra repositories and those from the resolution's
     * provisioning context.
     */
    private List<URI> directBundleRepositories;
	private List<URI> directMetadataRepositories;
    /**
     * Maps a source repository URI to the URI recorded in the offline index. Bytes are fetched
     * from the key and stored under the value, and prepareDynamicOfflineResponse inverts the
     * metadata map for the resolver.
     */
    private Map<URI, URI> mappedMetadataRepositories;
    private Map<URI, URI> mappedBundleRepositories;
	/**
	 * Either a zip file or a directory holding a JRE; when set, exe builds place it in a "jre"
	 * folder beside the output, and process writes the bundled-JRE properties into config.ini.
	 */
	private File jreToBundleInEXE = null;
	/**
	 * Folder "<output name>.work" where the stock installer is unpacked and rebranded;
	 * createOfflineContent falls back to the installer folder when this is still null.
	 */
	private File workDirectory = null;
	/**
	 * Extra artifact repositories whose whole content is downloaded when buildInstaller is called
	 * with extraArtifacts.
	 */
	private List<URI> extraArtifactRepositories;

	/**
	 * File names tried in this order by copyMetadata when a repository URI does not already end in
	 * one of them; the first that downloads wins.
	 */
	private static List<String> metadataSuffixes = Arrays.asList( "content.jar", "content.xml", "site.xml", "compositeContent.jar", "compositeContent.xml" );
	private static List<String> artifactSuffixes = Arrays.asList( "artifacts.jar", "artifacts.xml", "compositeArtifacts.jar", "compositeArtifacts.xml" );
	/**
	 * The static block below fills this with the metadata names followed by the artifact names.
	 */
	private static List<String> allSuffixes = new ArrayList<String>();
	static {
		allSuffixes.addAll( metadataSuffixes );
		allSuffixes.addAll( artifactSuffixes );
	}
	/**
	 * Artifact locations already downloaded; downloadDescriptor returns early for any location in
	 * here, and only resetOfflineContent clears it, so repeated builds in one instance skip
	 * earlier downloads.
	 */
	private Set<URI> artifactsProcessed = new HashSet<URI>();
	/**
	 * Descriptors written to artifacts.xml by createOfflineIndex; downloadDescriptor adds each
	 * downloaded descriptor except the one chosen as the blueprint JRE.
	 */
	private Set<IArtifactDescriptor> artifactDescriptors = new HashSet<IArtifactDescriptor>();
	/**
	 * Index entries ordered by URI. Because the comparator only looks at the URI, two entries with
	 * the same URI count as one and the first one added stays.
	 */
	private SortedSet<OfflineContentEntry> contents = new TreeSet<OfflineContentEntry>(new Comparator<OfflineContentEntry>() {
		public int compare(OfflineContentEntry left, OfflineContentEntry right) {
			return left.getUri().compareTo( right.getUri() );
		}
	});

	/**
	 * Cached server responses per branded product id; createResponseCache installs a new sorted
	 * set for a product before issuing its requests.
	 */
	private Map<String, SortedSet<OfflineMaynstallEntry>> maynstallEntries = new HashMap<String, SortedSet<OfflineMaynstallEntry>>();
	/**
	 * Optional download cache; when non-null, remote artifacts are stored there as
	 * "classifier_id_version_format" and reused on later builds instead of being fetched again.
	 */
	private File swCacheDir;

	/**
	 * JRE artifact found during resolution when dynamicBundleJRE is on; process writes its
	 * classifier, id and version into config.ini.
	 */
	private IArtifactKey bundleJREArtifact;
	/**
	 * Canonical descriptor of that JRE artifact, picked up in downloadArtifacts;
	 * downloadDescriptor compares descriptors against it by identity.
	 */
	private IArtifactDescriptor blueprintJREArtifactDescriptor;
	private boolean dynamicBundleJRE = false;
	/**
	 * Copy of the downloaded JRE zip moved out of the offline content; buildInstaller extracts it
	 * into the exe's "jre" folder when no explicit JRE was given.
	 */
	private File blueprintJRETemporary;
	/**
	 * Holds classifier, id and version in that order, as process writes them to config.ini.
	 */
	private String[] artifactKeyTriple;

	/**
	 * Create a brand installers
	 * 
	 * @param sourceDir
	 * @param targetDirBase Base target directory for target installers
	 * @param swCacheDir
	 * @param launch4jDir 
	 */
	public BuildBrandedInstaller( File sourceDir, File targetDirBase, File swCacheDir, File launch4jDir ) {
		this.sourceDir = sourceDir;
		this.targetDir = targetDirBase;
		this.swCacheDir = swCacheDir;
		this.launch4jDir = launch4jDir;

        // Must run before process, because isApplicableToInstaller depends on the prefix and
        // constant sets filled here.
        initInstallerProperties();        

        // The instance is obtained before disabling so the singleton exists; downloadArtifacts
        // later still calls refreshIfNeeded on it when optimized update site metadata is enabled.
        UpdateSitesCacheService.getInstance();
        UpdateSitesCacheService.setEnabled( false );
	}

	/**
	 * Set the expected version; if left unchanged the installer zip/tgz will be inspected to determine this value
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Used only for exe builds that also have a JRE set with setJREToBundleInEXE; a
	 * bundleJREArtifact found during resolution overwrites these values in config.ini.
	 */
	public void setJREArtifactKeyTriple(String[] artifactKeyTriple) {
		this.artifactKeyTriple = artifactKeyTriple;
	}

	/**
	 * Build a branded installer
	 * 
	 * @param brandedInstallerId
	 * @param os
	 * @param arch
	 * @param ws
	 * @param type
	 * @param monitor
	 * @throws Exception
	 */
	public void buildInstaller( String brandedInstallerId, String os, String arch, String ws, String type, boolean buildOffline, boolean createOfflineContent, boolean installerOnly, boolean extraArtifacts, IProgressMonitor monitor ) throws Exception {

		// Lowers these two loggers to SEVERE so their lower-level messages do not appear during a
		// build.
		Logger.getLogger( "com.privavik.pulse2.client.common.exec.ImageCache" ).setLevel( Level.SEVERE );
		Logger.getLogger( "org.eclipse.maynstall.common.util" ).setLevel( Level.SEVERE );
		
		SubMonitor multimon = SubMonitor.convert(monitor);
		
		boolean isExe = type.equals( "exe" ); 
		
		// Exe builds have more sub-steps (offline zip, launch4j, JRE handling), so they get a
		// larger total of 150 units instead of 100.
		multimon.beginTask( "build installer", isExe ? 150 : 100 );
		try {
			// Captured before extraction, because extraction may replace the sentinel version and
			// the output name then has to be rebuilt.
			boolean useVersionFromFile = "0.0.0".equals(version);
			
			// Exe builds start from the zip archive of the same platform. Strict lookup requires
			// exactly one matching "pulse-installer-*" file in the source folder.
			File sourceInstaller = getInstallerFile( sourceDir, "pulse-installer", os, arch, ws, isExe ? "zip" : type, true );
			if ( ! sourceInstaller.exists() ) {
				throw new FileNotFoundException( sourceInstaller.getAbsolutePath() );
			}
			multimon.worked( 2 );
			
			InstallerScope scope = new InstallerScope( brandedInstallerId );
			
			// Installed before any download so that downloadMetadata can add hostname-replaced
			// alias entries for every metadata file.
			HostnameReplacementServices.setHostnamesToReplace( getHostnamesToReplace( scope ) );
			
			// This first name still uses the current version, which may be the sentinel; it is
			// rebuilt after extraction when the version was unknown.
			File targetInstaller = getInstallerFile( targetDir, PropertyServices
					.getStringProperty(
							"com.privavik.pulse.installer.build.shortname",
							scope, "unknown"), os, arch, ws, type, false );
			targetInstaller.getParentFile().mkdirs();
			if ( !targetInstaller.getParentFile().exists() ) {
				throw new FileNotFoundException( targetInstaller.getParentFile().getAbsolutePath()
					+ " does not exist or could not be created" );
			}
			// Removes any output from an earlier run; a missing file is simply not deleted.
			targetInstaller.delete();
			multimon.worked( 4 );
			
			// Named from the first output name, e.g. "acme-0.0.0-win32.zip" gives
			// "acme-0.0.0-win32.zip.work", so a rebuilt name later does not move this folder.
			workDirectory = new File( targetInstaller.getParentFile(), targetInstaller.getName() + ".work" );
			if ( workDirectory.exists() ) {
				delete( workDirectory, multimon.newChild( 4 ) );
			} else {
				multimon.worked( 4 );
			}
			workDirectory.mkdirs();
			
			// Filled with Unix modes only by tgz extraction, keyed by entry path relative to the
			// installer root; compressTgz reapplies them.
			Map<String, Integer> fileModes = new HashMap<String, Integer>();
			// Any type other than "tgz", including "exe", is extracted as a zip.
			extract( sourceInstaller, type, workDirectory, fileModes, multimon.newChild( 40 ) );
			
			// Runs before the version fallback because it only needs the extracted tree and the
			// scope.
			createIniFileIfNeed( workDirectory, scope, os );
			if ( version.equals("0.0.0") ) {
				// Fallback for archives whose entry names did not reveal a version: takes it from
				// the exec plugin jar name.
				lookupVersionFromPlugin( workDirectory );
			}
			
			if ( useVersionFromFile ) {
				// rebuild names
				targetInstaller = getInstallerFile( targetDir, PropertyServices
						.getStringProperty(
								"com.privavik.pulse.installer.build.shortname",
								scope, "unknown"), os, arch, ws, type, false );
			}
			
			// Rebrands the tree, optionally collects offline content and rewrites config.ini;
			// everything later packs the result.
			process( workDirectory, scope, fileModes, os, arch, ws, multimon.newChild( 6 ), brandedInstallerId, buildOffline, createOfflineContent, isExe, installerOnly, extraArtifacts );
			
			// pull up additional archives
			if ( isExe ) { 
				
				// create offline ZIP file if required
				File offlineFile = null;
				if ( buildOffline ) {
					// For exe builds the offline work folder is zipped here and later appended
					// into the target jar instead of being stored as
					// configuration/install-content.bin.
					offlineFile = new File( targetInstaller.getParentFile(), "offline.zip" );
					compress(offlineFile, "zip", getOfflineWorkDir(), fileModes, scope, multimon.newChild( 16 ));
				}
				
				// create an install+dist zip file to bundle into the EXE
				File distFile = new File( targetInstaller.getParentFile(), targetInstaller.getName() + ".dist.zip" );
				compress(distFile, type, workDirectory, fileModes, scope, multimon.newChild( buildOffline ? 16 : 32 ));

				File targetJar = new File( targetInstaller.getParentFile(), targetInstaller.getName() + ".target.jar" );
				// The support jar version comes from the source archive name, e.g.
				// "pulse-installer-2.1.0-win32.zip" gives
				// "pulse-installer-2.1.0-win32-support.jar".
				File supportJar = new File( sourceDir, "pulse-installer-" + extractVersion(sourceInstaller) + "-win32-support.jar" );
				rebundle( supportJar, targetJar, "pulse4-win32.zip", distFile, offlineFile, multimon.newChild( 6 ) );
				if ( offlineFile != null && offlineFile.exists() ) {
					offlineFile.delete();
				}
				distFile.delete();

				// generate a wrapper .exe (Windows only)
				File iconFile = getIconFromServer( "com.privavik.pulse.installer.icon.win32", scope );
				// Falls back to the icon shipped in this bundle when the server holds no win32
				// icon.
				if(iconFile == null){
					iconFile = lookupResource( "pulse.ico" );	
				}
				File manifestFile = lookupResource( "uac.exe.manifest" );
				
				multimon.worked(2);
				
				// All non-image properties of the scope, used below as values for "[prop:...]"
				// placeholders in the launch4j template.
				Properties props = loadExistingProps(scope);
				
				// includeJRE is set only when this method created the "jre" folder, so only that
				// copy is deleted at the end.
				boolean includeJRE = false;
				File tempJre = jreToBundleInEXE;
				if ( jreToBundleInEXE != null ) {

					// The JRE has to sit in a "jre" folder beside the output, because the 7-Zip
					// step archives "jre" relative to that folder.
					tempJre = new File( targetInstaller.getParent(), "jre" );
					// A file is treated as a JRE zip and unpacked into a fresh folder.
					if ( jreToBundleInEXE.isFile() ) {
						if ( tempJre.exists() ) {
							delete( tempJre );
						}
						// must be a zip
						tempJre.mkdir();
						extractZip(jreToBundleInEXE, tempJre, multimon.newChild(10));
						includeJRE = true;
					} else if ( !tempJre.equals( jreToBundleInEXE ) ) {
						if ( tempJre.exists() ) {
							delete( tempJre );
						}
						// it is a directory, and we're including it
						copyDir( jreToBundleInEXE, tempJre );
						includeJRE = true;
					} else {
						// the JRE directory is already in place next to the installer
						tempJre = jreToBundleInEXE;
					}
				} else if ( blueprintJRETemporary != null ) {
					tempJre = new File( targetInstaller.getParent(), "jre" );
					if ( tempJre.exists() ) {
						delete( tempJre );
					}
					tempJre.mkdir();
					extractZip(blueprintJRETemporary, tempJre, multimon.newChild(10));
					includeJRE = true;
				}

				// Without a JRE the launch4j output is the final installer. With one, launch4j
				// writes an inner "<execname>.exe" (default "setup.exe") that is packed into the
				// 7-Zip self-extractor.
				String exeFileName = targetInstaller.getName();
				if(tempJre!=null){
					exeFileName = PropertyServices.getStringProperty(
								"com.privavik.pulse.installer.build.execname", 
								scope, 
								"setup"
								) + ".exe";
				}

				props.setProperty( "com.privavik.pulse.installer.exe.outputfile", new File( targetInstaller.getParentFile(), exeFileName ).getAbsolutePath() );
				props.setProperty( "com.privavik.pulse.installer.exe.version", getBaseVersion() );
				props.setProperty( "com.privavik.pulse.installer.exe.targetjar", targetJar.getAbsolutePath() );
				props.setProperty( "com.privavik.pulse.installer.exe.manifest", manifestFile.getAbsolutePath() );
				props.setProperty( "com.privavik.pulse.installer.exe.icon", iconFile.getAbsolutePath() );
				// An empty path when there is no JRE, otherwise the relative "jre" folder placed
				// beside the exe.
				props.setProperty( "com.privavik.pulse.installer.exe.jre.path", tempJre==null?"":"jre" );

				File launch4jTemplateFile = lookupResource( "launch4j-template.xml" );
				File launch4jConfigFile = new File( targetInstaller.getParentFile(), targetInstaller.getName() + ".launch4j.xml" );				
				// The template is a temporary copy from lookupResource, so it is deleted right
				// after the substituted config is written.
				copyAndReplace( launch4jTemplateFile, launch4jConfigFile, props );
				launch4jTemplateFile.delete();
				
				// The JRE extraction above already used 10 units, so launch4j gets 40 instead of
				// 50 in that case.
				executeLaunch4J( launch4jConfigFile, multimon.newChild( includeJRE ? 40 : 50 ) );
				
				File target7zipFile = null;
				if(tempJre!=null){
					target7zipFile = new File( targetInstaller.getParentFile(), targetInstaller.getName() + ".7z" );
					// The 7z archive is built from the inner exe and the "jre" folder, with the
					// output folder as working directory.
					compress7zip( target7zipFile, targetInstaller.getParentFile(), exeFileName, "jre" );

					String installerTitle = PropertyServices.getStringProperty(
							"com.privavik.pulse.installer.splash.title", 
							scope
							);

					// Configuration block read by the self-extractor header, placed between its
					// ";!@Install@!" and ";!@InstallEnd@!" markers with CRLF line ends. The
					// extraction path uses the base version, e.g. "2.1.0.pulseinstaller" under
					// %TEMP%.
					StringWriter writer = new StringWriter();
					writer.append( ";!@Install@!UTF-8!\r\n" );
					writer.append( "Title=\"" + installerTitle + "\"\r\n" );
					writer.append( "ExtractTitle=\"" + installerTitle + "\"\r\n" );
					writer.append( "GUIFlags=\"264\"\r\n" );
					writer.append( "GUIMode=\"1\"\r\n" );
					writer.append( "InstallPath=\"%TEMP%\\\\" + getBaseVersion() + ".pulseinstaller\"\r\n" );
					writer.append( "Progress=\"yes\"\r\n" );
					writer.append( "ExecuteFile=\"" + exeFileName + "\"\r\n" );
					writer.append( ";!@InstallEnd@!\r\n" );

					Bundle ourBundle = Platform.getBundle( "com.privavik.pulse2.tools.brandinstalls" );
					// Order matters: the header comes first, then the UTF-8 configuration block,
					// then the 7z archive; combine closes all three streams.
					combine( 
							targetInstaller, 
							ourBundle.getEntry( "resources/header/7zsd.sfx" ).openStream(),
							new ByteArrayInputStream( writer.toString().getBytes( "UTF-8" ) ),
							new FileInputStream( target7zipFile )
							);
					// Sets the icon on the final combined executable.
					ExecutableIcon.main( new String[] { targetInstaller.getAbsolutePath(), iconFile.getAbsolutePath() } );
				}
				
				// clean up temporary files
				if( includeJRE ) {
					delete( tempJre );
				}
				// The inner exe and the 7z archive are now inside the combined installer, so both
				// are removed.
				if ( target7zipFile != null ) {
					target7zipFile.delete();
					new File( targetInstaller.getParentFile(), exeFileName ).delete();
				}
				targetJar.delete();
				launch4jConfigFile.delete();
				iconFile.delete();
				manifestFile.delete();
			}
			else {
				// Zip and tgz builds just pack the work folder into the output file.
				compress(targetInstaller, type, workDirectory, fileModes, scope, multimon.newChild(40));
			}
			// Reached only when no step threw, so a failed build leaves the work folder in place;
			// the next run deletes it before extracting.
			delete( workDirectory, multimon.newChild( 4 ) );
		} finally {
			multimon.done();
		}
	}

	private void createIniFileIfNeed(File workDirectory, PropertyScope scope, String os) {
		// Contents of the ini file configured on the server for this installer, or null.
		String iniFileContents = PropertyServices.getProperty("com.privavik.pulse.installer.ini.file.contents", scope, null);
		// The ini file is rewritten when server contents exist or the target is macOS, which
		// always needs its extra VM options.
		if(iniFileContents!=null && iniFileContents.trim().length()>0 || "macosx".equals(os)){

			// attempt to put the file into place
			
			BufferedReader reader = null;
			if(iniFileContents!=null && iniFileContents.trim().length()>0){
				// Server contents are trimmed as a whole and then line by line before being
				// written.
				reader = new BufferedReader( new StringReader( iniFileContents.trim() ) );
			}
			
			File iniFile;
			if("macosx".equals(os)){
				// On macOS the ini file lives inside the application bundle instead of at the
				// installer root.
				iniFile = new File( workDirectory, "pulse-installer.app/Contents/MacOS/pulse-installer.ini" ); 
			}
			else{
				iniFile = new File( workDirectory, "pulse-installer.ini" );
			}
			
			try {
				BufferedWriter writer = new BufferedWriter( new FileWriter( iniFile ) );
				try {
					boolean hasVMArgs = false;
					if ( reader != null ) {
						String line;
						while ( ( line = reader.readLine() ) != null ) {
							line = line.trim();
							// Remembers whether "-vmargs" was already given, so the macOS options
							// below are appended after it without repeating the marker.
							if ( "-vmargs".equals( line ) ) {
								hasVMArgs = true;
							}
							writer.write( line );
							writer.newLine();
						}
					}
					if("macosx".equals( os )){
						if(!hasVMArgs){
							writer.write( "-vmargs" );
							writer.newLine();
						}
						String shortName = PropertyServices.getStringProperty(
								"com.privavik.pulse.installer.build.execname", 
								scope, 
								"unknown"
								);
						// Dock icon path relative to the launcher, built from the exec name, e.g.
						// "acme" gives "-Xdock:icon=../Resources/acme.icns".
						writer.write( "-Xdock:icon=../Resources/" + shortName + ".icns" );
						writer.newLine();
						writer.write( "-XstartOnFirstThread" );
						writer.newLine();
						writer.write( "-Dorg.eclipse.swt.internal.carbon.smallFonts" );
						writer.newLine();
					}
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				// Write failures are logged and the build carries on without the ini file.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not write ini file: " + iniFile);
			}
		}
		else{
			// we may need to create it
			
			File iniFile = new File( workDirectory, "pulse-installer.ini" );

			// A stock ini file already in the archive is kept unchanged.
			if(iniFile.exists()){
				// nothing to do
				return;
			}
			
			try {
				// Otherwise a minimal ini with "-vmargs" and "-Xms40m" is written.
				PrintWriter writer = new PrintWriter( new FileWriter( iniFile ) );
				try {
					writer.println( "-vmargs" );
					writer.println( "-Xms40m" );
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not write ini file: " + iniFile);
			}
			
		}
	}

	/**
	 * Writes the sources to the target one after another, in argument order, and closes the output
	 * and then every source.
	 */
	private void combine(File target, InputStream... sources) throws IOException {
		OutputStream output = new FileOutputStream( target );
		try {
			byte[] buffer = new byte[ 16384 ];
			for ( InputStream source : sources ) {
				int read;
				while ( ( read = source.read( buffer ) ) >= 0 ) {
					output.write( buffer, 0, read );
				}
			}
		} finally {
			output.close();
			for ( InputStream source : sources ) {
				source.close();
			}
		}
	}

	/**
	 * The version is the text between the "pulse-installer-" prefix and the next dash, e.g.
	 * "pulse-installer-2.1.0-win32.zip" gives "2.1.0"; a name with no dash after the prefix throws
	 * StringIndexOutOfBoundsException.
	 */
	private String extractVersion( File file ) {
		String fileName = file.getName();
		fileName = fileName.substring( "pulse-installer-".length() );
		fileName = fileName.substring( 0, fileName.indexOf( '-' ) );
		return fileName;
	}

	private void executeLaunch4J( File launch4jConfigFile, SubMonitor multimon ) throws Exception {
		// Launch4j is loaded by reflection from the configured folder, so no Launch4j types are
		// needed at compile time.
		URL launch4jJarFile = new File( launch4jDir, "launch4j.jar" ).toURL();

		// The head object files are swapped before Builder runs, so the build links against the
		// objects shipped in this bundle.
		replacePulseNativeObjects();

		File supportJarFile = lookupResource( "support.jar" );
		try {
			URL supportJarURL = supportJarFile.toURL();
			// Combines launch4j.jar with the bundled support.jar, whose ProgressMonitorLog adapts
			// Launch4j logging to an IProgressMonitor; this class's loader is the parent, so
			// IProgressMonitor and List resolve to the same types on both sides.
			URLClassLoader launch4JLoader = new URLClassLoader( new URL[] { launch4jJarFile, supportJarURL }, getClass().getClassLoader() );
	        try {
	        	Class<?> launch4JBuilderClass = launch4JLoader.loadClass( "net.sf.launch4j.Builder" );
	        	
	        	Class<?> ConfigPersisterClass = launch4JLoader.loadClass( "net.sf.launch4j.config.ConfigPersister" );
	        	
	        	Class<?> launch4JLogClass = launch4JLoader.loadClass( "net.sf.launch4j.Log");
	        	Class<?> ProgressMonitorLogClass = launch4JLoader.loadClass( "com.privavik.pulse2.tools.brandinstalls.support.ProgressMonitorLog");

	        	Method getInstanceMethod = ConfigPersisterClass.getMethod( "getInstance" );
	        	Method loadMethod = ConfigPersisterClass.getMethod( "load", File.class );
	        	Constructor<?> logConstructor = ProgressMonitorLogClass.getConstructor( List.class, IProgressMonitor.class );
	
				Constructor<?> builderConstructor = launch4JBuilderClass.getConstructor( launch4JLogClass, File.class );
				Method buildMethod = launch4JBuilderClass.getMethod( "build" );
				Object log = logConstructor.newInstance( new ArrayList<Exception>(), multimon );

				// ConfigPersister is a singleton, so the config loaded into it is what the Builder
				// built below reads.
				Object configInstance = getInstanceMethod.invoke( null );
            	loadMethod.invoke( configInstance, launch4jConfigFile );
	
				// The Launch4j folder is passed as the base directory for its tools and head
				// files.
				Object builder = builderConstructor.newInstance( log, launch4jDir );
				buildMethod.invoke( builder );
			} catch ( InvocationTargetException e ) {
				// Unwraps reflective calls so callers see Launch4j's own exception; a
				// non-Exception cause is rethrown still wrapped.
				if ( e.getTargetException() instanceof Exception ) {
					throw (Exception)e.getTargetException();
				} else {
					throw e;
				}
			} finally {
				launch4JLoader.close();
			}
		} finally {
			supportJarFile.delete();
		}
	}

	/**
	 * Replaces head.o and guihead.o in the Launch4j "head" folder with copies of the same files
	 * from this bundle.
	 */
	private void replacePulseNativeObjects() throws IOException, URISyntaxException, InterruptedException {

		Bundle ourBundle = Platform.getBundle( "com.privavik.pulse2.tools.brandinstalls" );

		// FileLocator.toFileURL gives a file-system URL for the bundle entry, so it can be copied
		// as a plain file.
		URL systemGuiheadUrl = FileLocator.toFileURL(ourBundle.getEntry( "resources/launch4jObjects/guihead.o" ));
		URL systemHeadUrl = FileLocator.toFileURL(ourBundle.getEntry( "resources/launch4jObjects/head.o" ));

		File systemGuihead = new File( systemGuiheadUrl.getPath());
		File systemHead = new File( systemHeadUrl.getPath()); 

		File launchDir = new File( launch4jDir, "head" );
		if (launchDir.exists() && launchDir.isDirectory()) {
			File launch4JHead = new File( launchDir, "head.o" );
			File launch4JGuihead = new File( launchDir, "guihead.o" );

			// A file is copied only when its delete succeeded, so a head file that was not there
			// to begin with is not added.
			boolean headDeleted = launch4JHead.delete();
			boolean guiheadDeleted = launch4JGuihead.delete();

			if (headDeleted) {
				PlatformServices.getInstance().copyFile(systemHead, launch4JHead, new NullProgressMonitor()); 
			}
			if (guiheadDeleted) {
				PlatformServices.getInstance().copyFile(systemGuihead, launch4JGuihead, new NullProgressMonitor()); 				
			}
		}
	}

	/**
	 * Copies every entry of inputJar to outputJar, replacing the content of zipEntryPath with
	 * toZip (or adding it at the end when absent), then appends the non-directory entries of
	 * appendZip. Each entry is copied into a fresh ZipEntry so only name, size and time carry over
	 * and compressed data is rewritten. An appended entry whose name already exists in the output
	 * makes ZipOutputStream throw a ZipException.
	 */
	private void rebundle( File inputJar, File outputJar, String zipEntryPath, File toZip, File appendZip, SubMonitor monitor ) throws Exception {
		ZipFile zipIn = new ZipFile( inputJar );
		try {
			ZipOutputStream zipOut = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( outputJar ) ) );
			try {
				boolean setNewContent = false;
				byte[] buffer = new byte[ 16384 ];
				for ( Enumeration<?> entries = zipIn.entries(); entries.hasMoreElements(); ) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					ZipEntry newEntry = new ZipEntry( entry.getName() );

					InputStream contentStream;
					
					if ( entry.getName().equals( zipEntryPath ) ) {
						setNewContent = true;
						// Size and time come from the replacement file, not from the old entry.
						newEntry.setSize( toZip.length() );
						newEntry.setTime( toZip.lastModified() );

						// Reads through MonitorInputStream so the replacement file reports
						// progress by bytes.
						contentStream = new BufferedInputStream(new MonitorInputStream( new FileInputStream( toZip ), monitor, (int)toZip.length() ));
					} else {
						newEntry.setSize( entry.getSize() );
						newEntry.setTime( entry.getTime() );
						
						contentStream = zipIn.getInputStream( entry );
					}
					
					try {
						zipOut.putNextEntry( newEntry );
						// Directories get an entry with no data; the next putNextEntry closes it.
						if ( ! entry.isDirectory() ) {
							try {
								int bytesRead;
								while ( ( bytesRead = contentStream.read( buffer ) ) >= 0 ) {
									zipOut.write( buffer, 0, bytesRead );
								}
							} finally {
								zipOut.closeEntry();
							}
						}
					} finally {
						contentStream.close();
					}
				}
				
				// make sure we set the new content
				if ( ! setNewContent ) {
					ZipEntry newEntry = new ZipEntry( zipEntryPath );
					newEntry.setSize( toZip.length() );
					newEntry.setTime( toZip.lastModified() );

					InputStream contentStream = new BufferedInputStream(new MonitorInputStream( new FileInputStream( toZip ), monitor, (int)toZip.length() ));
					try {
						zipOut.putNextEntry( newEntry );
						if ( ! newEntry.isDirectory() ) {
							try {
								int bytesRead;
								while ( ( bytesRead = contentStream.read( buffer ) ) >= 0 ) {
									zipOut.write( buffer, 0, bytesRead );
								}
							} finally {
								zipOut.closeEntry();
							}
						}
					} finally {
						contentStream.close();
					}
				}
				
				if ( appendZip != null ) {
					ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream( appendZip ) ));
					try {
						ZipEntry entry;
						while ( (entry = zipInput.getNextEntry() ) != null ) {
							if ( entry.isDirectory() ) {
								continue;
							}
							ZipEntry newEntry = new ZipEntry( entry.getName() );
							// Sizes and times from ZipInputStream can be unknown (-1) before the
							// data is read, so they are only copied when positive.
							if ( entry.getSize() > 0 ) {
								newEntry.setSize( entry.getSize() );
							}
							if ( entry.getTime() > 0 ) {
								newEntry.setTime( entry.getTime() );
							}
							zipOut.putNextEntry( newEntry );
							int bytesRead;
							while ( (bytesRead = zipInput.read( buffer ) ) >= 0 ) {
								zipOut.write( buffer, 0, bytesRead );
							}
							zipOut.closeEntry();
						}
					} finally {
						zipInput.close();
					}
				}
			} finally {
				zipOut.close();
			}
		} finally {
			// The monitor is finished even when copying fails.
			monitor.done();
			zipIn.close();
		}
	}

	/**
	 * Writes a server-held icon to a new temp file and returns it, or returns null; callers delete
	 * the file. Only the three icon keys below are accepted, and any other key is logged as a
	 * warning.
	 */
	private File getIconFromServer( String key, PropertyScope scope ) {
		Logger logger = getLogger();
		if((key.equals("com.privavik.pulse.installer.icon.macosx") || key.equals("com.privavik.pulse.installer.icon.linux") || key.equals("com.privavik.pulse.installer.icon.win32"))){
			// Server access is enabled before reading the binary property.
			PropertyServices.enableServerAccess();
			byte[] binary = PropertyServices.getBinaryProperty( key, scope, null );
			if(binary==null){
				logger.log(Level.WARNING, "Property '"+key+"' contains no binary data");
				return null;
			}
			try{
				// The string value of the icon property becomes the temp file name prefix.
				String fileName = PropertyServices.getProperty(key, scope, "");
				if(fileName.equals("")){
					logger.log(Level.WARNING, "Property '"+key+"' contains no string data");
					return null;
				}
				// File.createTempFile throws for a prefix under three characters; that exception
				// is caught below, logged, and null is returned.
				File iconFile = File.createTempFile(fileName, null);
				FileOutputStream writer = new FileOutputStream( iconFile );
				writer.write(binary);
				writer.close();
				return iconFile;
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "An error occurred", e);
			}
		}
		logger.log(Level.WARNING, "Invalid IPulseInstallerPropertyConstants value used");
		
		return null;
	}

	/**
	 * Rebrands the extracted tree, then merges installer-applicable properties and build flags
	 * into configuration/config.ini, and finally stores image properties in the branding jar. When
	 * buildOffline is set, offline content is gathered first, because resolution sets
	 * bundleJREArtifact, which is written into config.ini here.
	 */
	private void process( File inputDir, PropertyScope scope,
			Map<String, Integer> fileModes, String os, 
			String arch, String ws, SubMonitor monitor, 
			String brandedInstallerId, boolean buildOffline, boolean createOfflineContent, boolean isExe, boolean installerOnly, boolean extraArtifacts) throws Exception {

		String executableName = PropertyServices.getStringProperty("com.privavik.pulse.installer.build.execname", scope, "pulse-installer");

		// BrandService renames the "pulse-installer" launcher to the exec name for the target OS
		// and sets icons.
		BrandService branding = new BrandService( "pulse-installer", "pulse-installer" );
		branding.setOS( os );
		branding.setName( executableName );
		branding.setRoot( inputDir.getAbsolutePath() );
		
		File iconFile = null;
		if(os.equals("win32")){
			iconFile = getIconFromServer("com.privavik.pulse.installer.icon.win32", scope);
		}
		else if(os.equals("linux")){
			iconFile = getIconFromServer("com.privavik.pulse.installer.icon.linux", scope);
		}
		else if(os.equals("macosx")){
			iconFile = getIconFromServer("com.privavik.pulse.installer.icon.macosx", scope);
		}
		if(iconFile!=null){
			branding.setIcons( iconFile.getAbsolutePath() );	
		}
		
		branding.brand();

		// Branding renamed files, so mode keys are renamed the same way, e.g.
		// "pulse-installer.ini" becomes "acme.ini" for exec name "acme"; String.replace changes
		// every occurrence in a key.
		Map<String, Integer> newModes = new HashMap<String, Integer>();
		for ( String entryName : fileModes.keySet() ) {
			String newEntryName = entryName;
			if ( newEntryName.indexOf( "pulse-installer" ) >= 0 ) {
				newEntryName = newEntryName.replace( "pulse-installer", executableName );
			}
			newModes.put( newEntryName, fileModes.get( entryName ) );
		}
		fileModes.clear();
		fileModes.putAll( newModes );

		if ( buildOffline ) {
			createOfflineContent( inputDir, scope, os, arch, ws, brandedInstallerId, createOfflineContent, isExe, installerOnly, extraArtifacts );
		}

		Properties configFileProps = new SortedProperties();
		File configFile = getConfigIniFile(inputDir, os );
		InputStream configInput = new BufferedInputStream( new FileInputStream( configFile ) );
		try {
			configFileProps.load( configInput );
		} finally {
			configInput.close();
		}
		
		// Keyed by binary signature, so identical images from several properties end up stored
		// once in the branding jar.
		Map<String, byte[]> pendingBlobs = new HashMap<String, byte[]>();
		
		Set<String> allPropertyNames = (Set<String>) (Set<?>) PropertyServices.getPropertyNames( scope );
		for (String propertyName : allPropertyNames) {
			if (isApplicableToInstaller(propertyName)) {
				// For an image property, config.ini holds its signature and the bytes go into the
				// branding jar under an entry of that name.
				boolean isImage = PropertyServices.isImageProperty( propertyName, scope );
				if ( isImage ) {
					byte[] binary = PropertyServices.getBinaryProperty( propertyName, scope, null );
					CRC32 crcCheck = new CRC32();
					crcCheck.update( binary );
					String signature = BinarySignatureService.calculateBinarySignature(binary);
					
					pendingBlobs.put( signature, binary );
					configFileProps.setProperty( propertyName, signature );
				}
				else{
					// Non-image properties are stored as their string values.
					configFileProps.setProperty(propertyName, PropertyServices.getPropertyValueAsString( propertyName, scope ) );	
				}
			}
		}
		
		// make sure we have our branded installer ID before we write the .ini file
		configFileProps.put( "com.privavik.pulse.client.branding.product", brandedInstallerId );

		// if we are not building a .exe include the path to the offline installer
		// since we have included it in an unexpected setting in the .zip
		if ( ! isExe ) {
			if(buildOffline){
				// Zip and tgz builds carry offline content at this path, which
				// createOfflineContent writes; exe builds ship it through the appended offline.zip
				// instead.
				configFileProps.put( "com.privavik.pulse.client.offline.installer.bundle.path", "configuration/install-content.bin" );
			}
		}
		if ( installerOnly ) {
			configFileProps.put( "com.privavik.pulse.client.installer.only.offline", "true");
		}
		if ( extraArtifacts ) {
			configFileProps.put( "com.privavik.pulse.installer.extra.artifacts", "true" );
		}
		// When a JRE is also found through resolution, the block below overwrites the triple
		// written here.
		if ( isExe && jreToBundleInEXE != null ) {
			configFileProps.put( "com.privavik.pulse.instaler.use.bundled.jre", "true" );
			if ( artifactKeyTriple != null ) {
				configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.classifier", artifactKeyTriple[0] );
				configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.id", artifactKeyTriple[1] );
				configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.version", artifactKeyTriple[2] );
			}
		}
		if ( bundleJREArtifact != null ) {
			configFileProps.put( "com.privavik.pulse.instaler.use.bundled.jre", "true" );
			configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.classifier", bundleJREArtifact.getClassifier() );
			configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.id", bundleJREArtifact.getId() );
			configFileProps.put( "com.privavik.pulse.installer.bundle.jre.artifact.version", bundleJREArtifact.getVersion().toString() );
		}
		// Rewrites config.ini in place with the merged properties.
		OutputStream configOutput = new BufferedOutputStream( new FileOutputStream( configFile ) );
		try {
			configFileProps.store( configOutput, null );
		} finally {
			configOutput.close();
		}

		File brandingJarFile = findBrandingJar( inputDir );
		addImagesToBranding( brandingJarFile, pendingBlobs, brandedInstallerId );
	}

	/**
	 * Collects what an offline install needs into the offline work folder. That means cached
	 * server responses, artifacts and repository metadata, then index.xml and artifacts.xml. For
	 * non-exe builds the work folder is zipped into configuration/install-content.bin. When
	 * buildOfflineIndex is false, only the index is rewritten from whatever the instance collected
	 * earlier.
	 */
	public void createOfflineContent( File installerFolder, PropertyScope scope, String os, String osArch, String osWs, String productName, 
			boolean buildOfflineIndex, boolean isExe, boolean installerOnly, boolean extraArtifacts ) throws DisconnectedException, CoreException, Exception {
		if ( workDirectory == null ) {
			workDirectory = installerFolder;
		}
		// Uses its own null monitor, so none of this work shows in the caller's progress.
		SubMonitor monitor = SubMonitor.convert( new NullProgressMonitor() );
		if ( buildOfflineIndex ) {
			// p2 environment filter, e.g. linux, x86_64, gtk gives
			// "osgi.os=linux,osgi.arch=x86_64,osgi.ws=gtk"; a null arch or ws leaves its part out.
			String filter = "osgi.os=" + os
						+ ( osArch != null ? ",osgi.arch=" + osArch : "" )
						+ ( osWs != null ? ",osgi.ws=" + osWs : "" )
						;

			// reset this list
			artifactDescriptors.clear();
			contents.clear();
			maynstallEntries.clear();
			
			// Starts from an empty work folder; getOfflineWorkDir then recreates it.
			deleteOfflineWorkDir();
			getOfflineWorkDir();
			
			// cache the server responses needed offline
			createResponseCache(productName, scope, installerOnly, monitor);
			
			// now explicitly download the others that can only be dynamically retrieved
			prepareDynamicOfflineResponse(productName, installerFolder, filter, scope, installerOnly, extraArtifacts, monitor);
		}
		
		// Written in both modes; the product's response set can be null when no response cache was
		// created for it on this instance.
		createOfflineIndex( getOfflineWorkDir(), maynstallEntries.get( productName ) );
		
		// we only build the file for .zip or .tgz
		if ( ! isExe ) {
			compressZip(new File(installerFolder, "configuration/install-content.bin"), getOfflineWorkDir(), scope, monitor);

			// After zipping, the work folder is removed only when it was rebuilt in this call; exe
			// builds keep it for buildInstaller to zip.
			if ( buildOfflineIndex ) {
				deleteOfflineWorkDir();
			}
		}
	}

	/**
	 * Resolves the blueprint (unless installerOnly) and the launcher against the configured
	 * repositories, downloads each artifact they need, and fails listing the keys no repository
	 * held. It then copies repository metadata and the remaining server files.
	 */
	private void prepareDynamicOfflineResponse(String productName, File installerFolder, String filter,
			PropertyScope scope, boolean installerOnly, boolean extraArtifacts, SubMonitor monitor) throws Exception {
		// prepare the actual content

		// resolve and install into the repositories
		Object blueprint = null;
		if ( ! installerOnly ) {
			// The blueprint id has the form "<prefix>-<number>", as parsed by getBlueprint.
			String blueprint_id = PropertyServices.getProperty( "com.privavik.pulse.installer.associated.blueprint", new InstallerScope( productName ), null );
			if ( blueprint_id == null || blueprint_id.length() == 0 ) {
				throw new RuntimeException( "A blueprint id must be specified for offline installers." );
			}
			blueprint = getBlueprint(blueprint_id);
			if ( blueprint == null ) {
				throw new RuntimeException( "Could not locate blueprint with id " + blueprint_id );
			}
			if ( blueprint instanceof RealmMemberBlueprint ) {
				// A member blueprint is replaced by the blueprint it refers to before resolution.
				blueprint = ((RealmMemberBlueprint)blueprint).getBlueprint();
			}
		}
		
		ExtensionLocationArtifactRepositoryFactory extLocFactory = new ExtensionLocationArtifactRepositoryFactory();
		extLocFactory.setAgent( P2Provider.getAgent() );
		// The unpacked installer is opened as an extension-location repository, so artifacts it
		// already contains are skipped in downloadArtifacts.
		final IArtifactRepository builtInRepository = extLocFactory.load( installerFolder.toURI(), 0, new NullProgressMonitor() );
		getArtifactKeys( builtInRepository );
		
		// Fresh lists replace anything set through addDirectBundleRepositories or
		// addDirectMetadataRepositories; they are filled below from extra repositories and from
		// the resolution.
		directMetadataRepositories = new ArrayList<URI>();
		directBundleRepositories = new ArrayList<URI>();
		
		// use this in conjunction with the site mapping to determine which metadata repositories have
		// been bundled with the installer data
		Map<URI, URI> normalized = new HashMap<URI, URI>();
		Set<URI> bundledMetadataRepositories = new HashSet<URI>();
		if ( mappedMetadataRepositories != null ) {
			for ( URI key : mappedMetadataRepositories.keySet() ) {
				URI value = mappedMetadataRepositories.get( key );
				normalized.put( value, key );
				bundledMetadataRepositories.add( key );
				bundledMetadataRepositories.add( value );
			} 
		} 

		Set<URI> bundledBundleRepositories = new HashSet<URI>();
		if ( mappedBundleRepositories != null ) {
			bundledBundleRepositories.addAll( mappedBundleRepositories.values() );
		}
		
		// step 1: add in any extra artifact repositories
		if ( extraArtifacts && extraArtifactRepositories != null ) {
			// add extra artifacts repositories
			directBundleRepositories.addAll( extraArtifactRepositories );

			// go ahead and download those artifacts now
			downloadArtifacts( null, null, SubMonitor.convert( new NullProgressMonitor() ) );
		}
		
		// step 2: resolve to find the other needed artifacts
		// the Set<IArtifactKey> will contain all resolved artifacts on completion of the method call or those that have not been downloaded
		Set<IArtifactKey> missingArtifacts = new HashSet<IArtifactKey>();
		
		if ( ! installerOnly ) {
			BlueprintResolution resolve;
			resolve = new CatalogVerifier().resolveBlueprint((AbstractRealmBlueprint)blueprint, normalized, filter, getInitialExtraSoftware((IRealmBlueprint)blueprint, scope));
			
			processFromResolution(
					bundledMetadataRepositories,
					bundledBundleRepositories,
					resolve, 
					missingArtifacts
			);
		}
		
		// The launcher is resolved even for installer-only builds.
		BlueprintResolution resolveLauncher = new CatalogVerifier().resolveLauncher(normalized, filter);
		processFromResolution(
				bundledMetadataRepositories,
				bundledBundleRepositories,
				resolveLauncher,
				missingArtifacts
		);
		
		// try to download all of the still-missing/resolved artifacts
		downloadArtifacts( missingArtifacts, builtInRepository, monitor );
		
		// fail if any artifacts could not be found
		if ( ! missingArtifacts.isEmpty() ) {
			System.err.println( "Unable to find repositories containing the following artifacts:" );
			for ( IArtifactKey key : missingArtifacts ) {
				System.err.println("  " + key.getClassifier() + " - " + key.getId() + " / " + key.getVersion());
			}
			throw new FileNotFoundException( "Unable to find " + missingArtifacts.size() + " artifacts needed for offline installer" );
		}
		
		// resolve the metadata requests - for now, resolve everything rather than just those needed by the blueprint
		downloadMetadata( monitor );
		
		// provide other needed offline requests
		downloadOtherOfflineRequests( monitor );
	}

	@SuppressWarnings("unchecked")
	private List<IArtifactKey> getArtifactKeys( final IArtifactRepository repository ) {
		MatchQuery<IArtifactDescriptor> tester = new MatchQuery<IArtifactDescriptor>() {
			public boolean isMatch(IArtifactDescriptor descriptor) {
				return repository.contains( descriptor.getArtifactKey() );
			}
		};
		Set<IArtifactDescriptor> descriptors = (Set<IArtifactDescriptor>) (Set<?>) repository.descriptorQueryable().query(tester, new NullProgressMonitor()).toSet();
		List<IArtifactKey> list = new ArrayList<IArtifactKey>();
		for ( IArtifactDescriptor desc : descriptors ) {
			list.add( desc.getArtifactKey() );
		}
		return list;
	}

	/**
	 * Resolves the initial extra software ids to RealmSoftware objects of the blueprint's realm.
	 * Unknown ids are logged and skipped, and any other failure is logged, leaving the set with
	 * what was found before it.
	 */
	private Set<RealmSoftware> getInitialExtraSoftware(IRealmBlueprint blueprint, PropertyScope scope) {
		Set<RealmSoftware> result = new HashSet<RealmSoftware>();
		
		Set<String> ids = getInitialExtraSoftwareIds(blueprint, scope);
		if ( ! ids.isEmpty() ) {
			ModelContext modelContext = ModelContext.createUnManagedModelContext();
			
			try {
				Realm realm = blueprint.getRealm();
				for ( String id : ids ) {
					RealmSoftware extraSoftware = findRealmSoftware(id, realm);
					if ( extraSoftware == null ) {
						Logger.getLogger( BuildBrandedInstaller.class.getName() ).severe( "No software with ID: " + id + " found in realm: " + realm.getRealmId());
						continue;
					}
					result.add( extraSoftware );
				}
			} catch ( Exception e ) {
				Logger.getLogger( BuildBrandedInstaller.class.getName() ).log( Level.SEVERE, "Could not add initial extra software to blueprint: " + blueprint.getCatalogID(), e );
			}
			modelContext.dispose();
		}
		return result;
	}

	/**
	 * Adds the artifacts of every unit installed by the resolution to missingArtifacts, and notes
	 * the JRE artifact when dynamicBundleJRE is on. It then appends the resolution's metadata and
	 * artifact repositories to both direct lists unless they are already in the matching bundled
	 * set.
	 */
	private void processFromResolution(
			Set<URI> bundledMetadataRepositories, 
			Set<URI> bundledBundleRepositories,
			BlueprintResolution resolve, 
			Set<IArtifactKey> missingArtifacts) {
		// add the artifacts to download
		for (Operand op: resolve.operands) {
			if (op instanceof InstallableUnitOperand) {
				// second() is the unit after the operation; it is null for removals, which add
				// nothing.
				IInstallableUnit iu = ((InstallableUnitOperand)op).second();
				if (iu != null) {
					Collection<IArtifactKey> artifacts = iu.getArtifacts();
					if ( artifacts != null ) {
						for ( IArtifactKey key : artifacts ) {
							missingArtifacts.add( key );
						}
					}
					if ( dynamicBundleJRE ) {
						// A unit whose configure instruction mentions setVM is taken as the JRE;
						// it must carry exactly one artifact, which becomes bundleJREArtifact.
						if ( hasSetVMInstruction( iu ) ) {
							if ( artifacts.size() != 1 ) {
								throw new IllegalStateException( "JRE bundle must have exactly one artifact" );
							}
							bundleJREArtifact = artifacts.iterator().next();
						}
					}
				}
			}
		}
		// add any from the provisioning context
		URI[] repositories =  P2Accessor.ProvisioningContext_getMetadataRepositories( resolve.provisioningContext );
		for ( URI uri : repositories ) { 
			// Normalized before the lookup so equivalent spellings of one repository are added
			// once.
			uri = PulseURIUtil.normalize( uri );
			if ( ! bundledMetadataRepositories.contains( uri ) ) {
				bundledMetadataRepositories.add( uri );
				directMetadataRepositories.add( uri );
			}
			if ( ! bundledBundleRepositories.contains( uri ) ) {
				bundledBundleRepositories.add( uri );
				directBundleRepositories.add( uri );
			}
		}

		// include the content repositories in the provisioning context
		repositories =  P2Accessor.ProvisioningContext_getArtifactRepositories( resolve.provisioningContext );
		// Artifact repositories are also added to the metadata list, so their content and artifact
		// index files are copied too.
		for ( URI uri : repositories ) {
			uri = PulseURIUtil.normalize( uri );
			if ( ! bundledMetadataRepositories.contains( uri ) ) {
				bundledMetadataRepositories.add( uri );
				directMetadataRepositories.add( uri );
			}
			if ( ! bundledBundleRepositories.contains( uri ) ) {
				bundledBundleRepositories.add( uri );
				directBundleRepositories.add( uri );
			}
		}
	}

	private int getRealmId( IRealmBlueprint blueprint ) {
		if ( blueprint == null ) {
			return UNKNOWN;
		}
		return blueprint.getRealm().getId();
	}

	/**
	 * Parses "<prefix>-<number>" and loads the matching blueprint type, e.g. "rmb-42" gives
	 * RealmMemberBlueprint 42. An unknown prefix returns null, a missing dash throws
	 * StringIndexOutOfBoundsException and a non-numeric part throws NumberFormatException. The
	 * model context is disposed before returning in every case.
	 */
	private IRealmBlueprint getBlueprint( String blueprint_id ) throws Exception {
		ModelContext modelContext = ModelContext.createModelContext();
		try {
			int dashIndex = blueprint_id.indexOf('-');
			String prefix = blueprint_id.substring(0, dashIndex);
			Integer id = new Integer(blueprint_id.substring(dashIndex + 1));
			if("rb".equals(prefix)){
				return (IRealmBlueprint) modelContext.get(RealmBlueprint.class, id);
			}
			else if("rmb".equals(prefix)){
				return (IRealmBlueprint) modelContext.get(RealmMemberBlueprint.class, id);
			}
			else if("rcb".equals(prefix)){
				return (IRealmBlueprint) modelContext.get(RealmCustomizedBlueprint.class, id);
			}
			else if("rpb".equals(prefix)){
				return (IRealmBlueprint) modelContext.get(RealmPersonalBlueprint.class, id);
			}
		}
		finally {
			modelContext.dispose();
		}
		
		return null;
	}

	/**
	 * Maps HTTP error responses to CoreException and other I/O failures to DisconnectedException,
	 * so callers can tell server errors from lost connections.
	 */
	private MaynstallActionResponse getResponse(MaynstallActionRequest request) throws CoreException, DisconnectedException {
		try {
			return request.execute();
		} catch ( HttpErrorResponse e ) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse2.tools.brandinstalls", "Could not cache required request: " + request.getAction(), e ) );
		} catch ( IOException e ) {
			throw new DisconnectedException( e );
		}
	}

	@SuppressWarnings("unchecked")
	private MaynstallBinaryResponse getBinaryResponse(MaynstallActionRequest request) throws CoreException, DisconnectedException {
		try {
			// Executed through the client directly; the request must come from createBinaryRequest
			// so the client builds a MaynstallBinaryResponse for the cast.
			return (MaynstallBinaryResponse) MaynstallActionServices.getInstance().getMaynstallClient().execute( request );
		} catch ( HttpErrorResponse e ) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse2.tools.brandinstalls", "Could not cache required request: " + request.getAction(), e ) );
		} catch ( IOException e ) {
			throw new DisconnectedException( e );
		}
	}

	/**
	 * Reads "public_key" as "<modulus>:<exponent>" in hex, e.g. "c3:10001" gives modulus 0xC3 and
	 * exponent 65537. DOM getAttribute returns "" for a missing attribute, which has no colon, so
	 * that case returns null.
	 */
	private RSAPublicKey getPublicKey(MaynstallActionResponse response) {
		Element responseData = response.getResponseData();
		String key = responseData.getAttribute("public_key");
		if (key == null) {
			return null;
		}
		int colon = key.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String modulus = key.substring(0, colon);
		String exponent = key.substring(colon + 1);
		BigInteger bigModulus = new BigInteger(modulus, 16);
		BigInteger bigExponent = new BigInteger(exponent, 16);
		
		KeyFactory factory;
		try {
			factory = KeyFactory.getInstance("RSA"); 
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try {
			return (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(bigModulus, bigExponent));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the anonymous login request with the fixed password "anonymous" encrypted by the
	 * server key; the blueprint id and product are added only when non-null.
	 */
	private MaynstallActionRequest getAnonymousLoginRequest(RSAPublicKey publicKey, String blueprintId, String product) {
		MaynstallActionRequest request = new MaynstallActionRequest();

		request.setAction("loginAnonymously");
		Element requestData = request.getRequestData();
		requestData.setAttribute("password", encode("anonymous", publicKey));
		if ( blueprintId != null ) {
			requestData.setAttribute("blueprint_id", blueprintId );
		}
		if ( product != null ) {
			requestData.setAttribute("product", product );
		}
		long client_time = System.currentTimeMillis();
		requestData.setAttribute("client_time", Long.toString(client_time));
		
		return request;
	}

	/**
	 * RSA with PKCS#1 padding, then MIME Base64, which inserts a line break every 76 characters.
	 */
	private String encode(String data, RSAPublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encbytes = cipher.doFinal(data.getBytes("UTF-8"));
			return Base64.getMimeEncoder().encodeToString(encbytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private MaynstallActionRequest getPublicKeyRequest() {
		MaynstallActionRequest request = new MaynstallActionRequest();

		request.setAction("getPublicKey");

		return request;
	}

	/**
	 * Recursively copies the children of srcDir into destDir, which must already exist; a missing
	 * or unreadable source (null listing) copies nothing.
	 */
	private void copyDir(File srcDir, File destDir) throws IOException {
		File[] children = srcDir.listFiles();
		if (children != null) {
			for (File child : children) {
				File destChild = new File(destDir, child.getName());
				if (child.isDirectory()) {
					destChild.mkdirs();
					if (!destChild.exists()) {
						throw new IOException("Could not create destination directory, " + destChild + ".");
					}
					copyDir(child, destChild);
				} else {
					copyFile(child, destChild);
				}
			}
		}
	}

	private void copyFile(File srcFile, File destFile) throws IOException {
		InputStream srcStream = new BufferedInputStream(new FileInputStream(srcFile));
		try {
			OutputStream destStream = new BufferedOutputStream(new FileOutputStream(destFile));
			try {
				int bytesRead;
				byte[] buffer = new byte[32768];
				while ((bytesRead = srcStream.read(buffer)) > -1) {
					destStream.write(buffer, 0, bytesRead);
				}
			} finally {
				destStream.close();
			}
		} finally {
			srcStream.close();
		}
	}
	
	/**
	 * Only "tgz" is handled as tar+gzip; every other type, "exe" included, is read as a zip.
	 */
	private void extract(File zipFile, String type, File destDir, Map<String, Integer> fileModes, SubMonitor monitor) throws IOException {
		if ( "tgz".equals( type ) ) {
			extractTgz(zipFile, destDir, fileModes, monitor );
		} else {
			extractZip( zipFile, destDir, monitor );
		}
	}

	/**
	 * Unpacks a zip through resolveInside, so no entry can land outside destDir. Progress is
	 * reported by bytes read from the file.
	 */
	private void extractZip( File zipFile, File destDir, SubMonitor monitor ) throws IOException {
		InputStream srcStream = new BufferedInputStream(new MonitorInputStream(new FileInputStream(zipFile), monitor, (int)zipFile.length()));
		try {
			ZipInputStream zipStream = new ZipInputStream(srcStream);
			byte[] buffer = new byte[16384];
			for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null;) {
				String processedName = entry.getName();
				// A top-level "pulse-installer-<version>-..." folder also tells the version; its
				// name is cut at the first separator.
				if ( processedName.startsWith( "pulse-installer-" ) ) {
					discoverVersion( processedName );
					
					int slashIndex = processedName.indexOf( '/' );
					int backslashIndex = processedName.indexOf( '\\' );
					int offset = Math.max( slashIndex, backslashIndex );
					
					processedName = processedName.substring( offset );
				}
				
				File destFile = resolveInside( destDir, processedName );
				if ( entry.isDirectory() ) {
					destFile.mkdirs();
				} else {
					destFile.getParentFile().mkdirs();
					OutputStream destStream = new BufferedOutputStream( new FileOutputStream( destFile ) );
					try {
						int bytesRead;
						while (( bytesRead = zipStream.read( buffer ) ) >= 0) {
							destStream.write(buffer, 0, bytesRead);
						}
					} finally {
						destStream.close();
					}
				}
				// Entry times are restored only when known; ZipEntry reports -1 when absent.
				long lastModified = entry.getTime();
				if ( lastModified > 0 ) {
					destFile.setLastModified( lastModified );
				}
			}
		} finally {
			srcStream.close();
		}
	}

	/**
	 * Like extractZip for tar+gzip, but it also records every entry's Unix mode under its path
	 * without the top-level "pulse-installer-..." folder, so compressTgz can restore modes.
	 */
	private void extractTgz(File file, File destDir, Map<String, Integer> fileModes, SubMonitor monitor) throws IOException {
		InputStream srcStream = new BufferedInputStream(new MonitorInputStream(new FileInputStream(file), monitor, (int)file.length()));
		try {
			TarInputStream tarStream = new TarInputStream( new GZIPInputStream(srcStream) );
			byte[] buffer = new byte[16384];
			for (TarEntry entry; (entry = tarStream.getNextEntry()) != null;) {
				String processedName = entry.getName();
				if ( processedName.startsWith( "pulse-installer-" ) ) {
					discoverVersion( processedName );
					
					int slashIndex = processedName.indexOf( '/' );
					int backslashIndex = processedName.indexOf( '\\' );
					int offset = Math.max( slashIndex, backslashIndex );
					
					// Keeps the text after the first separator, e.g.
					// "pulse-installer-2.1.0-linux-gtk-x86/plugins/a.jar" gives "plugins/a.jar".
					processedName = processedName.substring( offset + 1 );
				}
				File destFile = resolveInside( destDir, processedName );
				
				fileModes.put(processedName, entry.getMode());
				
				if ( entry.isDirectory() ) {
					destFile.mkdirs();
				} else {
					destFile.getParentFile().mkdirs();
					OutputStream destStream = new BufferedOutputStream( new FileOutputStream( destFile ) );
					try {
						int bytesRead;
						while (( bytesRead = tarStream.read( buffer ) ) >= 0) {
							destStream.write(buffer, 0, bytesRead);
						}
					} finally {
						destStream.close();
					}
				}
				Date lastModified = entry.getModTime();
				if ( lastModified != null ) {
					destFile.setLastModified( lastModified.getTime() );
				}
			}
		} finally {
			srcStream.close();
		}
	}

	/**
	 * Rejects entries whose canonical path leaves baseDir, e.g. base "/w" with entry "../x"
	 * resolves to "/x" and throws IOException. A trailing separator is added to the base first, so
	 * "/w2" does not pass as inside "/w".
	 */
	private static File resolveInside(File baseDir, String entryName) throws IOException {
		File target = new File( baseDir, entryName );
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		if ( ! targetPath.equals( basePath ) && ! targetPath.startsWith( basePrefix ) ) {
			throw new IOException( "Entry is outside of the target directory: " + entryName );
		}
		return target;
	}

	/**
	 * Runs the bundled 7za with "a -t7z -mx=9 -ms=off" to add args (paths relative to destDir) to
	 * destFile. It echoes the merged output, waits and prints the exit code, then deletes the
	 * extracted executable.
	 */
	private void compress7zip(File destFile, File destDir, String... args) throws IOException, InterruptedException {
		File exeFile = prepare7zipExecutable();
		try {
			ProcessBuilder compressProcess = new ProcessBuilder();
			List<String> command = new ArrayList<String>();
			command.add( exeFile.getAbsolutePath() );
			command.add( "a" );
			command.add( "-t7z" );
			command.add( "-mx=9" );
			command.add( "-ms=off" );
			command.add( destFile.getAbsolutePath() );
			command.addAll( Arrays.asList( args ) );
			compressProcess.command(command);
			compressProcess.directory( destDir );
			compressProcess.redirectErrorStream( true );
			Process status = compressProcess.start();
			InputStream stdout = status.getInputStream();
			int c;
			while ( ( c = stdout.read() ) > 0 ) {
				System.out.print( (char)( 0xff & c ) );
			}
			status.waitFor();
			System.out.println( "Exit code [" + status.exitValue() + "]" );
		} finally {
			exeFile.delete();
		}
	}
	
	/**
	 * Only "tgz" produces tar+gzip; every other type produces a zip.
	 */
	private void compress(File zipFile, String type, File sourceFile, Map<String, Integer> fileModes, PropertyScope scope, SubMonitor multiMonitor) throws Exception {
		if ( "tgz".equals( type ) ) {
			compressTgz(zipFile, sourceFile, fileModes, scope, multiMonitor );
		} else {
			compressZip(zipFile, sourceFile, scope, multiMonitor);
		}
	}

	/**
	 * Zips the contents of sourceRoot, not the root itself, with one progress unit per file or
	 * folder. Directory entries end in "/" and entry times follow the files' modification times.
	 */
	private void compressZip(File targetFile, File sourceRoot, PropertyScope scope, SubMonitor multiMonitor) throws Exception {
    	List<File> files = new ArrayList<File>();
    	discoverFiles(sourceRoot, files);
		files.remove( sourceRoot );
		
		multiMonitor.beginTask("compressing", files.size());

		targetFile.getParentFile().mkdirs();
		ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
		try {
			byte[] buffer = new byte[16384];
			for (File file : files) {
				String relativeName = buildName(file, sourceRoot, "");
				ZipEntry zipEntry = new ZipEntry(relativeName);
				zipEntry.setTime( file.lastModified() );
				if (file.isDirectory()) {
					output.putNextEntry(zipEntry);
					output.closeEntry();
				} else {
					zipEntry.setSize(file.length());
					output.putNextEntry(zipEntry);
					InputStream input = new BufferedInputStream(new MonitorInputStream(new FileInputStream(file), multiMonitor.newChild( 1 ), (int)file.length()));
					try {
						int bytesRead;
						while ((bytesRead = input.read(buffer)) >= 0) {
							output.write(buffer, 0, bytesRead);
						}
					} finally {
						input.close();
					}
					output.closeEntry();
				}
			}
		} finally {
			multiMonitor.done();
			output.close();
		}
	}

	/**
	 * Tars and gzips sourceRoot under a top folder named after the output without its extension,
	 * e.g. "acme-2.1.0-linux-gtk-x86.tgz" gives "acme-2.1.0-linux-gtk-x86/".
	 */
	private void compressTgz(File targetFile, File sourceRoot, Map<String, Integer> fileModes, PropertyScope scope, SubMonitor monitor) throws Exception {
    	List<File> files = new ArrayList<File>();
    	discoverFiles(sourceRoot, files);
		files.remove( sourceRoot );
		
		monitor.beginTask("compressing", files.size());

		String tarName = targetFile.getName();
		String tarBase = tarName.substring( 0, tarName.lastIndexOf( '.' ) ) + "/";
		
		TarOutputStream output = new TarOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile))));
		// GNU long-name mode lets entry paths exceed the classic 100-character tar name limit.
		output.setLongFileMode(TarOutputStream.LONGFILE_GNU);
		try {
			// create base folder
			output.putNextEntry(new TarEntry(tarBase));
			byte[] buffer = new byte[16384];
			for (File file : files) {
				String relativeName = buildName(file, sourceRoot, tarBase);
				TarEntry tarEntry = new TarEntry(relativeName);
				tarEntry.setModTime( file.lastModified() );
				if (file.isDirectory()) {
					output.putNextEntry(tarEntry);
					output.closeEntry();
				} else {
					tarEntry.setSize(file.length());
					
					// Modes are looked up without the top folder, matching the keys recorded by
					// extractTgz and renamed in process; files without a recorded mode keep the
					// tar default.
					Integer fileMode = fileModes.get(buildName(file, sourceRoot, ""));
					if ( fileMode != null ) {
						tarEntry.setMode(fileMode);
					}
					
					output.putNextEntry(tarEntry);
					InputStream input = new BufferedInputStream(new MonitorInputStream(new FileInputStream(file), monitor.newChild( 1 ), (int)file.length()));
					try {
						int bytesRead;
						while ((bytesRead = input.read(buffer)) >= 0) {
							output.write(buffer, 0, bytesRead);
						}
					} finally {
						input.close();
					}
					output.closeEntry();
				}
			}
		} finally {
			monitor.done();
			output.close();
		}
	}

	/**
	 * Path of file relative to sourceRoot with forward slashes and a trailing "/" for directories,
	 * e.g. root "C:\w" and "C:\w\plugins\a.jar" give "plugins/a.jar".
	 */
	private String buildName(File file, File sourceRoot, String prefix) {
		String relativeName = file.getAbsolutePath().substring( sourceRoot.getAbsolutePath().length() + 1 );
		if ( file.isDirectory() ) {
			relativeName += "/";
		}
		return (prefix + relativeName).replace('\\', '/');
	}

	/**
	 * Pre-order walk, so each directory is listed before its contents, which the archivers need to
	 * emit folder entries first.
	 */
	private void discoverFiles(File source, List<File> files) {
		files.add( source );
		if ( source.isDirectory() ) {
			for ( File child : source.listFiles() ) {
				discoverFiles( child, files );
			}
		}
	}

	/**
	 * Sets the version from an entry name only while it is still the sentinel, so the first valid
	 * one wins. For example "pulse-installer-2.1.0.v2-win32/..." gives "2.1.0.v2"; text that is
	 * not an OSGi version is ignored.
	 */
	private void discoverVersion(String processedName) {
		if ( ! version.equals( "0.0.0" ) ) {
			return;
		}

		if ( processedName.startsWith( "pulse-installer-" ) ) {
			processedName = processedName.substring( "pulse-installer-".length() );
		}

		int dashIndex = processedName.indexOf( '-' );
		if ( dashIndex == -1 ) {
			return;
		}
		
		String sourceVersion = processedName.substring( 0, dashIndex );
		try {
			Version v = new Version( sourceVersion );
			version = v.toString();
		} catch ( IllegalArgumentException e ) {
			// ignore
		}
	}

	private void lookupVersionFromPlugin( File targetFolder ) {
		File pluginsFolder = new File( targetFolder, "plugins" );
		// Example: "com.privavik.pulse2.client.common.exec_2.1.0.v2.jar" gives "2.1.0.v2". The
		// first match in listing order wins.
		for ( File plugin : pluginsFolder.listFiles() ) {
			String name = plugin.getName();
			String coreName = "com.privavik.pulse2.client.common.exec_";
			if ( name.startsWith( coreName ) ) {
				String version = name.substring( name.indexOf( '_' ) + 1 );
				if ( version.endsWith( ".jar" ) ) {
					version = version.substring( 0, version.length() - 4 );
				}
				this.version = version;
				break;
			}
		}
	}

	/**
	 * Finds the TARGET_OS row for ws, os, arch and type. Strict mode returns the single file in
	 * folder named "<prefix>-...-<suffix>.<type>" and throws FileNotFoundException for none or
	 * several. Otherwise it builds "<prefix>-<version>-<suffix>.<type>", e.g.
	 * "acme-2.1.0-win32.zip". An unmatched combination throws IllegalStateException.
	 */
	private File getInstallerFile(
			File folder,
			String prefix,
			String os, 
			String arch,
			String ws,
			String type,
			boolean strict) throws IOException {
		for (String[] target : TARGET_OS) {
			if (target[0].equals(ws)
					&& target[1].equals(os)
					&& (target[2] == null || target[2].equals(arch))
					&& target[2 + 1].equals(type)) {
				final String startsWith = prefix + "-";
				final String endsWith = "-" + target[2 + 2] + "." + type;
				if (strict) {
					File[] files = folder.listFiles( new FilenameFilter(){
						public boolean accept(File dir, String name) {
							if (name.startsWith(startsWith) &&
								name.endsWith(endsWith))
								return true;
							
							return false;
						}
					});
					if (files.length == 0)
						throw new FileNotFoundException("No match for " + startsWith + "..." + endsWith + " in " + folder.getAbsolutePath());
					if (files.length > 1)
						throw new FileNotFoundException("Multiple matches for " + startsWith + "..." + endsWith + " in " + folder.getAbsolutePath());
					return files[0];
				}
				else {
					return new File( folder, startsWith + version + endsWith);
				}
			}
		}
		
		throw new IllegalStateException("Unexpected OS/Arch pair: " + os + "/" + arch + "/" + ws);
	}

	/**
	 * Deletes recursively with one progress unit per direct child; results of delete are not
	 * checked.
	 */
	private void delete(File folder, SubMonitor monitor) {
		if ( folder.isDirectory() ) {
			File[] files = folder.listFiles();
			monitor.beginTask( "deleting children", files.length );
			for ( File file : files ) {
				delete( file, monitor.newChild( 1 ) );
			}
		}
		folder.delete();
	}

	private File getConfigIniFile(File installerFolder, String os) {
		return new File( installerFolder, "configuration/config.ini" );
	}
	

	/**
	 * True when the name equals an installer constant or starts with a prefix or localizable
	 * constant.
	 */
	private boolean isApplicableToInstaller(String propertyName) {
		if ( propertyConstants.contains( propertyName ) ) {
			return true;
		}
		for ( String s : propertyPrefixes ) {
			if ( propertyName.startsWith( s ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the template line by line, replacing "[prop:key]" with the property value, or "{key}"
	 * when absent. For example "[prop:a.b]" with a.b=x gives "x". The search resumes at the
	 * replaced position, so a value that itself contains "[prop:" is expanded too; an unclosed
	 * placeholder ends processing of that line.
	 */
	private void copyAndReplace(File templateFile, File destinationFile, Properties props) throws Exception {
		BufferedReader reader = new BufferedReader( new FileReader( templateFile ) );
		try {
			PrintWriter writer = new PrintWriter( new BufferedWriter( new FileWriter( destinationFile ) ) );
			try {
				String line;
				while ( ( line = reader.readLine() ) != null ) {
					// make replacements based on properties
					int braceStart = 0;
					while ( ( braceStart = line.indexOf( "[prop:", braceStart ) ) != -1 ) {
						int braceEnd = line.indexOf( ']', braceStart );
						if ( braceEnd == -1 ) {
							break;
						}
						String propKey = line.substring( braceStart + 6, braceEnd );
						String newValue = props.getProperty( propKey, "{" + propKey + "}" );
						line = line.substring( 0, braceStart ) + newValue + line.substring( braceEnd + 1 );
					}
					writer.println( line );
				}
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Copies "resources/<name>" from this bundle into a new temp file, deleting it again if the
	 * copy fails; callers own and delete the returned file.
	 */
	private File lookupResource(String resourceName) throws Exception {
		File tempFile = File.createTempFile( "pulse-buildinstaller", "tmp" );
		try {
			Bundle ourBundle = Platform.getBundle( "com.privavik.pulse2.tools.brandinstalls" );
			URL url = ourBundle.getEntry( "resources/" + resourceName );
			if ( url == null ) {
				throw new FileNotFoundException( resourceName );
			}
			InputStream input = url.openStream();
			byte[] buffer = new byte[ 16384 ];
			FileOutputStream output = new FileOutputStream( tempFile );
			try {
				int bytesRead;
				while ( ( bytesRead = input.read( buffer ) ) >= 0 ) {
					output.write( buffer, 0, bytesRead );
				}
			} finally {
				output.close();
				input.close();
			}
		} catch ( Exception e ) {
			tempFile.delete();
			throw e;
		}
		
		return tempFile;
	}

	/**
	 * Exactly one branding fragment jar must exist in the plugins folder; zero or several stop the
	 * build.
	 */
	private File findBrandingJar( File installerFolder ) {
		File pluginsFolder = new File( installerFolder, "plugins" );
		File[] files = pluginsFolder.listFiles( new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith("com.privavik.pulse2.client.installer.branding_")) {
					return true;
				}
				return false;
			}
		} );
		if ( files.length == 0 ) {
			throw new IllegalStateException( "could not find branding fragment in source installer; unable to proceed" );
		} else if ( files.length > 1 ) {
			throw new IllegalStateException( "more than one branding fragment located in source installer; unable to proceed" );
		}
		return files[ 0 ];
	}

	/**
	 * Rewrites the jar by renaming it to ".old", copying every entry back and then adding one
	 * entry per image named by its signature; the ".old" copy is deleted only after success. An
	 * image name matching an existing entry makes ZipOutputStream throw a ZipException.
	 */
	private void addImagesToBranding(File jarFile, Map<String, byte[]> images, String brandedInstallerId) throws Exception {
		File tempFile = new File( jarFile.getAbsolutePath() + ".old");
		jarFile.renameTo( tempFile );
		
		ZipOutputStream output = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( jarFile ) ) );
		try {
			byte[] buffer = new byte[ 16384 ];
			ZipInputStream zipInput = new ZipInputStream( new BufferedInputStream( new FileInputStream( tempFile ) ) );
			try {
				for ( ZipEntry entry; ( entry = zipInput.getNextEntry() ) != null; ) {
					ZipEntry newEntry = new ZipEntry( entry.getName() );
					newEntry.setTime( entry.getTime() );
					if ( entry.isDirectory() ) {
						output.putNextEntry( newEntry );
						output.closeEntry();
					} else {
						if ( entry.getSize() > 0 ) {
							newEntry.setSize( entry.getSize() );
						}
						output.putNextEntry( newEntry );
						
						int bytesRead;
						while ( ( bytesRead = zipInput.read( buffer ) ) >= 0 ) {
							output.write( buffer, 0, bytesRead );
						}
						output.closeEntry();
					}
				}
			} finally {
				zipInput.close();
			}
			
			for ( String name : images.keySet() ) {
				byte[] content = images.get( name );
				ZipEntry newEntry = new ZipEntry( name );
				newEntry.setSize( content.length );
				output.putNextEntry( newEntry );
				output.write( content );
				output.closeEntry();
			}
		} finally {
			output.close();
		}
		
		tempFile.delete();
	}

	/**
	 * Major, minor and micro only, e.g. "2.1.0.v2" gives "2.1.0"; a version OSGi cannot parse
	 * throws IllegalArgumentException.
	 */
	private String getBaseVersion() {
		Version v = new Version( version );
		return "" + v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
	}

	@SuppressWarnings("unchecked")
	private Properties loadExistingProps(PropertyScope scope) {
		Properties result = new SortedProperties();
		for ( String propertyName : (Set<String>) (Set<?>) PropertyServices.getPropertyNames( scope ) ) {
			if ( ! PropertyServices.isImageProperty( propertyName, scope ) ) {
				result.put( propertyName, PropertyServices.getPropertyValueAsString( propertyName, scope ) );
			}
		}
		return result;
	}

    /**
     * Scans the constant interfaces for public static final String fields whose PropertyMeta marks
     * them as installer properties. Every such name goes to propertyConstants, and prefix or
     * localizable ones also to propertyPrefixes; fields that cannot be read are skipped.
     */
    private void initInstallerProperties() {
    	for ( Class<?> clazz : AllConstantInterfaces.CONSTANTIFS ) {
    	    for (Field field: clazz.getFields()) {
    	        if (field.getType().equals(String.class)) {
    	            int modifiers = field.getModifiers();
    	            // only pick the final public static fields
    	            if ((Modifier.FINAL & modifiers) != 0 &&
    	                (Modifier.STATIC & modifiers) != 0 &&
    	                (Modifier.PUBLIC & modifiers) != 0) {
    	            	
    	                PropertyMeta propMeta = field.getAnnotation(PropertyMeta.class);
    	                if ( propMeta != null && propMeta.installer()) {
    			            try {
    			                String propName = (String) field.get(null);
    	                        if (propMeta.prefix() || propMeta.localizable())
    	                            propertyPrefixes.add(propName);

    	                        propertyConstants.add( propName );
    			            } catch (Throwable t) {
    			            }
    	                    
    	                }
    	            }
    	        }
    	    }
    	}
	}

	/**
	 * Replaces, rather than extends, the list; prepareDynamicOfflineResponse later replaces it
	 * again.
	 */
	public void addDirectBundleRepositories( List<?> urls ) throws URISyntaxException {
		directBundleRepositories = toURIs( urls );
	}

	public void addExtraArtifactRepositories( List<?> urls ) throws URISyntaxException {
		extraArtifactRepositories = toURIs( urls );
	}

	public void addDirectMetadataRepositories( List<?> urls ) throws URISyntaxException {
		directMetadataRepositories = toURIs( urls );
	}

	/**
	 * Accepts String, URL and URI entries, normalizing each; entries of any other type are
	 * skipped.
	 */
	private List<URI> toURIs(List<?> urls) throws URISyntaxException {
		List<URI> result = new ArrayList<URI>();
		for ( Object entry : urls ) {
			if ( entry instanceof String ) {
				result.add( PulseURIUtil.normalize( URIUtil.fromString( (String) entry ) ) );
			} else if ( entry instanceof URL ) {
				result.add( PulseURIUtil.normalize( URIUtil.toURI( (URL)entry ) ) );
			} else if ( entry instanceof URI ) {
				result.add( PulseURIUtil.normalize( (URI)entry ) );
			}
		}
		return result;
	}

	/**
	 * Downloads the best descriptor of each wanted artifact key from all direct and mapped bundle
	 * repositories. A null missingArtifacts means every key, and every downloaded or
	 * already-present key is removed from it. Artifact index files of each repository are copied
	 * as well.
	 */
	public void downloadArtifacts( Set<IArtifactKey> missingArtifacts, IArtifactRepository offlineArtifactRepository, SubMonitor multiMonitor ) throws BundleException, IOException {
		// process all descriptors to download
		IArtifactRepositoryManager manager = P2Provider.service( IArtifactRepositoryManager.class );
		multiMonitor.beginTask( "Downloading artifacts.", directBundleRepositories.size() * 2 );
		
		// collect up the repositories with the mapped metadata repository URL being preferred
		Map<URI, URI> repositories = new HashMap<URI, URI>();
		if ( directBundleRepositories != null ) {
			for ( URI direct : directBundleRepositories ) {
				repositories.put( direct, direct );
			}
		}
		if ( mappedBundleRepositories != null  ) {
			repositories.putAll( mappedBundleRepositories );
		}
		
		boolean useOptimizedSite = PropertyServices.getBooleanProperty( "com.privavik.pulse.client.use.optimized.update.site.meta", new SystemOverrideScope(), true );
		if ( useOptimizedSite ) {
			// prefetch the update site metadata
			Set<URI> directBundleUrls = repositories.keySet();
			
			UpdateSitesCacheService.getInstance().refreshIfNeeded( directBundleUrls.toArray( new URI[ directBundleUrls.size() ] ), false, multiMonitor.newChild( 60 ) );
		}
		
		// collect up the needed downloads
		Map<String, IArtifactDescriptor> downloadDescriptors = new HashMap<String, IArtifactDescriptor>();
		for ( Map.Entry<URI, URI> entry : repositories.entrySet() ) {
			URI uri = entry.getKey();
			// Unavailable repositories are logged and skipped rather than failing the build.
			IArtifactRepository directBundleRepository = getRepository( manager, uri, multiMonitor.newChild( 1 ) );
			if ( directBundleRepository == null ) {
				continue;
			}
			
			Collection<IArtifactKey> keys = getArtifactKeys( directBundleRepository );
			if ( keys == null ) { 
				continue;
			}
			
			URI contentUri = PulseURIUtil.normalize( repositories.get( uri ) );
			// Copies the repository's artifacts index, stored under the content URI that will
			// appear in the offline index.
			copyMetadata( artifactSuffixes, uri, contentUri );
			
			for ( IArtifactKey key : keys ) {
				if ( missingArtifacts != null ) {
					if ( ! missingArtifacts.contains( key ) ) {
						// this one isn't needed
						continue;
					}
				}
				IArtifactDescriptor[] artifactDescriptors = directBundleRepository.getArtifactDescriptors( key );
				for ( IArtifactDescriptor artifactDescriptor : artifactDescriptors ) {
					// The canonical descriptor of the blueprint JRE is remembered even when
					// another descriptor of it wins below.
					if ( bundleJREArtifact != null && artifactDescriptor.getArtifactKey().equals( bundleJREArtifact ) ) {
						if ( isCanonical( artifactDescriptor ) ) {
							blueprintJREArtifactDescriptor = artifactDescriptor;
						}
					}
					if ( ! isProcessable( artifactDescriptor ) ) { 
						continue;
					}
					
					// Keeps one descriptor per key, replacing it whenever isBetter prefers the new
					// one.
					IArtifactDescriptor existingDescriptor = downloadDescriptors.get( toString( key ) );
					if ( existingDescriptor == null || isBetter( artifactDescriptor, existingDescriptor ) ) {
						downloadDescriptors.put( toString( key ), artifactDescriptor );
					}
				}
			}
		}
		
		multiMonitor.worked( downloadDescriptors.size() );

		// perform the actual download work
		for ( IArtifactDescriptor descriptor : downloadDescriptors.values() ) {
			// skip any that have already been downloaded
			IArtifactKey key = descriptor.getArtifactKey();
			// Artifacts already inside the installer are not downloaded but still count as found.
			if ( offlineArtifactRepository == null || ! offlineArtifactRepository.contains( key ) ) {
				downloadDescriptor( descriptor, multiMonitor.newChild( 1 ) );
			}
			if ( missingArtifacts != null ) {
				missingArtifacts.remove( key );
			}
		}

		multiMonitor.done();
	}

	private String toString(IArtifactKey key) {
		return key.toExternalForm();
	}

	/**
	 * A descriptor qualifies when its file location can be found, from the repository's
	 * "artifact.reference" property or the simple repository layout. It must also need no
	 * processing steps or be in "packed" format.
	 */
	private boolean isProcessable(IArtifactDescriptor descriptor) {
		URI location = null;
		try {
			if ( descriptor instanceof ArtifactDescriptor ) {
				String reference = ((ArtifactDescriptor)descriptor).getRepository().getProperty( "artifact.reference" );
				if ( reference != null ) {
					location = URIUtil.fromString( reference );
				}
			}
			if ( location == null && descriptor.getRepository() instanceof SimpleArtifactRepository ) {
				location = ((SimpleArtifactRepository)descriptor.getRepository()).getLocation( descriptor );
			}
			if ( location == null ) {
				return false;
			}
		} catch ( URISyntaxException e ) {
			return false;
		}
		if ( descriptor.getProcessingSteps() == null || descriptor.getProcessingSteps().length == 0 ) {
			// nothing to do if there are no processing steps defined
			return true;
		}
		// cannot handle any processing steps other than pack at this time
		return "packed".equals( descriptor.getProperty( "format" ) );
	}

	/**
	 * Prefers the canonical descriptor of the JRE artifact, then the smaller known download size.
	 * Equal sizes go to the repository with the greater location URI. For example, test 500
	 * against current 800 is better; test 0 against 800 is not; anything against a current size of
	 * 0 is better.
	 */
	private boolean isBetter(IArtifactDescriptor test, IArtifactDescriptor current) {
		if ( bundleJREArtifact != null && test.getArtifactKey().equals( bundleJREArtifact ) ) {
			if ( isCanonical( test ) ) {
				// we always want the canonical descriptor
				return true;
			}
			if ( isCanonical( current ) ) {
				// keep canonical descriptor
				return false;
			}
		}
		
		// lower download cost is always better
		long testLength = getSize( test );
		long currentLength = getSize( current );
		if ( testLength == currentLength ) {
			// pick a winner by repository location
			if ( test.getRepository().getLocation().compareTo( current.getRepository().getLocation() ) > 0 ) {
				return true;
			} else {
				return false;
			}
		} else {
			if ( currentLength == 0 || ( testLength > 0 && testLength < currentLength ) ) { 
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean isCanonical(IArtifactDescriptor test) {
		if ( test.getProcessingSteps() == null || test.getProcessingSteps().length == 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Sizes come from "download.size" and count as 0 when absent; a non-numeric value throws
	 * NumberFormatException.
	 */
	private long getSize(IArtifactDescriptor test) {
		String cacheSize = test.getProperty( "download.size" );
		if ( cacheSize != null ) {
			return Long.parseLong( cacheSize );
		}
		return 0;
	}

	/**
	 * Downloads one descriptor into "artifacts/classifier_id_version" of the offline work folder,
	 * once per location. Local "file" URIs are copied and others fetched over HTTP. For the
	 * blueprint JRE, the file is then moved to a temp file for the exe instead of staying in the
	 * offline content.
	 */
	private void downloadDescriptor( IArtifactDescriptor descriptor, SubMonitor multiMonitor ) throws IOException {
		multiMonitor.beginTask( "Downloading descriptor " + descriptor, 1 );
		URI location = null;
		try {
			if ( descriptor instanceof ArtifactDescriptor ) {
				String reference = ((ArtifactDescriptor)descriptor).getRepository().getProperty( "artifact.reference" );
				if ( reference != null ) {
					location = URIUtil.fromString( reference );
				}
			}
			if ( location == null && descriptor.getRepository() instanceof SimpleArtifactRepository ) {
				location = ((SimpleArtifactRepository)descriptor.getRepository()).getLocation( descriptor );
			}
			if ( location == null ) {
				throw new IllegalArgumentException( "Could not determine the location of " + descriptor );
			}
		} catch ( URISyntaxException e ) {
			getLogger().log( Level.SEVERE, "Could not parse URL: " + location, e );
			return;
		}
		
		if ( artifactsProcessed.contains( location ) ) {
			// we only need to download a particular artifact once
			return;
		}
		
		// The JRE descriptor is left out of artifacts.xml, because its file is removed from the
		// offline content below.
		if ( blueprintJREArtifactDescriptor != descriptor ) {
			artifactDescriptors.add( descriptor );
		}
		
		artifactsProcessed.add( location );
		if ( "file".equals( location.getScheme() ) ) {
			if ( ! downloadLocalArtifact( location, descriptor.getArtifactKey(), multiMonitor.newChild( 1 ) ) ) {
				throw new FileNotFoundException( URIUtil.toUnencodedString( location ) );
			}
		} else {
			if ( ! downloadRemoteArtifact( location, descriptor.getArtifactKey(), format( descriptor ), multiMonitor.newChild( 1 ) ) ) {
				if ( ! downloadRemoteArtifact( location, descriptor.getArtifactKey(), format( descriptor ), multiMonitor.newChild( 1 ) ) ) {
					throw new FileNotFoundException( URIUtil.toUnencodedString( location ) );
				}
			}
		}
		
		// Identity comparison with the descriptor chosen in downloadArtifacts.
		if ( blueprintJREArtifactDescriptor == descriptor ) {
			IArtifactKey jreKey = descriptor.getArtifactKey();
			
			File jreContent = getOfflineFile( "artifacts/" + jreKey.getClassifier() + "_" + jreKey.getId() + "_" + jreKey.getVersion() );
			blueprintJRETemporary = getTemporaryOfflineFile();

			FileInputStream input = new FileInputStream( jreContent );
			try {
				FileOutputStream output = new FileOutputStream( blueprintJRETemporary );
				try {
					StreamServices.copy( input, output );
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
			
			jreContent.delete();
		}
		
		multiMonitor.done();
	}

	/**
	 * Format used in cache file names, "canonical" when the descriptor has none.
	 */
	private String format(IArtifactDescriptor descriptor) {
		String format = descriptor.getProperty( "format" );
		if ( format == null ) {
			format = "canonical";
		}
		return format;
	}

	/**
	 * The repository is removed from the manager right after loading, so the manager's list of
	 * known repositories does not keep it.
	 */
	private IArtifactRepository getRepository( IArtifactRepositoryManager manager, URI repositoryUrl, SubMonitor loadMonitor ) {
		try {
			IArtifactRepository repository = manager.loadRepository( repositoryUrl, loadMonitor );
			manager.removeRepository( repositoryUrl );
			return repository;
		} catch ( ProvisionException e ) {
			getLogger().log( Level.SEVERE, "Skipping artifact repository at " + repositoryUrl + "; not available" );
			return null;
		}
	}
	
	private IMetadataRepository getRepository(IMetadataRepositoryManager manager, URI repositoryUrl, SubMonitor loadMonitor) {
		try {
			IMetadataRepository repository = manager.loadRepository( repositoryUrl, loadMonitor );
			manager.removeRepository( repositoryUrl );
			return repository;
		} catch ( ProvisionException e ) {
			getLogger().log( Level.SEVERE, "Skipping metadata repository at " + repositoryUrl + "; not available" );
			return null;
		}
	}
	
	private Logger getLogger() {
		return Logger.getLogger( BuildBrandedInstaller.class.getName() );
	}


	/**
	 * Streams the URL into content-addressed storage for the entry, using the server's
	 * Last-Modified value; failures are logged and rethrown as RuntimeException, so a false return
	 * never happens.
	 */
	private boolean downloadRemoteArtifact( URI location, OfflineContentEntry offlineContentEntry, SubMonitor multiMonitor ) {
		multiMonitor.beginTask( "Downloading from " + location, 1 );
		try {
			HttpURLConnection connection = (HttpURLConnection)URIUtil.toURL( location ).openConnection();
			connection.connect();
			
			InputStream fromStream = new BufferedInputStream( connection.getInputStream() );
			try {
				copyContent( fromStream, offlineContentEntry, connection.getLastModified() );
			} finally {
				fromStream.close();
			}
		} catch ( IOException e ) {
			getLogger().log( Level.SEVERE, "Could not copy " + location, e );
			throw new RuntimeException( "Could not copy " + location, e );
		} finally {
			multiMonitor.done();
		}

		return true;
	}

	/**
	 * With a cache folder, the file is downloaded into "<name>.incoming" and renamed only after a
	 * complete copy, so an interrupted download never takes the cache name; later builds read the
	 * cached file.
	 */
	private boolean downloadRemoteArtifact( URI location, IArtifactKey key, String format, SubMonitor multiMonitor ) {
		try {
			long length;
			InputStream fromStream;
			
			if ( swCacheDir != null ) {
				File cacheFile = new File( swCacheDir, key.getClassifier() + "_" + key.getId() + "_" + key.getVersion() + "_" + format );
				
				cacheFile.getParentFile().mkdirs();
				if ( ! cacheFile.exists() ) {
					System.out.println( "Downloading " + key.getClassifier() + "/" + key.getId() + "/" + key.getVersion() + "..." );
					multiMonitor.beginTask( "Downloading from " + location, 1 );
					
					HttpURLConnection connection = (HttpURLConnection)URIUtil.toURL( location ).openConnection();
					connection.connect();
					
					length = connection.getContentLength();
					InputStream inStream = new BufferedInputStream( connection.getInputStream() );
					
					File tmpFile = new File( cacheFile.getParentFile(), cacheFile.getName() + ".incoming" );
					try {
						try {
							FileUtils.copyStream( inStream, false, new BufferedOutputStream( new FileOutputStream( tmpFile ) ), true );
							tmpFile.renameTo( cacheFile );
						} finally {
							inStream.close();
						}
					} catch ( IOException e ) {
						tmpFile.delete();
						throw e;
					}
				}
				
				length = cacheFile.length();
				fromStream = new FileInputStream( cacheFile );
			} else {
				multiMonitor.beginTask( "Downloading from " + location, 1 );
				System.out.println( "Downloading " + key.getClassifier() + "/" + key.getId() + "/" + key.getVersion() + "..." );
				
				HttpURLConnection connection = (HttpURLConnection)URIUtil.toURL( location ).openConnection();
				connection.connect();
				
				length = connection.getContentLength();
				fromStream = new BufferedInputStream( connection.getInputStream() );
			}
			
			try {
				copyContent( fromStream, key, length );
			} finally {
				fromStream.close();
			}
		} catch ( IOException e ) {
			getLogger().log( Level.SEVERE, "Could not copy " + location, e );
			throw new RuntimeException( "Could not copy " + location, e );
		} finally {
			multiMonitor.done();
		}

		return true;
	}

	/**
	 * Returns false when the local file is missing or cannot be copied, which downloadDescriptor
	 * turns into FileNotFoundException.
	 */
	private boolean downloadLocalArtifact( URI remoteUri, IArtifactKey key, SubMonitor multiMonitor ) {
		multiMonitor.beginTask( "Copying from " + URIUtil.toUnencodedString( remoteUri ), 1 );
		try {
			File source = URIUtil.toFile( remoteUri );
			if ( ! source.exists() ) {
				return false;
			}

			try {
				InputStream in = new BufferedInputStream( new FileInputStream( source ) );
				try {
					copyContent( in, key, source.lastModified() );
				} finally {
					in.close();
				}
			} catch ( IOException e ) {
				getLogger().log( Level.SEVERE, "Could not copy " + source, e );
				return false;
			}
		} finally {
			multiMonitor.done();
		}
		
		return true;
	}

	/**
	 * "installer-data.offline.work" under the target folder, created on demand by every call.
	 */
	private File getOfflineWorkDir() {
		File contentDir = new File( targetDir, "installer-data.offline.work" );
		if ( ! contentDir.exists() ) {
			contentDir.mkdirs();
		}
		return contentDir;
	}

	/**
	 * Deletes the work folder and its ".tmp" sibling that holds downloads in progress.
	 */
	public void deleteOfflineWorkDir() {
		File contentDir = getOfflineWorkDir();

		if ( contentDir.exists() ) {
			delete( contentDir );
		}
		
		File tmpContentDir = new File( contentDir.getParentFile(), contentDir.getName() + ".tmp" );
		if ( tmpContentDir.exists() ) {
			delete( tmpContentDir );
		}
	}
	
	/**
	 * Recursive delete without progress reporting; failures of individual deletes are ignored.
	 */
	private void delete(File target) {
		File[] files = target.listFiles();
		if ( files != null ) {
			for ( File file : files ) {
				if ( file.isDirectory() ) {
					delete( file );
				} else {
					file.delete();
				}
			}
		}
		target.delete();
	}

	/**
	 * The list holds alternating source and content URLs; see readURLMap.
	 */
	public void addMappedMetadataRepositories( List<?> mapping ) {
		mappedMetadataRepositories = readURLMap( mapping );
	}

	@SuppressWarnings("unchecked")
	public void downloadMetadata(SubMonitor monitor) {
		// consolidate metadata repository urls
		Map<URI, URI> metadataRepositories = new HashMap<URI,URI>();
		if ( directMetadataRepositories != null ) {
			for ( URI direct : directMetadataRepositories ) {
				metadataRepositories.put( direct, direct );
			}
		}
		if ( mappedMetadataRepositories != null ) {
			metadataRepositories.putAll( mappedMetadataRepositories );
		}
		
		// prepare rest of metadata repository urls
		IMetadataRepositoryManager manager = P2Provider.service( IMetadataRepositoryManager.class );
		List<URI> repositoryUrls = new ArrayList<URI>( metadataRepositories.values() );
		// The size is read on each pass, so children appended below are visited too and nested
		// composites expand fully; only the content side (the map values) is loaded.
		for ( int i = 0; i < repositoryUrls.size(); i++ ) {
			URI repoId = PulseURIUtil.normalize( repositoryUrls.get( i ) );
			
			IMetadataRepository repo = getRepository( manager, repoId, monitor.newChild( 1 ) );
			if ( ! (repo instanceof ICompositeRepository) ) {
				continue;
			}
			ICompositeRepository composite = (ICompositeRepository)repo;
			for ( URI element : (List<URI>)composite.getChildren() ) { 
				// we cannot manually create URLs since the composite might have a relative definition
				URI compositeUrl = PulseURIUtil.normalize( URIUtil.makeAbsolute( element, repoId ) );
				if ( ! metadataRepositories.containsKey( compositeUrl ) ) {
					metadataRepositories.put( compositeUrl, compositeUrl );
					repositoryUrls.add( compositeUrl );
				}
			}
		}
	
		monitor.beginTask( "Downloading metadata", metadataRepositories.size() );
		for ( URI repoId : metadataRepositories.keySet() ) {
			repoId = PulseURIUtil.normalize( repoId );
			URI contentUrl = PulseURIUtil.normalize( metadataRepositories.get( repoId ) );
			copyMetadata(metadataSuffixes, repoId, contentUrl);
			monitor.worked( 1 );
		}

		monitor.done();
	}

	private void copyMetadata(List<String> metadataFiles, URI baseURI, URI copyBaseHandle) {
		if ( ! hasSuffix( baseURI, metadataFiles ) ) {
			for ( String suffix : metadataFiles ) {
				if ( downloadMetadata( URIUtil.append( baseURI, suffix ), URIUtil.append( copyBaseHandle, suffix ) ) ) {
					// stop after the first file that could be downloaded
					return;
				}
			}
			return;
		}
		downloadMetadata( baseURI, copyBaseHandle );
	}
	
	/**
	 * True when the last path segment equals one of the given file names.
	 */
	private boolean hasSuffix(URI baseURI, List<String> metadataFiles) {
		if ( baseURI == null ) {
			return false;
		}
		String resource = URIUtil.lastSegment(baseURI);
		
		if ( resource == null ) {
			return false;
		}
		
		for ( String test : metadataFiles ) {
			if ( resource.equals( test ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records an index entry for itemURI and fetches repositoryURI into content storage. 404 or
	 * FileNotFoundException returns false, and other I/O errors are retried for five attempts in
	 * all before IllegalStateException. The entry is added before fetching, so a failed file still
	 * has an entry in contents.
	 */
	private boolean downloadMetadata( URI repositoryURI, URI itemURI ) {
		OfflineContentEntry offlineContentEntry = new OfflineContentEntry( itemURI );
		contents.add( offlineContentEntry );
		
		int retryCount = 5;
		do {
			try {
				URLConnection connection = URIUtil.toURL( repositoryURI ).openConnection();
				long lastModified = connection.getLastModified();
				if ( connection instanceof HttpURLConnection ) {
					if ( ((HttpURLConnection)connection).getResponseCode() == 404 ) {
						return false;
					}
				}
				InputStream fromStream = connection.getInputStream();
				try {
					copyContent( fromStream, offlineContentEntry, lastModified );
				} finally {
					fromStream.close();
				}
	
				// When hostname replacement changes the URI, an alias entry pointing at the same
				// stored file is added, so lookups under either hostname succeed.
				URI normalized = HostnameReplacementServices.replaceHostnameIfNeeded( itemURI );
				if ( ! itemURI.equals( normalized ) ) {
					OfflineContentEntry normalizedEntry = new OfflineContentEntry( normalized );
					contents.add( normalizedEntry );
					normalizedEntry.setLastModified( offlineContentEntry.getLastModified() );
					normalizedEntry.setLength( offlineContentEntry.getLength() );
					normalizedEntry.setLocation( offlineContentEntry.getLocation() );
					normalizedEntry.setState( offlineContentEntry.getState() );
				}
				
				return true;
			} catch ( FileNotFoundException e ) {
				return false;
			} catch ( IOException e ) {
				// retry on I/O failure
				--retryCount;
				if ( retryCount == 0 ) {
					getLogger().log( Level.SEVERE, "Could not copy content from " + repositoryURI, e );
					throw new IllegalStateException( "Could not access content from " + repositoryURI, e );
				}
			}
		} while ( true );
	}

	/**
	 * Stores the stream under "content/<md5 hex>" and fills location, length and modification time
	 * on the entry, marking it AVAILABLE; identical downloads share one stored file.
	 */
	private void copyContent(InputStream fromStream,
			OfflineContentEntry offlineContentEntry, long lastModified) throws IOException {
		File tmp = getTemporaryOfflineFile();

		// copy remote content into temporary file computing md5
		// checksum as we read in the data
		MD5Checksum md5Checksum = new MD5Checksum();
		CheckedOutputStream destStream = new CheckedOutputStream( new BufferedOutputStream( new FileOutputStream( tmp ) ), md5Checksum );
		try {
			StreamServices.copy(fromStream, destStream);
		} finally {
			destStream.close();
		}
		
		String md5Value = CONTENT + md5Checksum.getHexStringValue();
		File masterContent = getOfflineFile( md5Value );
		
		// place of temporary file into the master content
		tmp.renameTo( masterContent );

		offlineContentEntry.setLocation(md5Value);
		offlineContentEntry.setLength( masterContent.length() );
		offlineContentEntry.setLastModified( lastModified );
		masterContent.setLastModified( lastModified );

		offlineContentEntry.setState( OfflineContentEntry.State.AVAILABLE );
	}

	/**
	 * Stores an artifact under "artifacts/classifier_id_version"; the MD5 is computed but the name
	 * does not use it.
	 */
	private void copyContent(InputStream fromStream, IArtifactKey key, long lastModified) throws IOException {
		File tmp = getTemporaryOfflineFile();

		// copy remote content into temporary file computing md5
		// checksum as we read in the data
		MD5Checksum md5Checksum = new MD5Checksum();
		CheckedOutputStream destStream = new CheckedOutputStream( new BufferedOutputStream( new FileOutputStream( tmp ) ), md5Checksum );
		try {
			StreamServices.copy(fromStream, destStream);
		} finally {
			destStream.close();
		}
		
		File masterContent = getOfflineFile( "artifacts/" + key.getClassifier() + "_" + key.getId() + "_" + key.getVersion() );
		
		// place of temporary file into the master content
		tmp.renameTo( masterContent );
	}

	/**
	 * Temp files are named by the current millisecond in the ".tmp" sibling of the work folder,
	 * which is created on demand.
	 */
	private File getTemporaryOfflineFile() {
		File contentDir = getOfflineWorkDir();
		File tmpContentDir = new File( contentDir.getParentFile(), contentDir.getName() + ".tmp" );
		if ( ! tmpContentDir.exists() ) {
			tmpContentDir.mkdirs();
		}
		
		return new File( tmpContentDir, System.currentTimeMillis() + ".tmp" );
	}

	/**
	 * Resolves a path inside the work folder, creating parent folders first.
	 */
	private File getOfflineFile(String relativePath) {
		File target = new File( getOfflineWorkDir(), relativePath );
		File parentDir = target.getParentFile();
		if ( ! parentDir.exists() ) {
			parentDir.mkdirs();
		}
		return target;
	}

	/**
	 * Installs a fresh response set for the product before requesting anything, so entries saved
	 * before a failure stay registered; every failure comes back as a CoreException.
	 */
	public void createResponseCache( String productId, PropertyScope scope, boolean installerOnly, SubMonitor monitor ) throws DisconnectedException, CoreException {
		Comparator<OfflineMaynstallEntry> comparator = new Comparator<OfflineMaynstallEntry>() {
			public int compare(OfflineMaynstallEntry left, OfflineMaynstallEntry right) {
				// Ordered by action name, with ties broken by hash code difference, so several
				// responses for one action can coexist in the set.
				int result = left.getAction().compareTo(right.getAction());
				if(result!=0){
					return result;
				}
				return left.hashCode() - right.hashCode();
			}
		};
		SortedSet<OfflineMaynstallEntry> cachedEntries = new TreeSet<OfflineMaynstallEntry>(comparator);
		maynstallEntries.put( productId, cachedEntries );
		
		// wrap any failure in a CoreException
		try {
			makeRequests( productId, cachedEntries, scope, installerOnly, monitor );
		} catch ( Exception e ) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse2.tools.brandinstalls", "Could not save response.", e ) );
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void makeRequests( String productId, SortedSet<OfflineMaynstallEntry> cachedEntries, PropertyScope scope, boolean installerOnly, SubMonitor multiMonitor ) throws Exception {
		multiMonitor.beginTask( "Making response requests", 11 );
		try {
			MaynstallActionRequest request;
			
			// a public key is needed for credential encoding
			request = getPublicKeyRequest();
			MaynstallActionResponse response = getResponse( request );
			cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( response ), null ) );
			multiMonitor.worked( 1 );

			// the system overrides are needed for anonymous and authenticated workflows
			SystemOverrideScope scopeOverrides = new SystemOverrideScope();
			request = getScopedPropertyRequest( scopeOverrides );
			MaynstallActionResponse scopeResponse = getResponse( request );
			Set criteria = new HashSet<Object>();
			criteria.add( createScopeCriterion( scopeOverrides ) );
			cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( scopeResponse ), criteria ) );
			multiMonitor.worked( 1 );
			
			// Signatures of image properties in the system scope; their bytes are fetched as one
			// binary request and unpacked into "binaryprop/".
			Set<String> systemSignatures = getNeededSignatures(scopeResponse);
			request = createBinaryRequest( scopeResponse, systemSignatures );
			MaynstallBinaryResponse binaryResponse = getBinaryResponse( request );
			saveBinaryCacheEntries( binaryResponse );
			multiMonitor.worked( 1 );

			// next the default installer settings are needed
			InstallerScope installerScope = new InstallerScope( productId );
			request = getScopedPropertyRequest( installerScope );
			scopeResponse = getResponse( request );
			criteria = new HashSet<Object>();
			criteria.add( createScopeCriterion( installerScope ) );
			cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( scopeResponse ), criteria ) );
			multiMonitor.worked( 1 );
			
			Set<String> installerSignatures = getNeededSignatures(scopeResponse);
			installerSignatures.remove(systemSignatures);
			
			request = createBinaryRequest( scopeResponse, installerSignatures );
			binaryResponse = getBinaryResponse( request );
			saveBinaryCacheEntries( binaryResponse );
			multiMonitor.worked( 1 );

			String extAuth = PropertyServices.getBooleanProperty(
					"com.privavik.pulse.common.capability.external.authentication", 
					new SystemOverrideScope(), 
					false
					) ? "true" : "false";
			
			if(!installerOnly && extAuth.equals("false")){
				// if is installerOnly or external auth, then we can't do this stuff
				
				// blueprint and anonymous entries
				String blueprint_id = PropertyServices.getProperty(
						"com.privavik.pulse.installer.associated.blueprint", 
						new InstallerScope( productId ), 
						null
						);
				if ( blueprint_id == null || blueprint_id.length() == 0 ) {
					throw new RuntimeException( "A blueprint id must be specified for offline installers." );
				}
				
				IRealmBlueprint blueprint = getBlueprint(blueprint_id);
				
				if ( blueprint == null ) {
					throw new RuntimeException( "Could not locate blueprint with id " + blueprint_id );
				}

				// Realm of the associated blueprint, or -1 when getRealmId gets no blueprint.
				int realm_id = getRealmId(blueprint);

				// One self-closing element per extra software item, e.g. id 7 gives
				// initial_extra_software with id="7", inserted inside the blueprint element below.
				StringBuffer extraSoftware = new StringBuffer();
				Set<String> initialExtraSoftwareIds = getInitialExtraSoftwareIds(blueprint, scope);
				if ( initialExtraSoftwareIds != null && ! initialExtraSoftwareIds.isEmpty() ) {
					for ( String id : initialExtraSoftwareIds ) {
						RealmSoftware realmSoftware = findRealmSoftware(id, blueprint.getRealm());
						if ( realmSoftware == null ) {
							Logger.getLogger( BuildBrandedInstaller.class.getName() ).severe( "No software with ID: " + id + " found in realm: " + blueprint.getRealm().getRealmId());
							continue;
						}
						extraSoftware.append("<");
						extraSoftware.append("initial_extra_software");
						extraSoftware.append(" ");
						extraSoftware.append("id");
						extraSoftware.append("=\"");
						extraSoftware.append(realmSoftware.getId());
						extraSoftware.append("\" />");
					}
				}

				// MessageFormat fills {0} with the realm id in both attributes, {1} with the
				// blueprint id and {2} with the extra software elements.
				String pattern = "<pulse><session></session><response defaultrealm=\"{0}\" realm_id=\"{0}\" username=\"00000000-0000-0000-0000-000000000000\"><user display_name=\"Anonymous User\" id=\"-1\" is_anonymous=\"true\"/><direct_launch_blueprint><blueprint id=\"{1}\">{2}</blueprint></direct_launch_blueprint></response></pulse>";
				// The realm id is turned into a string first, because MessageFormat would group a
				// raw number, e.g. 1234 as "1,234".
				String anonLoginResponse = MessageFormat.format(pattern, new Object[] { String.valueOf( realm_id ), blueprint_id, extraSoftware.toString() });
				
				MaynstallActionResponse anonResponse = new MaynstallActionResponse();
				// The synthetic response is parsed from its wire form so it can be saved like a
				// server response.
				anonResponse.fromWire(new StringInputStream(anonLoginResponse));
				
				criteria = new HashSet<Object>();
				// Matches the anonymous user id "-1" from the synthetic response.
				criteria.add( new UserAttributeMatchCriterion("id", Integer.toString((UNKNOWN))) );
				cachedEntries.add( new OfflineMaynstallEntry( "loginAnonymously", saveResponse( anonResponse ), criteria ) );
				multiMonitor.worked( 1 );
					
				// actually perform the anonymous login request before retrieving the blueprint
				anonResponse = getResponse( getAnonymousLoginRequest( getPublicKey( response ), blueprint_id, productId ) );

				// blueprint retrieval
				request = getRetrieveBlueprintRequest( blueprint_id );
				anonResponse = getResponse( request );
				criteria = new HashSet<Object>();
				criteria.add( new RootLevelAttributeMatchCriterion( "blueprint_id", blueprint_id ) );
				cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( anonResponse ), criteria ) );

				// catalog
				request = getCatalogRequest( realm_id );
				anonResponse = getResponse( request );
				criteria = new HashSet<Object>();
				criteria.add( new RootLevelAttributeMatchCriterion( "realm_id", String.valueOf( realm_id ) ) );
				cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( anonResponse ), criteria ) );

				// if we're associated with a realm blueprint, pull down those property overrides
				if ( blueprint_id.startsWith( "rb-" ) ) {
					// Drops the "rb-" prefix, e.g. "rb-12" gives realm blueprint 12.
					int realmBlueprintId = Integer.parseInt( blueprint_id.substring( 3 ) );
					RealmBlueprintScope blueprintScope = new RealmBlueprintScope( realmBlueprintId );
					request = getScopedPropertyRequest( blueprintScope );
					scopeResponse = getResponse( request );
					criteria = new HashSet<Object>();
					criteria.add( createScopeCriterion( blueprintScope ) );
					cachedEntries.add( new OfflineMaynstallEntry( request.getAction(), saveResponse( scopeResponse ), criteria ) );
					multiMonitor.worked( 1 );

					Set<String> blueprintSignatures = getNeededSignatures( scopeResponse );
					blueprintSignatures.remove( systemSignatures );
					blueprintSignatures.remove( installerSignatures );

					request = createBinaryRequest( scopeResponse, blueprintSignatures );
					binaryResponse = getBinaryResponse( request );
					saveBinaryCacheEntries( binaryResponse );
					multiMonitor.worked( 1 );
				}
			}
		} finally {
			multiMonitor.done();
		}
	}

	/**
	 * Uses the "::" separated property when non-empty, dropping empty tokens, e.g. "a::::b" gives
	 * {a, b}; otherwise the blueprint's own initial extra software ids.
	 */
	private Set<String> getInitialExtraSoftwareIds(IRealmBlueprint blueprint, PropertyScope scope) {
		Set<String> result = new HashSet<String>();
		
		String property = PropertyServices.getStringProperty( "com.privavik.pulse.installer.initial.extra.software", scope, null );
		if ( property == null || property.length() <= 0 ) {
			result.addAll( blueprint.getInitialExtraSoftwareIds() );
		} else {
			String[] tokens = property.split("::");
			for(int i=0; i<tokens.length; i++){
				String token = tokens[i];
				if(token.length()!=0){
					result.add( token );
				}
			}
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	private RealmSoftware findRealmSoftware(String id, Realm realm) {
		if ( realm == null ) {
			return null;
		}
		RealmSoftware result = null;
		for ( RealmSoftware software : (Set<RealmSoftware>) (Set<?>) realm.getSoftware() ) {
			if ( id.equals( software.getSoftwareId() ) ) {
				result = software;
				break;
			}
		}
		return result;
	}

	private MaynstallActionRequest getCatalogRequest(int realm_id) {
		MaynstallActionRequest request = new MaynstallActionRequest();

		request.setAction("getCatalog");
		Element requestData = request.getRequestData();
		// Client time in milliseconds and the realm id, as the catalog request carries them.
		requestData.setAttribute("client_time", Long.toString(Calendar.getInstance().getTimeInMillis()));
		requestData.setAttribute("realm_id", String.valueOf(realm_id));

		return request;
	}

	private MaynstallActionRequest getRetrieveBlueprintRequest(
			String blueprint_id) {
		MaynstallActionRequest request = new MaynstallActionRequest();
		
		request.setAction("retrieveBlueprintDefinition");
		Element requestData = request.getRequestData();
		requestData.setAttribute("blueprint_id", blueprint_id );
		requestData.setAttribute("offline", "true");
		requestData.setAttribute("installingBlueprint", "true");
		
		return request;
	}

	/**
	 * Unpacks each entry of the binary response into "binaryprop/<entry name>", first checking
	 * with resolveInside that the name stays in that folder.
	 */
	private void saveBinaryCacheEntries(MaynstallBinaryResponse response) throws IOException {
		ZipInputStream input = new ZipInputStream(new BufferedInputStream(response.getInputStream()));
		try {
			byte[] buffer = new byte[ 16384 ];
			File binaryPropDir = new File( getOfflineWorkDir(), "binaryprop" );
			for ( ZipEntry entry; ( entry = input.getNextEntry() ) != null; ) {
				resolveInside( binaryPropDir, entry.getName() );
				File destFile = getOfflineFile( "binaryprop/" + entry.getName() );
				OutputStream output = new BufferedOutputStream( new FileOutputStream( destFile ) );
				try {
					int bytesRead;
					while ( ( bytesRead = input.read( buffer ) ) >= 0 ) {
						output.write( buffer, 0, bytesRead );
					}
				} finally {
					output.close();
				}
			}
		} finally {
			input.close();
		}
	}

	/**
	 * Reads the comma-separated mapping keys, e.g. "a,b", and pairs the source and destination
	 * properties of each key. A key missing either side is logged and left out.
	 */
	public Map<String, String> getHostnamesToReplace(PropertyScope scope) {
		Map<String, String> result = new HashMap<String,String>();
		String keys = PropertyServices.getProperty( "com.privavik.pulse.installer.hostname.mappings", scope, null );
		if ( keys != null ) {
			for ( String key : keys.split(",") ) {
				String sourceKey = "com.privavik.pulse.installer.hostname.mapping.source." + key;
				String hostnameSource = PropertyServices.getProperty( sourceKey, scope, null );
				if ( hostnameSource == null ) {
					getLogger().log( Level.SEVERE, "Hostname mapping source property {0} could not be found.", sourceKey );
				}

				String destinationKey = "com.privavik.pulse.installer.hostname.mapping.destination." + key;
				String hostnameDestination = PropertyServices.getProperty( destinationKey, scope, null );
				if ( hostnameDestination == null ) {
					getLogger().log( Level.SEVERE, "Hostname mapping destination property {0} could not be found.", destinationKey );
				}
				
				if ( hostnameSource != null && hostnameDestination !=  null ) {
					result.put( hostnameSource, hostnameDestination );
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Set<String> getNeededSignatures(MaynstallActionResponse response) {
		Set<String> result = new HashSet<String>();
		Element responseData = response.getResponseData();
		Element propertiesNode = "properties".equals( responseData.getNodeName() ) ? responseData : MaynstallElements.findFirstChild( responseData, "properties" );
		for ( Element node : (Collection<Element>) (Collection<?>) MaynstallElements.findChildren( propertiesNode, "image" ) ) {
			String signature = node.getAttribute( "value" );
			if ( signature != null && signature.length() > 0 ) {
				result.add( signature );
			}
		}
		return result;
	}

	private MaynstallActionRequest createBinaryRequest(MaynstallActionResponse response,
			Set<String> contentSignatures) {
		// Overriding the response class makes the client build a MaynstallBinaryResponse, which
		// getBinaryResponse casts to.
		MaynstallActionRequest request = new MaynstallActionRequest() {
			@SuppressWarnings("rawtypes")
			public Class getResponseClass() {
				return MaynstallBinaryResponse.class;
			}
		};
		
		request.setAction("getBinaryPropertyData");
		Element requestData = request.getRequestData();
		
		String attribValue = toSignaturesString( contentSignatures );
		requestData.setAttribute("neededBinaryData", attribValue);
		
		return request;
	}

	/**
	 * Joins signatures with commas in set iteration order, e.g. {x, y} gives "x,y"; an empty set
	 * gives "".
	 */
	private String toSignaturesString( Set<String> contentSignatures ) {
		StringBuffer result = new StringBuffer();
		for ( String signature : contentSignatures ) {
			if ( result.length() != 0 ) {
				result.append( ',' );
			}
			result.append( signature );
		}
		return result.toString();
	}

	/**
	 * Builds the criterion an offline lookup matches against, using the same ids that
	 * createScopeElement sends for each scope type; other types only match by type name.
	 */
	private ScopeCriterion createScopeCriterion(PropertyScope testedScope) {
		switch ( testedScope.getType() ) {
			case REALM:
				Realm realm = ((RealmScope)testedScope).getRealm();
				return ScopeCriterion.createRealmScope( testedScope.getType().name(),  String.valueOf( realm.getId() ) );
			case SYSTEM_OVERRIDE:
				return ScopeCriterion.createGeneralScope( testedScope.getType().name() );
			case BLUEPRINT:
				return ScopeCriterion.createBlueprintScope( testedScope.getType().name(), String.valueOf( ((RealmBlueprintScope)testedScope).getBlueprintID() ) );
			case MEMBER_BLUEPRINT:
				return ScopeCriterion.createBlueprintScope( testedScope.getType().name(), String.valueOf( ((RealmMemberBlueprintScope)testedScope).getBlueprintID() ) );
			case CUSTOMIZED_BLUEPRINT:
				return ScopeCriterion.createBlueprintScope( testedScope.getType().name(), String.valueOf( ((RealmCustomizedBlueprintScope)testedScope).getBlueprintID() ) );
			case USER:
				return ScopeCriterion.createUserScope( testedScope.getType().name(), String.valueOf( ((UserScope)testedScope).getUser().getId() ) );
			case INSTALLER:
				InstallerScope installerScope = (InstallerScope)testedScope;
				AbstractRealmBlueprint blueprint = installerScope.getBlueprint();
				return ScopeCriterion.createInstallerScope( testedScope.getType().name(), installerScope.getBrandedInstallerId(), blueprint == null ? null : String.valueOf( blueprint.getId() ) );
		}
		return ScopeCriterion.createGeneralScope( testedScope.getType().name() );
	}

	private MaynstallActionRequest getScopedPropertyRequest(PropertyScope scope) {
		MaynstallActionRequest request = new MaynstallActionRequest();

		request.setAction("getScopedProperties");
		Element requestData = request.getRequestData();
		createScopeElement(scope, requestData);

		return request;
	}

	/**
	 * Adds a "scope" element with the type name and the type's id attributes; installer scopes add
	 * "blueprint_id" only when a blueprint is attached.
	 */
	private static void createScopeElement(PropertyScope scope,
			Element requestData) {
		Element scopeElement = MaynstallElements.createElement(requestData, "scope");
		PropertyScopeType type = scope.getType();
		scopeElement.setAttribute("type", type.name());
		switch (type) {
		case REALM:
			String realmId = String.valueOf(((RealmScope)scope).getRealm().getId());
			scopeElement.setAttribute("realm_id", realmId);
			break;
		case BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf( ((RealmBlueprintScope)scope).getBlueprintID() ) );
			break;
		case MEMBER_BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf( ((RealmMemberBlueprintScope)scope).getBlueprintID() ) );
			break;
		case CUSTOMIZED_BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf( ((RealmCustomizedBlueprintScope)scope).getBlueprintID() ) );
			break;
		case USER:
			scopeElement.setAttribute("userId", String.valueOf( ((UserScope)scope).getUser().getId() ) );
			break;
		case INSTALLER:
			InstallerScope branded = (InstallerScope)scope;
			scopeElement.setAttribute("product", branded.getBrandedInstallerId() );
			if ( branded.getBlueprint() != null ) {
				scopeElement.setAttribute("blueprint_id", String.valueOf( branded.getBlueprint().getId() ) );
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Serializes the response document and stores it as "actionresponse/<md5 hex>", returning that
	 * relative path for the index.
	 */
	private String saveResponse( MaynstallActionResponse response ) throws TransformerException, IOException {

		File tempFile = getTemporaryOfflineFile();
		
		DOMSource source = new DOMSource(response.getDocument());
		
		MD5Checksum md5Checksum = new MD5Checksum();
		CheckedOutputStream output = new CheckedOutputStream( new BufferedOutputStream( new FileOutputStream( tempFile ) ), md5Checksum );
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();

			StreamResult result = new StreamResult(output);
			transformer.transform(source, result);
		} finally {
			output.close();
		}
		
		String result = "actionresponse/" + md5Checksum.getHexStringValue();
		tempFile.renameTo( getOfflineFile( result ) );
		
		return result;
	}

	/**
	 * Writes index.xml from the collected contents and the given responses, then artifacts.xml
	 * from the collected descriptors. Failures of either step become IllegalStateException.
	 */
	public void createOfflineIndex(File contentDir, SortedSet<OfflineMaynstallEntry> actionResponseReferences) {
		
		// create the index.xml 
		OfflineRepositoryIndex repo = new OfflineRepositoryIndex();
		repo.setContents( contents );
		repo.setMaynstallEntries( actionResponseReferences );
		try {
			OfflineRepositoryMappingFactory.saveIndex( new File( contentDir, "index.xml" ), repo );
		} catch ( Exception e ) {
			throw new IllegalStateException( "Could not create offline index", e );
		}
		
		// write the artifacts.xml for the collected descriptors
		try {
			File artifactsXml = new File( contentDir, "artifacts.xml" );
			FileOutputStream fos = new FileOutputStream(artifactsXml);
			try {
				SimpleArtifactRepositoryIO io = new SimpleArtifactRepositoryIO(P2Provider.getAgent());
				// An in-memory repository whose getDescriptors returns a copy of the collected
				// descriptors and whose save does nothing, used only so the writer can serialize
				// them.
				io.write(new SimpleArtifactRepository(P2Provider.getAgent(), "Offline Artifacts", new URI("http://offline-artifacts.example"), new HashMap<String, String>()) {
					@SuppressWarnings("rawtypes")
					public synchronized Set getDescriptors() {
						return new HashSet<IArtifactDescriptor>( artifactDescriptors );
					}
					
					public void save() {
					}
				}, fos );
			} finally {
				fos.close();
			}
		} catch ( Exception e ) {
			throw new IllegalStateException( "Could not create artifacts.xml", e );
		}
	}
	
	/**
	 * Adds the server's "/mirrors.php" entry without content and downloads
	 * "/pulse/download/install.properties", both built from the client's scheme, host and port.
	 */
	public void downloadOtherOfflineRequests( SubMonitor multiMonitor ) {
		multiMonitor.beginTask( "Downloading other offline requests", 1 );
		try {
			MaynstallActionServices service = MaynstallActionServices.getInstance();
			MaynstallClient client = service.getMaynstallClient();
			URI serverUrl;
			try {
				serverUrl = new URI( client.getScheme(), null, client.getHost(), client.getPort(), null, null, null );
			} catch ( URISyntaxException e ) {
				throw new IllegalArgumentException( "Could not create server url.", e );
			}
			
			// the mirror list entry
			try {
				contents.add( new OfflineContentEntry( PulseURIUtil.replacePathAndQuery( serverUrl, "/mirrors.php", "" ) ) );
			} catch ( URISyntaxException e ) {
				Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Could not create an entry for the mirrors.php", e );
			}
			
			// the install properties
			try {
				URI source = PulseURIUtil.replacePathAndQuery( serverUrl, "/pulse/download/install.properties", "" );
				OfflineContentEntry installPropertiesEntry = new OfflineContentEntry( source );
				contents.add( installPropertiesEntry );
				downloadRemoteArtifact( source, installPropertiesEntry, multiMonitor.newChild( 1 ) );
			} catch ( URISyntaxException e ) {
				Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Could not create an entry for /pulse/download/install.properties?", e );
			}
		} finally {
			multiMonitor.done();
		}
	}

	public void addMappedBundleRepositories( List<?> mapping ) {
		mappedBundleRepositories = readURLMap( mapping );
	}

	/**
	 * Reads the list as source/content URL pairs, e.g. [a, b, c] gives {a -> b} and the unpaired c
	 * is ignored. A null or empty list returns null, and a non-URL element throws
	 * ClassCastException.
	 */
	private Map<URI, URI> readURLMap( List<?> mapping ) {
		if ( mapping == null || mapping.isEmpty() ) {
			return null;
		}
		
		Map<URI, URI> result = new HashMap<URI, URI>();
		for ( Iterator<?> iter = mapping.iterator(); iter.hasNext(); ) {
			URL conditionalSite = (URL)iter.next();
			if ( ! iter.hasNext() ) {
				break;
			}
			URL mappedSite = (URL)iter.next();
			try {
				result.put( PulseURIUtil.normalize( URIUtil.toURI( conditionalSite ) ), PulseURIUtil.normalize( URIUtil.toURI( mappedSite ) ) );
			} catch ( Exception e ) {
				throw new IllegalStateException( "Unable to interpret " + conditionalSite, e );
			}
		}
		return result;
	}

	/**
	 * A file is treated as a JRE zip, a directory as an unpacked JRE; see buildInstaller.
	 */
	public void setJREToBundleInEXE(File file) {
		jreToBundleInEXE = file;
	}

	/**
	 * Copies the 7za build for the host OS from this bundle into the target folder. Linux and
	 * every non-Windows host get chmod 755, with anything other than Windows and Linux using the
	 * macOS build.
	 */
	private File prepare7zipExecutable() throws IOException, FileNotFoundException, InterruptedException {
		Bundle ourBundle = Platform.getBundle("com.privavik.pulse2.tools.brandinstalls");
		
		String resourcePath;
		String targetFileName = "7za";
		boolean madeExecutable = false;
		if ( "win32".equals( Platform.getOS() ) ) {
			resourcePath = "resources/windows/7za.exe";
			targetFileName = "7za.exe";
		} else if ( "linux".equals( Platform.getOS() ) ) {
			resourcePath = "resources/linux/7za";
			madeExecutable = true;
		} else {
			resourcePath = "resources/macosx/7za";
			madeExecutable = true;
		}
		
		File targetFile = new File( targetDir, targetFileName );
		byte[] buffer = new byte[ 16384 ];
		InputStream input = ourBundle.getEntry( resourcePath ).openStream();
		FileOutputStream output = new FileOutputStream( targetFile );
		try {
			int bytesRead;
			while ( ( bytesRead = input.read( buffer ) ) >= 0 ) {
				output.write( buffer, 0, bytesRead );
			}
		} finally {
			output.close();
			input.close();
		}
		
		if ( madeExecutable ) {
			Process setExecutablePermissionsProcess = Runtime.getRuntime().exec( new String[] { "chmod", "755", targetFile.getAbsolutePath() } );
			setExecutablePermissionsProcess.waitFor();
		}
		
		return targetFile;
	}

	/**
	 * Clears processed locations, collected contents and cached responses so a later build on this
	 * instance downloads everything again; collected artifact descriptors are not cleared here.
	 */
	public void resetOfflineContent() {
		artifactsProcessed.clear();
		contents.clear();
		maynstallEntries.clear();
	}

	/**
	 * When on, resolution looks for a unit with a setVM configure instruction and bundles its
	 * artifact as the JRE.
	 */
	public void setDynamicBlueprintJRE(boolean dynamicBundleJRE) {
		this.dynamicBundleJRE = dynamicBundleJRE;
	}

	@SuppressWarnings("unchecked")
	private boolean hasSetVMInstruction( IInstallableUnit iu ) {
		Collection<ITouchpointData> touchpointData = iu.getTouchpointData();
		for ( ITouchpointData data : touchpointData ) {
			ITouchpointInstruction instruction = data.getInstructions().get( "configure" );
			if ( instruction == null ) {
				continue;
			}
			String body = instruction.getBody();
			if ( body == null ) {
				continue;
			}
			if ( body.indexOf("setVM") >= 0 ) {
				return true;
			}
		}
		return false;
	}

}
