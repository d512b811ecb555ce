package com.privavik.pulse.server.delivery.ws.installer;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.SyncPolicyType;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.IKeyedValueProvider;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerExtensions;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.installer.AdminConsoleInstallerService.AdminConsoleInstallerState;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.metavc.DifferenceHandler;
import com.privavik.pulse.server.delivery.ws.metavc.DirectoryWalkerContext;
import com.privavik.pulse.server.delivery.ws.metavc.ReadOnlyDirectoryWalker;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.signing.AdminConsoleSignWorkOSX;
import com.privavik.pulse.server.delivery.ws.signing.AdminConsoleSignWorkWindows;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;

@SuppressWarnings("restriction")
public class BuildAdminConsoleInstallerJob extends EventReportingJob {
    /**
     * The most recently scheduled build, replaced by each startJob call.
     */
    private static BuildAdminConsoleInstallerJob current = null;

    private BuildAdminConsoleInstallerJob() {
		super("Build Admin Console");
	}
	
	/**
	 * Cancels the running build and schedules a fresh one. With force, deleting the listing
	 * guarantees the new run cannot match it and must rebuild.
	 */
	public static void startJob(boolean force) {
		if ( current != null ) current.cancel();
		if ( force ) {
			File outputDirectory = AdminConsoleInstallerService.getInstance().getBaseInstallersDirectory();
			File listingFile = new File ( outputDirectory, "build.listing" );
			listingFile.delete();
		}
		current = new BuildAdminConsoleInstallerJob();
		current.schedule();
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) {
		// all moved to unknown initially
		AdminConsoleInstallerService.getInstance().setAllStates ( AdminConsoleInstallerState.UNKNOWN );

		File outputDirectory = AdminConsoleInstallerService.getInstance().getBaseInstallersDirectory();
		File listingFile = new File ( outputDirectory, "build.listing" );
		Directory currentFiles = scanCurrentFiles();
		
		if ( listingFile.isFile() && currentFiles != null ) {
			try {
				// Any failure reading or comparing the listing falls through to a full rebuild.
				Directory testDirectory = DeliveryMarshaller.getInstance().unmarshalFromFile(Directory.class, listingFile, true);
				if ( testDirectory.getPath() != null && testDirectory.getPath ().equals ( currentFiles.getPath () ) ) {
					// The listing is compared as a set, so walk order does not matter. Any added,
					// removed or differing VCFile forces a full rebuild, and so does a different
					// plugin version in the path.
					if ( new HashSet<VCFile> ( testDirectory.getFiles() ).equals ( new HashSet<VCFile> (currentFiles.getFiles() ) ) ) {							
						StringWriter sw = new StringWriter ();
						PrintWriter w = new PrintWriter ( sw );
						w.println ();
						w.println ( "------------------------------------------------------------" );
						w.println ( "----------------- ADMIN CONSOLE UP TO DATE -----------------" );
						w.println ( "------------------------------------------------------------" );
						w.println ();
						w.flush();
						DeliveryLog.io().log ( Level.INFO, sw.toString() );
						// Cleared on this path and after a successful build, but not on failure or
						// cancellation.
						System.clearProperty ( "pulse.skip.packaging" );						
						AdminConsoleInstallerService.getInstance().setAllStates ( AdminConsoleInstallerState.BUILT );
						// Signing work is queued even when nothing was rebuilt, so the existing
						// installers still go through signing.
						SigningQueueService.getInstance().addWork(AdminConsoleSignWorkOSX.createWork());
						SigningQueueService.getInstance().addWork(AdminConsoleSignWorkWindows.createWork());
						
						return new Status(IStatus.INFO, Activator.PLUGIN_ID,
								"Admin Console installers up to date and ready for use");
					}
				}
			}
			catch ( Exception e ) {
			    e.printStackTrace();
			}
		}
		
		// Old installers are removed before any build so stale and new files never mix. A false
		// result is tolerated only when the directory no longer exists.
		if ( ! PlatformServices.getInstance().deleteAll ( outputDirectory, new NullProgressMonitor () ) && outputDirectory.exists() ) {
			DeliveryLog.io().log ( Level.SEVERE, "Could not clean " + outputDirectory + " before the new Admin Console build.  Stop your server and delete this directory by hand.");
			return new Status(IStatus.INFO, Activator.PLUGIN_ID,
					"Failed building Admin Console installers",
					new IOException ( "Could not delete " + outputDirectory + " in preparation for new installers" ));
		}
		
		// disallow multiple builds and multiple builds + regular product builds
		synchronized ( SettingsGenerator.class ) {
    
            // These setters are static and shared with other installer builds, so they are set
            // inside the lock.
            BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
            SettingsGenerator.setExtraContentProvider(null);
            
    		File adminConsoleDir = new File (  AdminConsoleDirectoryService.getInstance().getDataDir(), "core/installers/admin-console" );
    		File adminConsoleInstallerDir = new File (  AdminConsoleDirectoryService.getInstance().getDataDir(), "core/installers/admin-console/installer" );
    		outputDirectory.mkdirs();
    
    		// Cancellation comes from startJob when a newer build replaces this one.
    		if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
    
    		StringWriter sw = new StringWriter ();
    		PrintWriter w = new PrintWriter ( sw );
    		w.println ();
    		w.println ( "############################################################" );
    		w.println ( "################## ADMIN CONSOLE BUILDING ##################" );
    		w.println ( "############################################################" );
    		w.println ();
    		w.flush();
    		DeliveryLog.io().log ( Level.INFO, sw.toString() );
    
    		SubMonitor subMonitor = SubMonitor.convert(monitor);
    		subMonitor.beginTask("Building Admin Console", 100);
    		try {
    			String devMode = System.getProperty ( "pulse.dev.mode");
    			// Kept true only while building. The finally block resets it on success, failure
    			// and cancellation.
    			RegisterInstallerServlet.adminConsoleHack = true;
    			// Each platform child gets divisor ticks of 100: 3 x 30 = 90 normally. Dev mode
    			// builds only the host platform, so it gets all 100.
    			int divisor = 30;
    			if ( "true".equals ( devMode ) ) 
    				divisor = 100;
    			// The host platform is built first. In dev mode it is the only one built.
    			if ( "macosx".equals ( Platform.getOS () ) ) {
    				buildConsoleFor ( AdminConsolePlatform.MACOSX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    				if ( ! "true".equals ( devMode ) ) {
    					buildConsoleFor ( AdminConsolePlatform.WINDOWS, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    	                buildConsoleFor ( AdminConsolePlatform.LINUX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    				}
    			}
    			if ( "win32".equals ( Platform.getOS () ) ) {
    			    buildConsoleFor ( AdminConsolePlatform.WINDOWS, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    			    if ( ! "true".equals ( devMode ) ) {
    	                    buildConsoleFor ( AdminConsolePlatform.LINUX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    	                    buildConsoleFor ( AdminConsolePlatform.MACOSX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
    			    }
    			}
    			if ( "linux".equals ( Platform.getOS () ) ) {
    			    buildConsoleFor ( AdminConsolePlatform.LINUX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
                        if ( ! "true".equals ( devMode ) ) {
                            buildConsoleFor ( AdminConsolePlatform.WINDOWS, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
                            buildConsoleFor ( AdminConsolePlatform.MACOSX, adminConsoleDir, adminConsoleInstallerDir, "true".equals ( devMode ), outputDirectory, subMonitor.newChild( divisor ) );
                        }
    			}

    			if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
    			sw = new StringWriter();
    			w = new PrintWriter ( sw );
    			w.println();
    			w.println ( "############################################################" );
    			w.println ( "################### ADMIN CONSOLE BUILT! ###################" );
    			w.println ( "############################################################" );
    			w.println();
    			w.flush();
    			DeliveryLog.io().log ( Level.INFO, sw.toString() );
       
    			// The listing is written only after every requested platform built, since it is
    			// what lets the next run skip building. The signing flags are written first and
    			// are excluded from the scan, so they do not alter the listing.
    			if ( currentFiles != null ) {
    				createSigningFileFlag(outputDirectory);
    				DeliveryMarshaller.getInstance().marshalToFile ( currentFiles, listingFile );
    			}
    			
    			SigningQueueService.getInstance().addWork(AdminConsoleSignWorkOSX.createWork());
                SigningQueueService.getInstance().addWork(AdminConsoleSignWorkWindows.createWork());
    		}
    		catch ( Exception e ) {
    			// A superseded build is reported as informational and is not logged as a failure.
    			if ( e instanceof OperationCanceledException ) {
    				DeliveryLog.io().log ( Level.INFO, "INFO: ###### Admin Console build canceled, another build was schedulled" );
    				return new Status(IStatus.INFO, Activator.PLUGIN_ID,
    						"Building stopped as another admin console build scheduled",
    						e);
    			}
    			sw = new StringWriter();
    			w = new PrintWriter ( sw );
    			w.println();
    			w.println();
    			w.println ( e.getMessage () );
    			w.println();
    			w.println ( "+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-" );
    			w.println ( "+-+-+-+-+-+-+- FAILED TO BUILD ADMIN CONSOLE -+-+-+-+-+-+-+-" );
    			w.println ( "+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-" );
    			w.println();
    			w.flush();
    			DeliveryLog.io().log ( Level.SEVERE, sw.toString(), e );
    			return new Status(IStatus.INFO, Activator.PLUGIN_ID,
    					"Failed building Admin Console installers",
    					e);
    		}
    		finally {
    			RegisterInstallerServlet.adminConsoleHack = false;
    			subMonitor.done();
    		}
		}
		
		System.clearProperty ( "pulse.skip.packaging" );
		
		return new Status(IStatus.INFO, Activator.PLUGIN_ID, "Successfully built Admin Console installers");		
	}

    /**
     * Marks a fresh build as unsigned on both platforms, overwriting any earlier flags. The stream
     * is closed even if storing fails.
     */
    private void createSigningFileFlag(File outputDirectory) throws FileNotFoundException, IOException {
        File flagFile = new File(outputDirectory, "signing.properties");

        Properties props = new Properties();
        FileOutputStream fos = new FileOutputStream(flagFile);
        try {
            props.put("windows.signed", "false");
            props.put("mac.signed", "false");
            props.store(fos, "SDC Signing flags");
        }
        
        finally {
            fos.close();
        }
    }

    /**
     * Builds one platform in two phases. Phase 1 packs the user interface into the settings
     * archive, and phase 2 builds the installer that embeds it. The state goes BUILDING to BUILT,
     * or to UNKNOWN on any exception, which is rethrown.
     */
    private void buildConsoleFor ( AdminConsolePlatform platform, File adminConsoleDir, File adminConsoleInstallerDir, boolean devMode, 
												File outputDirectory, IProgressMonitor monitor ) throws Exception {
		if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
		AdminConsoleInstallerService.getInstance().setState(platform, AdminConsoleInstallerState.BUILDING);
		// Tick budget per platform. Normally base 33 holds 10 + 3 + 10 for the two phases and the
		// cleanup, plus 5 for the temp removal and 5 per copy. In dev mode base 100 holds 30 + 9 +
		// 30, and copying and removal are skipped.
		int divider = 1;
		int base = 33;
		if ( devMode ) {
			divider = 3;
			base = 100;
		}
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		subMonitor.beginTask(
				"Building console for " + platform, base );
		try {
			File tempRoot = new File ( AdminConsoleDirectoryService.getInstance().getDataDir(), "work/build/admin-console" );
			// The work tree is wiped before each platform, so only one platform's intermediate
			// files exist at a time. Dev mode reuses the fixed "DEV" folder, otherwise a timestamp
			// is used.
			PlatformServices.getInstance().deleteAll ( tempRoot, new NullProgressMonitor () );			
			File buildRoot = new File ( tempRoot,  devMode ? "DEV" : String.valueOf ( System.currentTimeMillis() ) );
			
			File userInterfaceOutputDirectory = new File ( buildRoot, "phase1" );
			userInterfaceOutputDirectory.mkdirs();
			
			File tempOutputDirectory = new File ( buildRoot, "phase2" );
			tempOutputDirectory.mkdirs();

			MInstallerDefinition adminConsoleModel = loadDefinition ( adminConsoleDir, "admin-console.xml" );
			MInstallerDefinition installerModel = loadDefinition ( adminConsoleInstallerDir, "installer.xml" );
			
			DeliveryLog.io().log ( Level.INFO, "###### BUILDING ADMIN CONSOLE FOR [" + platform + "]: Phase 1 User Interface");

			// The archive name carries the platform designator, so each platform writes its own
			// archive.
			File settingsFile = new File ( tempOutputDirectory, "sdc-admin-console-settings-" + platform.getInstallerFilePlatformDesignator() + ".zip" );
			
			if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
            InstallerBuildResult results1 = BuildInstaller.buildInstallerInProcess ( 
					adminConsoleModel, 
					adminConsoleDir, 
					Collections.singleton ( platform.toBuildInstallerString() ), 
					userInterfaceOutputDirectory, 
					false, 
					settingsFile, 
					PackagingStrategy.CREATE_ARCHIVE, 
					subMonitor.newChild( 10 * divider ) );
			assertSuccess ( platform, results1, monitor );

			// Only the settings archive survives phase 1; the user interface output is discarded.
			PlatformServices.getInstance().deleteAll ( userInterfaceOutputDirectory, subMonitor.newChild( 3 * divider ) );

			// setup access to admin console instance and settings
			MConfiguration mainConfiguration = getGlobal ( installerModel.getConfiguration () );

			// sets the qualifier for the admin client used in binaries
			ModelTransaction transaction = new ModelTransaction();
			try {
				// The deployment qualifier is optional. A blank, missing or failing lookup only
				// logs a warning and the build continues without it. A present value is trimmed.
				String deploymentId = transaction.getImmutable( ServerRuntime.class, null ).getDeploymentQualifier();
				if ( deploymentId != null && deploymentId.trim().length() > 0 ) {
					MText deploymentQualifier = new MText ();
					deploymentQualifier.setKey ( "admin.tool.identifier.qualifier" );
					deploymentQualifier.setValue ( deploymentId.trim() );
					mainConfiguration.getValues().add ( deploymentQualifier );
				}
				else
					DeliveryLog.io().log ( Level.WARNING, "Could not retrieve deployment qualifier from server-runtime; no value present" );
			}
			catch ( Exception e ) {
				DeliveryLog.io().log ( Level.WARNING, "Could not retrieve deployment qualifier from server-runtime", e );
			}
			
			// set the payload to use for the admin console
			MImage settings = new MImage ();
			settings.setSrc ( "settings.zip" );
			settings.setKey ( "admin.tool.settings" );
            // The image content is read from the phase 1 archive through DirectKeyValueProvider,
            // which returns that same file for any key.
            settings.init(new DirectKeyValueProvider(settingsFile));
			mainConfiguration.getValues().add ( settings );
			
			
			if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
			DeliveryLog.io().log ( Level.INFO, "###### BUILDING ADMIN CONSOLE FOR [" + platform + "]: Phase 2 Installer");
			
			PackagingStrategy strategy = PackagingStrategy.fromDevMode(devMode);
			// Mac builds produce both the archive and the installer when the strategy would
			// otherwise be installer only.
			if(strategy == PackagingStrategy.CREATE_INSTALLER && AdminConsolePlatform.MACOSX == platform){
				strategy = PackagingStrategy.CREATE_BOTH;
			}
			
			if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
			InstallerBuildResult results = BuildInstaller.buildInstallerInProcess ( 
					installerModel, 
					adminConsoleInstallerDir, 
					Collections.singleton ( platform.toBuildInstallerString() ), 
					tempOutputDirectory, 
					false, 
					null, 
					strategy, 
					subMonitor.newChild( 10 * divider ) );
			if ( monitor.isCanceled() ) throw new OperationCanceledException ( "Building stopped as another admin console build scheduled" );
			
			// The phase 1 archive is no longer needed once phase 2 has embedded it. It is deleted
			// before phase 2's results are checked.
			settingsFile.delete();
			
			if ( ! devMode ) {
				outputDirectory.mkdirs();
				// Only finished installer files are kept. Rename is tried first and copying is the
				// fallback, since renameTo can fail, for instance across file systems.
				for ( File installer: tempOutputDirectory.listFiles() ) {
					String installerName = installer.getName();
					if ( installerName.endsWith ( ".dmg" ) || installerName.endsWith ( ".tgz" ) || installerName.endsWith ( ".exe" ) || installerName.endsWith ( ".run" ) ) {
						File outputFile = new File ( outputDirectory, installerName );
						if ( ! installer.renameTo ( outputFile ))
							PlatformServices.getInstance().copyFile(installer, outputFile, subMonitor.newChild ( 5 * divider ));						
					}
				}
				PlatformServices.getInstance().deleteAll ( tempRoot, subMonitor.newChild( 5 * divider ) );
			}

			// Phase 2 results are checked only after the installers have been moved. Files from a
			// failed phase 2 may already be in outputDirectory.
			assertSuccess ( platform, results, monitor );

			AdminConsoleInstallerService.getInstance().setState(platform, AdminConsoleInstallerState.BUILT);
		}
		catch ( Exception e ) {
			AdminConsoleInstallerService.getInstance().setState(platform, AdminConsoleInstallerState.UNKNOWN);
			throw e;
		}
		finally {
			subMonitor.done();
		}
	}

    protected void assertSuccess ( AdminConsolePlatform platform, InstallerBuildResult results, IProgressMonitor monitor ) throws Exception {
		// On cancellation the results are not inspected, and the cancellation checks in the
		// callers take over.
		if ( monitor.isCanceled() ) {
			DeliveryLog.io().log ( Level.INFO, "INFO: ###### Admin Console build canceled, another build was schedulled" );
			return;
		}
		// Any ERROR, in the base result or in a single build result, fails the whole platform.
		if ( results.getBaseResults ().matches ( IStatus.ERROR ) ) {
			logFailedResult ( platform, results );
			throw new Exception ( "Admin Console build failed for " + platform );
		}
		
		for ( BuildResult result: results.getBuildResults () ) {
			if ( result.getResult ().matches ( IStatus.ERROR ) ) {
				logFailedResult ( platform, results );
				throw new Exception ( "Admin Console build failed for " + platform );
			}
		}
	}
	
	protected void logFailedResult ( AdminConsolePlatform platform, InstallerBuildResult results ) {
		StringWriter sw = new StringWriter();
		PrintWriter w = new PrintWriter ( sw );
		w.println ( "Admin Console build failed for " + platform );
		results.displayResult(w);
		w.flush();
		DeliveryLog.io().log ( Level.WARNING, sw.toString() );
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected MInstallerDefinition loadDefinition ( File defDir, String modelFile ) throws ModelParserException, IOException, Exception {
		MInstallerDefinition model = ValidatedModelMarshaller.getInstance().unmarshalDefinition ( new File ( defDir, modelFile ) );
		// Every update site is redirected to the local admin console sites directory. Its URL is
		// cleared, so content comes from disk.
		for ( MInstallerTarget target: (SortedSet<MInstallerTarget>) (SortedSet) model.getTargets() ) {
			MInstallerExtensions installerExtensions = target.getInstallerBuild ().getExtensions ();
			if ( installerExtensions == null ) continue;
			SortedSet<MUpdateSite> updateSites = installerExtensions.getUpdatesites ();			
			if ( updateSites == null ) continue;
			for ( MUpdateSite updateSite: updateSites ) {
			    updateSite.setDirectory ( new File (  AdminConsoleDirectoryService.getInstance().getDataDir(), "core/sites/admin-console" ).getAbsolutePath() );
			    updateSite.setUrl ( null );
			}
		}
		
		// the installer builder registers the settings with the server the definition names: this one
		if ( model.getRuntimeSettings () == null )
			model.setRuntimeSettings ( new MRuntimeSettings () );
		if ( model.getRuntimeSettings ().getPulseServer () == null ) {
			MURL server = new MURL ();
			server.setUrl ( DeliveryURLService.getURLTo ( WSType.WSEND, "/" ) );
			model.getRuntimeSettings ().setPulseServer ( server );
		}

		Version internalVersion = getToolVersion ();
		updateVersion ( model, internalVersion);
		
		MConfiguration mainConfiguration = getGlobal ( model.getConfiguration () );
		
		setTextValue ( mainConfiguration, "control.server.uri", URIUtil.toUnencodedString ( DeliveryServerURIsService.getInstance().getControlServerURI() ));
		setTextValue ( mainConfiguration, "control.server.wsadmin.uri", DeliveryURLService.getURLTo( WSType.WSADMIN, "/" ));
		setTextValue ( mainConfiguration, "control.server.dladmin.uri", DeliveryURLService.getURLTo( WSType.DLADMIN, "/" ));
		// The current time makes each loaded model differ from the last.
		setTextValue ( mainConfiguration, "control.server.mappings.time", String.valueOf ( System.currentTimeMillis () ) );				
		
		MText normalizedVersion = new MText ();
		normalizedVersion.setKey ( "admin.tool.internal.version" );
		normalizedVersion.setValue ( internalVersion.toString() );
		mainConfiguration.getValues().add ( normalizedVersion );
		
		return model;
	}

	/**
	 * Appends a new entry. An existing entry with the same key is not removed.
	 */
	public void setTextValue ( MConfiguration configuration, String key, String value ) {
		MText text = new MText ();
		text.setKey ( key );
		text.setValue ( value );
		configuration.getValues().add ( text );
	}

	protected void updateVersion ( MInstallerDefinition model, Version version ) throws Exception {
		model.getParameters ().getParams ().add ( new MParam ( "internal.version", version.toString() ) );
	}
	
	protected Version getToolVersion () {		
		// A literal "qualifier" is replaced with a timestamp, for example 1.2.3.qualifier becomes
		// 1.2.3.v followed by twelve date and time digits. Other qualifiers are kept as is.
		Version version = new Version ( PulseBuild.getVersion ( new String [] { "com.privavik.pulse.server.delivery.ws", "com.privavik.pulse.server.delivery" } ).toString () );
		if ( "qualifier".equals ( version.getQualifier () ) ) {
			String now = "v" + new SimpleDateFormat ( "yyyyMMddHHmm" ) .format ( new Date () );
			version = new Version ( version.getMajor(), version.getMinor(), version.getMicro(), now );
		}
		return version;		
	}
	
	private Directory scanCurrentFiles () {
		Directory current = new Directory ();
		// the plugin version is part of the root path, so a new version never matches an old listing
		String version = String.valueOf ( PulseBuild.getVersion ( new String [] { "com.privavik.pulse.server.delivery.ws" } ) );
		current.setPath( "admin-console-" + version);
		current.setPolicy ( SyncPolicyType.READONLY );
		
		DirectoryWalkerContext context = new DirectoryWalkerContext ();
		context.directory = current;
		context.handler = new DifferenceHandler () {
			// The listing starts empty, and only new files are recorded; changes and removals are
			// ignored.
			@Override
			public void foundChange(String relativePath, VCFile existingFile,
					File currentFile, boolean forceOverwrite) throws Exception {								
			}

			@Override
			public void foundNew(String relativePath, File currentFile, boolean forceOverwrite)
					throws Exception {
				// The signing flags file is rewritten after each build. Skipping it keeps the
				// listing from going stale over that file alone.
				if ("signing.properties".equals(currentFile.getName()))
				    return;
				
				VCFile newFile = new VCFile ();
				newFile.setCheckSum ( BinarySignatureService.calculateBinarySignature ( currentFile ) );
				newFile.setLastModified ( currentFile.lastModified () );
				newFile.setLength ( currentFile.length() );
				newFile.setVirtualPath( relativePath );
				newFile.setForceOverwrite( forceOverwrite );
				current.addFile ( newFile );
			}

			@Override
			public void foundRemoval(String relativePath, VCFile existingFile, boolean forceOverwrite)
					throws Exception {
			}			
		};
		context.rootDirectory = new File ( AdminConsoleDirectoryService.getInstance().getDataDir(), "core" );
		context.validateChecksums = false;
		ReadOnlyDirectoryWalker walker = new ReadOnlyDirectoryWalker ( context );
		try {
			// Both walks fill one Directory rooted at "core", so the recorded paths are relative
			// to core and the two trees cannot collide.
			walker.walk( new File (  AdminConsoleDirectoryService.getInstance().getDataDir(), "core/installers/admin-console" ) );
			walker.walk( new File (  AdminConsoleDirectoryService.getInstance().getDataDir(), "core/sites/admin-console" ) );
			return current;
		}
		catch ( Exception e ) {
			// A failed scan returns null. That disables both the up-to-date check and the listing
			// write, so every run with a failed scan rebuilds everything.
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the first global configuration in set order. If there is none, the exception fails
	 * the platform build.
	 */
	private MConfiguration getGlobal ( SortedSet<MConfiguration> configurations ) {
		for ( MConfiguration configuration: configurations )
			if ( configuration.getApplicability ().isGlobal () )
				return configuration;
		throw new IllegalStateException ( "No global configuration found; invalid configuration" );
	}

	@Override
	protected void setupInitialAlert(Alert alert) {
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
				"Building Admin Console"));
	}

   /**
    * Ignores the key and opens a new stream on the same file for each call. The caller must close
    * it.
    */
   protected class DirectKeyValueProvider implements IKeyedValueProvider {
        private File source;
        
        public DirectKeyValueProvider(File source) { this.source = source; }

        public boolean isDefault()
        {
            return false;
        }

        public InputStream getResourceInputStream(String key) throws IOException
        {
            return new FileInputStream(source);
        }
        
    }

}
