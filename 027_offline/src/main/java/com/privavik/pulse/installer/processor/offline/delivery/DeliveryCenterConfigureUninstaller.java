/*
 * Sets up an uninstaller inside an installed product's folder. It creates an "Uninstaller"
 * directory under the profile's install folder and fills it with the uninstaller contents, an
 * optional JRE, a launcher unpacked from a zip stream, a launcher INI and a settings directory. It
 * then rewrites the INI and config.ini and registers an Add/Remove entry. work drives this
 * sequence through a single SubMonitor and checks for cancellation between stages. Most stages
 * return an IStatus that ends the run on error, and undo actions are registered so the directory
 * and the Add/Remove entry can be reverted.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.installer.processor.offline.perform.AbstractP2EngineInstallKeys;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Holds the collaborators for setting up one uninstaller and does its work in work.
 * packageJVMHomePath and shouldCopyBundledOSx steer which JVM the launcher INI points at, and
 * packageJVMHomePath also affects the architecture chosen for the launcher and INI.
 */
public class DeliveryCenterConfigureUninstaller {

    /**
     * System property name whose value, when set in this JVM, is copied under the same key into
     * the uninstaller's config.ini.
     */
    private static final String USER_PREFIX          = "com.privavik.pulse.delivery.user.prefix";
    private static final String JAVA                 = "java";
    /**
     * These names are joined below a Java home to form candidate launcher targets, such as
     * bin/javaw.exe or bin/client/jvm.dll.
     */
    private static final String JAVAW_EXE            = "javaw.exe";
    private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll";
    private static final String JAVA_BIN_DIR         = "bin";

    private final MInstallerInstance         installerInstance;
    private final MUninstaller               uninstaller;
    private final IInstallerDataSourceContext    installerDataSource;
    private final IUndoInstallContext        undoInstallContext;
    private final IConfigurationContext      configurationContext;
    private final JREConfiguration           jreConfiguration;
    private final IInstallerWarningContext       warningsContext;
    private final String                     warningMessage;
    private final ShortcutDefinition         uninstallerShortcut;
    /**
     * Optional Java home of the package. When it is a directory and no JRE was bundled, its
     * resolved launcher file is preferred. getUninstallerArch also reads the architecture from
     * this path.
     */
    private File                             packageJVMHomePath;
    /**
     * When true on macOS, and the installer is running its own JRE, the INI is pointed at the jre
     * folder inside the uninstaller directory.
     */
    private boolean                          shouldCopyBundledOSx;

    public DeliveryCenterConfigureUninstaller(
            MInstallerInstance installerInstance,
            IInstallerDataSourceContext installerDataSource,
            IUndoInstallContext undoInstallContext,
            IConfigurationContext configurationContext,
            IProfileP2Context profileContext,
            JREConfiguration jreConfiguration,
            IInstallerWarningContext warningsContext,
            ShortcutDefinition uninstallerShortcut,
            String warningMessage,
            File packageJVMHomePath,
            boolean shouldCopyBundledOSx) {
        this.installerInstance = installerInstance;
        this.jreConfiguration = jreConfiguration;
        this.uninstallerShortcut = uninstallerShortcut;
        this.packageJVMHomePath = packageJVMHomePath;
        this.shouldCopyBundledOSx = shouldCopyBundledOSx;
        // A null uninstaller makes work return OK without doing anything. installerInstance must
        // be non-null here because it is dereferenced at once.
        uninstaller = installerInstance.getUninstaller();
        this.installerDataSource = installerDataSource;
        this.undoInstallContext = undoInstallContext;
        this.configurationContext = configurationContext;
        this.warningsContext = warningsContext;
        this.warningMessage = warningMessage;
    }

    /**
     * Runs the stages in a fixed order: base directory, optional JRE, uninstaller contents,
     * launcher extraction, INI copy, JVM choice, INI rewrite, settings, config.ini, then the undo
     * action and the Add/Remove registration. The result is CANCEL if cancelled, the first ERROR
     * status of a stage that stops the run, a WARNING if the launcher data is absent, and
     * otherwise the registration status.
     */
    public IStatus work( IProgressMonitor monitor, IProfile profile ) {
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }
        if ( uninstaller == null ) {
            return Status.OK_STATUS;
        }

        // The 20 + 50 ticks are shared by the child monitors taken below. Extra single ticks are
        // reported for each extracted zip entry and after the undo and registration steps.
        SubMonitor submon = SubMonitor.convert( monitor, 20 + 50 );
        // Besides creating the directory, this registers an undo that restores the directory if it
        // already existed or deletes it if it is new.
        File uninstallerBaseDir = createUninstallerBaseDir( profile, submon.newChild( 1 ) );
        uninstallerShortcut.setInstallDir( uninstallerBaseDir );
        
        boolean bundledJRE = false;
        // A JRE is copied only when the data source says the profile's installer JRE needs
        // copying. If uninstallerBaseDir/jre already exists, nothing is copied and bundledJRE
        // stays false.
        if ( ( installerInstance != null ) && ( installerInstance.getProfile() != null )
                        && ( installerDataSource.needsToCopyJREForUninstaller( installerInstance.getProfile().getJreFromInstaller() ) ) ) {

                File jrePathLocation = new File( uninstallerBaseDir, "jre" ); //$NON-NLS-1$
                if ( !jrePathLocation.isDirectory() ) {
                        jrePathLocation.mkdirs();
                        bundledJRE = true;
	        		InstallLog.install().log( Level.INFO, "Copying JRE into " + uninstallerBaseDir.getAbsolutePath() + " for the uninstaller." );
	                // A failed copy is only logged, and setup continues without a usable bundled
	                // JRE.
	                IStatus status = installerDataSource.copyJRE( jrePathLocation, submon.newChild( 49 ) );
	                if ( status.matches( IStatus.ERROR ) ) {
	                    InstallLog.install().log( Level.WARNING, "Unable to copy JRE for uninstaller" );
	                }
	                // On macOS the copied JRE becomes the configuration's JRE, so the JVM
	                // resolution further down starts from it.
	                if ("macosx".equals(Platform.getOS())) {
	                	jreConfiguration.setJre(jrePathLocation);
                }
        }
        }
        
        // install the uninstaller
        IStatus status = installerDataSource.copyUninstallerInstallerContents( uninstallerBaseDir, submon.newChild( 30 + 15 ) );
        // Only an ERROR stops the run here. A WARNING from the content copy is ignored.
        if ( status.matches( IStatus.ERROR ) ) {
            return status;
        }
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }

        // copy down the uninstaller EXE
        String exeLocation = getExeDataLocation();
        // The stream is read as a zip archive. A null stream ends setup with a WARNING rather than
        // an ERROR, so the INI, config.ini and registration steps are all skipped.
        NamedInputStream in = installerDataSource.getData( exeLocation );
        if ( in == null ) {
            return new Status( IStatus.WARNING, "com.privavik.pulse.installer.processor.offline", "Unable to prepare uninstaller as it is not available from the data source" );
        }
        // Each file entry is extracted relative to uninstallerBaseDir. Directory entries are
        // skipped, and their folders appear only when a file beneath them is written.
        ZipInputStream zin = new ZipInputStream( in );
        String uninstallerExecutablePath = null;
        try {
            ZipEntry entry = null;
            // One 16 KiB buffer is reused for every entry.
            byte[] buf = new byte[16 * 1024];
            while ( ( entry = zin.getNextEntry() ) != null ) {
                if ( entry.isDirectory() ) {
                    continue;
                }
                String name = entry.getName();
                File next = new File( uninstallerBaseDir, name );
                // Compares canonical paths, so a name such as "../x" or an absolute path that
                // resolves outside the base directory raises an IOException. That exception turns
                // the whole extraction into an ERROR status.
                if ( !isInsideDirectory( uninstallerBaseDir, next ) ) {
                    throw new IOException( "Entry is outside of the uninstaller directory: " + name ); //$NON-NLS-1$
                }

                // The entry whose name starts with "one-uninstall" is taken as the launcher. Its
                // absolute path is used for chmod and for the Add/Remove uninstall path, and its
                // bare file name goes to the shortcut. If several entries match, the last one
                // wins.
                if ( name.startsWith( "one-uninstall" ) ) { //$NON-NLS-1$
                    uninstallerExecutablePath = next.getAbsolutePath();
                    uninstallerShortcut.setExecutablePath( next.getName() );
                }

                // Cancellation is checked before each file is written. Files already extracted
                // stay on disk and are left to the directory undo.
                if ( monitor.isCanceled() ) {
                    return Status.CANCEL_STATUS;
                }
                // Parent folders are created here because directory entries were skipped.
                next.getParentFile().mkdirs();
                OutputStream fos = new FileOutputStream(next);
                try {
                	// The copy stops at the end of the current entry, since ZipInputStream signals
                	// end of stream at each entry boundary.
                	StreamServices.copy( zin , fos , buf );
                	zin.closeEntry();
                } finally {
                	fos.close();
                }
                // Adds one tick per extracted file.
                submon.worked( 1 );
            }
        } catch ( IOException e ) {
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", "Could not copy the uninstaller EXE file", e );
        } finally {
            try {
                // Close failures are ignored because the result has already been decided by this
                // point.
                zin.close();
            } catch ( IOException e ) {
                // eat it
            }
        }

        // set the correct executable bit
        if ( uninstallerExecutablePath != null
                        && ! "win32".equals( Platform.getOS() ) && new File( "/bin/chmod" ).exists() ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // chmod runs only off Windows and only when /bin/chmod exists. Any failure is logged,
            // and the launcher may then be left without its execute bit.
            try {
                PlatformServices.getInstance().exec( uninstallerBaseDir, new String[] { "/bin/chmod", "+x", uninstallerExecutablePath } ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } catch ( Exception e ) {
                InstallLog.io().log( Level.WARNING, "Unable to change executable bit for uninstaller" ); //$NON-NLS-1$
                // don't worry about it
            }
        }

        // install the INI file
        String iniLocation = getIniFileLocation();
        // The INI is always stored as one-uninstall.ini, whatever name getIniFileLocation chose in
        // the data source.
        File iniPath = new File( uninstallerBaseDir, "one-uninstall.ini" ); //$NON-NLS-1$
        IStatus iniCopyStatus = installerDataSource.copyInstallerFile( iniLocation, iniPath, submon.newChild( 1 ) );
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }
        // An INI copy error ends setup before the INI is rewritten, because the rewrite needs this
        // file.
        if ( iniCopyStatus.matches( IStatus.ERROR ) ) {
            return iniCopyStatus;
        }
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }

        // The JVM is chosen in stages, and each later stage can override the one before. The first
        // stage uses the configured JRE when it exists, resolved to its platform launcher file.
        File jrePath = jreConfiguration.getJre();
		File pathToJava = null;
		if (jrePath != null && jrePath.exists()) {
			pathToJava = resolveJVMExecutable(jrePath);
		}

		boolean runningJREFromInstaller = installerDataSource.isRunningJREFromInstaller();
		// Second stage: on macOS, when the installer runs its own JRE and shouldCopyBundledOSx is
		// set, the INI points at libjli.dylib in the app-bundle layout of uninstallerBaseDir/jre.
		// This stage marks the JRE as bundled even when it was not copied in this run.
		if ("macosx".equals(Platform.getOS()) && runningJREFromInstaller && shouldCopyBundledOSx) {
			// on MacOSX point at the bundled JRE in the uninstaller folder
			bundledJRE = true;
			jrePath = new File(uninstallerBaseDir, "jre"); //$NON-NLS-1$
			pathToJava = new File(jrePath, "Contents/MacOS/libjli.dylib"); //$NON-NLS-1$
		}
        
        // prefer the package JVM when no JRE was bundled
        if ( bundledJRE == false && packageJVMHomePath != null && packageJVMHomePath.isDirectory() ) {
        	// Third stage: the package JVM is used only when nothing is marked bundled and its
        	// resolved file exists. Otherwise the earlier choice stands.
        	File fileWithExtension = resolveJVMExecutable(packageJVMHomePath);
        	if (fileWithExtension.exists()) {
        		pathToJava = fileWithExtension;
        	}
        }
        
        // Fourth stage, macOS only: a Java 1.8 home found by getOSXJavaHome overrides every
        // earlier choice.
        if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$ 
			// on OSX prefer an installed Java 1.8 over any other setting
        	File osxJavaHome = getOSXJavaHome();
        	if (osxJavaHome != null) {
        		File dylibFile = resolveJVMExecutable(osxJavaHome);
        		if (dylibFile != null) {
        			pathToJava = dylibFile;
        			// the bundled JRE is no longer needed
	            	if (bundledJRE == true) {
	    				File jrePathLocation = new File(uninstallerBaseDir, "jre"); //$NON-NLS-1$
	    	        	// The bundled JRE is deleted because the INI will point at the system Java
	    	        	// instead. This removal is not reported to the progress monitor.
	    	        	PlatformServices.getInstance().deleteAll(jrePathLocation, new NullProgressMonitor());
	            	}
        		}
        	}
		}
        
        // configure the INI file with the correct values
        IStatus iniStatus = updateLauncherIniSettings( iniPath, pathToJava );
        // pathToJava may still be null here, for example when no JRE exists. In that case the INI
        // gets no -vm entry.
        if ( iniStatus.matches( IStatus.ERROR ) ) {
            return iniStatus;
        }
        
        // copy uninstaller settings
        File settingsPath = new File( uninstallerBaseDir, "settings" ); //$NON-NLS-1$
        // The settings go into uninstallerBaseDir/settings, and the same absolute path is written
        // into config.ini as the settings directory.
        IStatus settingsCopyStatus = installerDataSource.copyUninstallerSettingsDirectory( settingsPath , submon.newChild( 7 + 13 ) );
        if ( settingsCopyStatus.matches( IStatus.ERROR ) ) {
            return settingsCopyStatus;
        }
        
        // set pertinent values in the config.ini
        IStatus configCopyStatus = setUninstallerProperties( new File( uninstallerBaseDir, "configuration/config.ini" ), settingsPath, profile ); //$NON-NLS-1$
        // setUninstallerProperties rewrites the config.ini that came with the uninstaller
        // contents, so it must run after that copy.
        if ( configCopyStatus.matches( IStatus.ERROR ) ) {
            return configCopyStatus;
        }
        
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }

        // We must register an undo action for the Add/Remove information. If an entry
        // was already present, we need to restore that one
    	String blueprintKey = profile.getProfileId();
    	// The lookup must happen before registerAddRemove replaces the entry under this key.
    	// Otherwise the restore undo would capture the new definition instead of the old one.
    	AddRemoveDefinition preExistingDef = ShortcutServices.getDefault().getAddRemoveDefinition( blueprintKey );
    	IUndoRunnable undoRunnable;
    	if ( preExistingDef == null ) {
    		undoRunnable = new AddRemoveDeleteUndoRunnable( blueprintKey );
    	} else {
    		undoRunnable = new AddRemoveRestoreUndoRunnable( preExistingDef );
    	}
    	// The undo is added before registration, so a failure during or after registration can
    	// still unregister or restore the entry.
    	undoInstallContext.addUndoRunnable( undoRunnable );
        submon.worked( 1 );
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }

        // Register add/remove information
    	IStatus registrationStatus = registerAddRemove( profile, uninstallerBaseDir, uninstallerExecutablePath, blueprintKey );
    	// Any non-OK result, including a WARNING, is also recorded in the warnings context with
    	// the configured message and the original exception.
    	if ( !registrationStatus.isOK() ) {
    		InstallLog.install().log( Level.WARNING, "Errors occurred while creating Add/Remove definition in the Windows registry" ); //$NON-NLS-1$
    		// report through the warning channel
    		String message = warningMessage;
    		Status warningStatus = new Status( IStatus.WARNING, "com.privavik.pulse.installer.processor.offline", message, registrationStatus.getException() );
    		warningsContext.addWarning( warningStatus );
    	}    	
    	submon.worked( 1 );

    	// The registration status is returned even after it was recorded as a warning, so callers
    	// see the same non-OK result.
    	return registrationStatus;
    }

	/**
	 * Builds an AddRemoveDefinition keyed by the profile id from the shortcut, the profile and the
	 * configuration context, then hands it to ShortcutServices for registration.
	 */
	private IStatus registerAddRemove( IProfile profile, File installPath, String executablePath, String blueprintKey ) {
		// fill out the definition settings
		AddRemoveDefinition definition = new AddRemoveDefinition();

		definition.setKeySuffix( blueprintKey );
		
		// the shortcut name overrides the display name; fall back to the profile property
		String displayName = uninstallerShortcut.getName();
		if ( displayName == null || displayName.length() == 0 ) {
			displayName = profile.getProperty( "com.privavik.pulse.installer.add.remove.display.name" );
		}
		definition.setDisplayName( displayName );
		File iconsPath = null;
		try {
			// Any failure while writing the icon is swallowed. The definition then gets a null
			// display icon.
			iconsPath = createIcon( uninstallerShortcut.getIconBytes(), installPath );
		} catch ( Exception ex ) {
			// eat it
		}
		if ( iconsPath != null ) {
			definition.setDisplayIcon( iconsPath.getAbsolutePath() );
		} else {
			definition.setDisplayIcon( null );
		}
		// The install path is the profile's install folder, not the uninstaller directory. The
		// uninstall path is the extracted launcher path, which is null if no entry matched
		// "one-uninstall".
		definition.setInstallPath( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) );
		definition.setUninstallPath( executablePath );
		definition.setDisplayVersion( configurationContext.get( TextKey.resolve("%public.version")) ); //$NON-NLS-1$
				
		// The internal version is parsed as an OSGi-style Version, and segments 0 and 1 become
		// major and minor. For example, "3.7.2" gives 3 and 7.
		Version productVersion = Version.parseVersion(configurationContext.get(TextKey.resolve("%internal.version"))); //$NON-NLS-1$
		definition.setVersionMajor( (Integer)productVersion.getSegment( 0 ) );
		definition.setVersionMinor( (Integer)productVersion.getSegment( 1 ) );

		// Each optional field below is set only when the configuration returns a non-empty value.
		// Null or empty values leave the definition's own default.
		String publisher = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_PUBLISHER );
		if ( publisher != null && publisher.length() > 0 ) {
			definition.setPublisher( publisher );
		}
		String helpLink = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_HELP_LINK );
		if ( helpLink != null && helpLink.length() > 0 ) {
			definition.setHelpLink( helpLink );
		}
		String telephone = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_HELP_TELEPHONE );
		if ( telephone != null && telephone.length() > 0 ) {
			definition.setHelpTelephone( telephone );
		}
		String urlAbout = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_URL_INFO_ABOUT );
		if ( urlAbout != null && urlAbout.length() > 0 ) {
			definition.setUrlInfoAbout( urlAbout );
		}
		String readme = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_README_LOCATION );
		if ( readme != null && readme.length() > 0 ) {
			definition.setReadmeLocation( readme );
		}
		String comments = configurationContext.get( AbstractP2EngineInstallKeys.ADD_REMOVE_COMMENTS );
		if ( comments != null && comments.length() > 0 ) {
			definition.setComments( comments );
		}		
		
		// Registration replaces any entry with the same key suffix, which is why work captures the
		// existing entry first.
		return ShortcutServices.getDefault().registerAddRemove( definition );
	}

    /**
     * Maps a Java home to the file the launcher INI should name as -vm. On Windows this is a
     * client jvm.dll or javaw.exe, on macOS libjli.dylib, and elsewhere bin/java. The result is
     * never null, but it is checked for existence only on some branches.
     */
    private File resolveJVMExecutable( File jrePath ) {
		File jrePathJavaDir = new File( jrePath , JAVA_BIN_DIR );
		File jrePathJavaDirJREDir = new File( jrePath, "jre/bin" ); //$NON-NLS-1$
		File pathToJava = null;
		// pick the file to use as vm, depending on the platform
		if ( Platform.OS_WIN32.equals( Platform.getOS() ) ) {
			// use javaw.exe when the jvm.dll paths contain non-Latin characters

			File dll1 = new File( jrePathJavaDir , WIN32_CLIENT_JVM_DLL );
			// This second DLL location covers a JDK layout, where the runtime sits under jre/bin.
			File dll2 = new File( jrePathJavaDirJREDir , WIN32_CLIENT_JVM_DLL );
			// javaw.exe under jre/bin is preferred, with bin/javaw.exe as the fallback.
			File javaw1 = new File( jrePathJavaDirJREDir , JAVAW_EXE );
			if ( !javaw1.exists() ) {
				javaw1 = new File( jrePathJavaDir , JAVAW_EXE );
			}
			
			// javaw.exe wins only when it exists and either DLL path has a control character or a
			// character at 256 or above. For example, a home under a Cyrillic folder name picks
			// javaw.exe, while "C:\Program Files\Java" falls through to the DLL checks.
			if ( javaw1.exists() && ( !isLatinChars( dll1.getAbsolutePath() ) 
																	|| !isLatinChars( dll2.getAbsolutePath() ) ) ) {
				pathToJava = javaw1;
			} else if ( dll1.exists() ) {
				pathToJava = dll1;
				
			} else if ( dll2.exists() ) {
				
				pathToJava = dll2;
			} else {
				// no dll found - fall back to javaw.exe
				pathToJava = new File( jrePathJavaDir , JAVAW_EXE );
				
			}
			
		} else {
			
			if ( Platform.OS_MACOSX.equals( Platform.getOS() ) ) {

				// Tries the modern layout first, then jre/lib/jli for a JDK. The second path is
				// returned even if it does not exist either.
				pathToJava = new File(jrePath, "lib/jli/libjli.dylib");  //$NON-NLS-1$ 
				
				if (!pathToJava.exists()) {
					pathToJava = new File(jrePath, "jre/lib/jli/libjli.dylib"); //$NON-NLS-1$
				}
			
			} else {
				
				// On other platforms bin/java is returned without an existence check.
				pathToJava = new File(jrePathJavaDir, JAVA);	
			}
			
		}

		// An absolute path is required because the INI is read from the uninstaller directory, not
		// the current directory.
		pathToJava = pathToJava.getAbsoluteFile();
		return pathToJava;
	}
    
    /**
     * Determines the home directory of a Java 1.8 installation on MacOSX. The known system
     * JREs are searched first, then <code>/Library/Java/JavaVirtualMachines</code>. Within
     * each location the directories containing "1.8" are searched for <code>bin/java</code>,
     * and from there the parents are walked up until one named "home" is found.
     * @return The Java home directory, or <code>null</code> if none was found.
     */
    private File getOSXJavaHome() {
    	// System JREs are visited in the set's sorted order, and the first 1.8 entry that yields a
    	// "home" directory wins.
    	SortedSet<JREDescription> jres = PlatformServices.getInstance().getAvailableSystemJREs( new NullProgressMonitor() );
    	if ( jres != null && !jres.isEmpty() ) {
    		for ( JREDescription jre : jres ) {
    			if ( jre.getVersion().contains( "1.8" ) ) { //$NON-NLS-1$
    	    		File javaFile = null;
    	    		Queue<File> toSearch = new LinkedList<File>();
    				toSearch.add( jre.getJavaHome() );
    				while( !toSearch.isEmpty() ) {
    					File curSearch = toSearch.poll();
    					// Breadth-first search. A subdirectory is queued only if its absolute path
    					// contains "1.8", so once the starting home path contains "1.8", every
    					// subdirectory below it qualifies.
    					File[] curFiles = curSearch.listFiles();
    					if ( curFiles == null || curFiles.length == 0 )
    						continue;
    					boolean done = false;
    					for ( File curFile : curFiles ) {
    						if ( curFile.isDirectory() && curFile.getAbsolutePath().contains( "1.8" ) ) { //$NON-NLS-1$
    							toSearch.add( curFile );
    						}
    						// Stops at the first file named java inside a directory named bin,
    						// which ends both the inner loop and the search.
    						if ( JAVA.equals( curFile.getName() ) && JAVA_BIN_DIR.equals( curFile.getParentFile().getName() ) ) {
    							javaFile = curFile;
    							done = true;
    							break;
    						}
    					}
    					if ( done )
    						break;
    				}
    	    		if ( javaFile != null && javaFile.exists() ) {
    	    			// Walks up to a directory named "home" in any case. For example,
    	    			// .../jdk1.8.0.jdk/Contents/Home/bin/java becomes .../Contents/Home. If no
    	    			// such ancestor exists, the value becomes null and the next JRE is tried.
    	    			while ( javaFile != null && !"home".equals( javaFile.getName().toLowerCase() ) ) { //$NON-NLS-1$ 
    	    				javaFile = javaFile.getParentFile();
    	    			}
    	    			if ( javaFile != null && javaFile.exists() ) {
    	    				return javaFile;
    	    			}
    	    		}
    			}
    		}
    	}
    	
    	// check for /Library/Java/JavaVirtualMachines/ and see if we have one installed. Don't search
    	// the whole machine for a new java installation.
    	File libraryJavaVirtualMachines = new File("/Library/Java/JavaVirtualMachines"); //$NON-NLS-1$
    	// Fallback search using the same algorithm. Here only children whose path contains "1.8"
    	// are queued, for example /Library/Java/JavaVirtualMachines/jdk1.8.0.jdk.
    	if (libraryJavaVirtualMachines.isDirectory()) {
	    	File javaFile = null;
    		Queue<File> toSearch = new LinkedList<File>();
			toSearch.add( libraryJavaVirtualMachines );
			while( !toSearch.isEmpty() ) {
				File curSearch = toSearch.poll();
				File[] curFiles = curSearch.listFiles();
				if ( curFiles == null || curFiles.length == 0 )
					continue;
				boolean done = false;
				for ( File curFile : curFiles ) {
					if ( curFile.isDirectory() && curFile.getAbsolutePath().contains( "1.8" ) ) { //$NON-NLS-1$
						toSearch.add( curFile );
					}
					if ( JAVA.equals( curFile.getName() ) && JAVA_BIN_DIR.equals( curFile.getParentFile().getName() ) ) {
						javaFile = curFile;
						done = true;
						break;
					}
				}
				if ( done )
					break;
			}
    		if ( javaFile != null && javaFile.exists() ) {
    			while ( javaFile != null && !"home".equals( javaFile.getName().toLowerCase() ) ) { //$NON-NLS-1$ 
    				javaFile = javaFile.getParentFile();
    			}
    		} else {
    			// Returns null when no bin/java was found under a 1.8 directory.
    			return null;
    		}
    		
            // Returns null when the walk up found no directory named "home".
            return javaFile != null && javaFile.exists() ? javaFile : null;
    	}
    	
    	return null;
    }

    /**
     * A null baseDir means the current directory, via new File(""). A trailing separator is
     * appended so that a sibling such as /opt/app/Uninstaller2 does not count as inside
     * /opt/app/Uninstaller.
     */
    static private boolean isInsideDirectory( File baseDir, File file ) throws IOException {
        File base = baseDir != null ? baseDir : new File( "" ); //$NON-NLS-1$
        String basePath = base.getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) ) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith( basePath );
    }

    /**
     * Returns true only if every character is below 256 and is not an ISO control character. For
     * example, "é" (233) passes, but any CJK or Cyrillic character fails. An empty string returns
     * true.
     */
    static private boolean isLatinChars( String str ) {
        char[] cs = str.toCharArray();
        for ( char c : cs ) {
            if ( Character.isISOControl( c ) ) {
                return false;
            }
                
            if ( c >= 256 ) {
                return false;
            }
        }

        return true;
    }
	/**
	 * Names the icon from its content as "<CRC32>-<length>" plus a platform extension: .ico on
	 * Windows, .xpm on Linux and .icns otherwise. For example, a CRC of 305419896 over 1024 bytes
	 * on Windows gives "305419896-1024.ico". The same bytes always map to the same file.
	 */
	private File createIcon( byte[] iconBytes, File installPath ) throws IOException {
		File iconFile = null;
		if (iconBytes != null && getPlatformString().equals("windows")) { //$NON-NLS-1$
			String iconName = getIconChecksum(iconBytes) + ".ico"; //$NON-NLS-1$
			iconFile = new File(getShortcutsDirectory(installPath), iconName );
		}
		else if (iconBytes != null && getPlatformString().equals("linux")) { //$NON-NLS-1$
			String iconName = getIconChecksum(iconBytes) + ".xpm"; //$NON-NLS-1$
			iconFile = new File(getShortcutsDirectory(installPath), iconName );
		} else {
			String iconName = getIconChecksum(iconBytes) + ".icns"; //$NON-NLS-1$
			iconFile = new File(getShortcutsDirectory(installPath), iconName );
		}
        // Any existing file with the same name is overwritten.
        FileOutputStream stream = new FileOutputStream(iconFile);
        try {
        	stream.write( iconBytes );
        } finally {
        	stream.close();
        }

		return iconFile;
	}
	
	/**
	 * Rewrites the launcher INI through a ".new" sibling file. It copies the trimmed, non-empty
	 * lines, inserts -vm before -vmargs, appends the macOS font flag and any user-home override,
	 * and then replaces the original. It returns ERROR if the INI is absent or any I/O step fails.
	 */
	private IStatus updateLauncherIniSettings( File iniPath, File pathToJava ) {
        InstallLog.io().log( Level.INFO, "Updating one-uninstall.ini file at: " + iniPath );
		if (! iniPath.exists()) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",  iniPath.getAbsolutePath() +" does not exist."); //$NON-NLS-1$		
		}

		File newINIPath = new File(iniPath.getAbsolutePath() + ".new"); //$NON-NLS-1$

		// identify the encoding used
		try {
			BufferedInputStream inputStream = new BufferedInputStream( new FileInputStream( iniPath ) );
			// The mark lets the stream be reset after peeking at the first five bytes, which may
			// hold a "#ansi" or "#utf8" header. A read of -1 on an empty file is clamped to 0.
			inputStream.mark( 100 );
			byte[] firstBytes = new byte[5];
			int read = Math.max( inputStream.read( firstBytes ), 0 );
			inputStream.reset();
			String encoding = null;
			if ("#ansi".equals( new String( firstBytes, 0, read, "ISO-8859-1" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
				encoding = "ISO-8859-1"; //$NON-NLS-1$
			} else if ("#utf8".equals( new String( firstBytes, 0, read, "UTF-8" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$ 
				encoding = "UTF-8"; //$NON-NLS-1$
			}
		
			// open the reader
			BufferedReader reader;
			// Without a recognised header, the platform default charset is used to read the file.
			if ( encoding == null ) {
				reader = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			}			
			
			// open the writer with the correct encoding
			try {
				PrintWriter writer;
				// use UTF-8 on Windows when i18n support is enabled
				if (Platform.OS_WIN32.equals( Platform.getOS()) && DelegatingPropertyService.getInstance().getBooleanProperty( "com.privavik.pulse.common.enable.i18n.eclipse.exe.support", true )) {
					writer = new PrintWriter(newINIPath, "UTF-8"); //$NON-NLS-1$
					writer.println("#utf8 (do not remove)"); //$NON-NLS-1$
				} else {
					writer = new PrintWriter(newINIPath, "ISO-8859-1"); //$NON-NLS-1$
					writer.println("#ansi (do not remove)"); //$NON-NLS-1$
				}
				
				// Add specific OS settings to the uninstaller INI file
				try {
					// Starts true on macOS and is cleared if the small-fonts flag is already
					// present, so the flag is appended only when missing.
					boolean hasMacAWTSets = Platform.OS_MACOSX.equals( Platform.getOS() );
					boolean hasVMArgs = false;
					boolean hasVM = false;
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are trimmed and blank lines are dropped. All other lines are
						// copied in their original order.
						line = line.trim();
						if (line.length() == 0)
							continue;
						if (line.equals("-vm")) //$NON-NLS-1$
							hasVM = true;
						// -vm is written just before -vmargs because the launcher treats
						// everything after -vmargs as JVM arguments.
						if (line.equals("-vmargs")) { //$NON-NLS-1$
							hasVMArgs = true;
							if (pathToJava != null) {
								writer.println("-vm"); //$NON-NLS-1$
								writer.println(pathToJava.getAbsolutePath());
								hasVM = true;
							}
						}
						if (line.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) //$NON-NLS-1$
							hasMacAWTSets = false;
						writer.println(line);
					}

					// If the INI has no -vmargs and no -vm, the JVM entry is appended at the end
					// instead.
					if (!hasVM && pathToJava != null) {
						writer.println("-vm"); //$NON-NLS-1$
						writer.println(pathToJava.getAbsolutePath());
					}

					if (hasMacAWTSets) {
						if (!hasVMArgs) {
							writer.println("-vmargs"); //$NON-NLS-1$
							hasVMArgs = true;
						}
						writer.println("-Dorg.eclipse.swt.internal.carbon.smallFonts"); //$NON-NLS-1$
					}

					// A user-home override set in this JVM is passed on to the uninstaller as
					// -Duser.home, after -vmargs.
					if (System.getProperty("com.privavik.override.user.home") != null) { //$NON-NLS-1$
						if (!hasVMArgs) {
							writer.println("-vmargs"); //$NON-NLS-1$
						}
						writer.println("-Duser.home=" + System.getProperty("com.privavik.override.user.home")); //$NON-NLS-1$ //$NON-NLS-2$
					}

				} finally {
					writer.close();
				}
				// PrintWriter swallows write errors, so checkError is the only way such a failure
				// becomes an IOException and an ERROR status.
				if ( writer.checkError() ) {
					throw new IOException( "Could not write " + newINIPath.getAbsolutePath() );
				}

			} finally {
				reader.close();

			}
			// rename the ini file
			iniPath.delete();
			// The original is deleted first, and then the rewritten copy takes its name.
			SafeFileUtil.safeRename( newINIPath, iniPath);
		} catch ( IOException ex ) {
			// On failure the original INI is kept and a partial ".new" file may remain.
			return new Status( IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", "Error reading " + iniPath.getAbsolutePath(), ex ); //$NON-NLS-1$ 
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * The CRC32 value is an unsigned number from 0 to 4294967295. It is joined to the byte count,
	 * for example "305419896-1024".
	 */
	private String getIconChecksum( byte[] bytes ) {
		CRC32 checksum = new CRC32();
		checksum.update( bytes );
		return checksum.getValue() + "-" + bytes.length; //$NON-NLS-1$
	}

	/**
	 * The directory is created under the given path, which in this flow is the uninstaller base
	 * directory.
	 */
	private File getShortcutsDirectory( File propertiesPath ) {
		File result = new File(propertiesPath, "configuration/com.privavik.pulse.installer.shortcuts");  //$NON-NLS-1$ directory
		if (!result.exists())
			result.mkdirs();
		return result;
	}
	
	/**
	 * Maps the runtime OS to "windows", "macosx" or "linux". Any other OS yields null.
	 */
	private String getPlatformString() {
		String platform = Platform.getOS();
		if (platform.equals(Platform.OS_WIN32)) //$NON-NLS-1$
			return "windows"; //$NON-NLS-1$
		if (platform.equals(Platform.OS_MACOSX)) //$NON-NLS-1$
			return "macosx"; //$NON-NLS-1$
		if (platform.equals(Platform.OS_LINUX)) //$NON-NLS-1$
			return "linux"; //$NON-NLS-1$
		return null;
	}

	/**
	 * Loads the existing config.ini, drops two artifact entries, points the uninstaller at the
	 * installed profile, package, folders and version texts, and stores the file back in place.
	 * Missing or unwritable files give an ERROR status.
	 */
	private IStatus setUninstallerProperties( File configPath, File settingsDir, IProfile profile ) {
        InstallLog.io().log( Level.INFO, "Updating config.ini located at: " + configPath );
		Properties props = new SortedProperties();
		try {
			InputStream in = new BufferedInputStream( new FileInputStream( configPath ) );
			try {
				props.load( in );
			} finally {
				in.close();
			}
		} catch (IOException e1) {
			InstallLog.io().log( Level.WARNING, "Unable to read existing config.ini for uninstaller", e1 );
			return new Status( IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", configPath + " does not exist.", e1 ); //$NON-NLS-1$
		}

		// The two artifact entries are removed, while the remaining keys below are added or
		// overwritten.
		props.remove("pulse.artifact.bin.path");
		props.remove("pulse.artifact.bin.offset");
		props.setProperty("pulse.settings.directory", settingsDir.getAbsolutePath());
		// The uninstaller's sequence becomes the primary-sequence override.
		props.setProperty("com.privavik.pulse.install.override.primary.sequence", uninstaller.getSequence() );
		props.setProperty( "com.privavik.pulse.installed.profile" , profile.getProfileId());
		// The package GUID from the profile is stored under two keys.
		props.setProperty( "com.privavik.pulse.delivery.package.guid", profile.getProperty( "com.privavik.pulse.delivery.package.guid" ) );
		props.setProperty( "com.privavik.pulse.installed.blueprint", profile.getProperty( "com.privavik.pulse.delivery.package.guid" ) );
		
		// On macOS the base directory is three levels above the install folder. For example,
		// /Applications/X.app/Contents/Eclipse becomes /Applications.
		File pulseArtifactDirectory = new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) );
		if (Platform.OS_MACOSX.equals( Platform.getOS())) { //$NON-NLS-1$
			// go 3 levels up
			pulseArtifactDirectory = pulseArtifactDirectory.getParentFile().getParentFile().getParentFile();
		}
		props.setProperty( "com.privavik.pulse.client.basedir.location.override", pulseArtifactDirectory.getAbsolutePath() );
		props.setProperty( "com.privavik.pulse.profile.install.directory", profile.getProperty( IProfile.PROP_INSTALL_FOLDER ));
		props.setProperty( "pulse.installer.product.name", configurationContext.get( TextKey.resolve("%product.name")) );
		props.setProperty( "pulse.installer.public.version", configurationContext.get( TextKey.resolve("%public.version")) );
		props.setProperty( "pulse.installer.internal.version", configurationContext.get( TextKey.resolve("%internal.version")) );
		
		// set up the correct user prefix
		String userPrefix = System.getProperty( USER_PREFIX );
		if ( userPrefix != null ) {
			props.setProperty( USER_PREFIX, userPrefix );
		}

		try {
			OutputStream out = new BufferedOutputStream( new FileOutputStream( configPath ) );
			try {
				// The file is rewritten in full with a generated timestamp header, so comments in
				// the original file are not kept.
				props.store( out, "Generated by Pulse at " + new Date() );
			} finally {
				out.close();
			}
		} catch (IOException e1) {
			return new Status( IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", "Could not save changes to " + configPath, e1 );
		}

		return Status.OK_STATUS;		
	}

    /**
     * Picks the launcher archive path in the data source by OS and architecture. Linux and Windows
     * use the 32-bit archive only for "x86" and the 64-bit archive otherwise, macOS always uses
     * x86_64, and any other OS yields null.
     */
    private String getExeDataLocation() {

		if ("linux".equals( Platform.getOS() ) ) { //$NON-NLS-1$
			if ("x86".equals( getUninstallerArch() ) ) { //$NON-NLS-1$
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_1.0.0"; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_64_1.0.0"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		if ("macosx".equals( Platform.getOS() ) ) { //$NON-NLS-1$
			return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.cocoa.macosx.x86_64_1.0.0"; //$NON-NLS-1$
		}

		if ("win32".equals( Platform.getOS()) ) { //$NON-NLS-1$
			if ("x86".equals( getUninstallerArch() ) ) { //$NON-NLS-1$
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_1.0.0"; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_64_1.0.0"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return null;
	}	

	/**
	 * A single-architecture setting of "true" gives "<base>.ini". Otherwise Linux and Windows
	 * append -32 for "x86" and -64 for any other architecture, for example "pulse-one-64.ini" with
	 * the default base name. macOS uses "<base>.ini", and other OSes get null.
	 */
	private String getIniFileLocation() {
		
		// Branding option (use single architecture INI, removing specific arch in uninstaller name)
		String executableName = System.getProperty( "oneinstall.executable.base.name", "pulse-one" ); //$NON-NLS-1$ //$NON-NLS-2$
		if ( "true".equals( System.getProperty( "oneinstall.executable.single.architecture" ) ) ) {
			return executableName + ".ini"; //$NON-NLS-1$
		}
		
		if ("linux".equals( Platform.getOS() ) ) { //$NON-NLS-1$
			if ("x86".equals( getUninstallerArch() ) ) { //$NON-NLS-1$
				return executableName + "-32.ini"; //$NON-NLS-1$
			} else {
				return executableName + "-64.ini"; //$NON-NLS-1$
			}
		}

		if ("macosx".equals( Platform.getOS() ) ) { //$NON-NLS-1$
			return executableName + ".ini"; //$NON-NLS-1$
		}

		if ("win32".equals( Platform.getOS()) ) { //$NON-NLS-1$
			if ("x86".equals( getUninstallerArch() ) ) { //$NON-NLS-1$
				return executableName + "-32.ini"; //$NON-NLS-1$
			} else {
				return executableName + "-64.ini"; //$NON-NLS-1$
			}
		}

		return null;
	}	

	/**
	 * When a package JVM is set and the installer is not running its own JRE, the architecture
	 * comes from the package path: "x86_64" if the path contains that text, otherwise "x86". If
	 * not, the bundled JRE architecture is used, and failing that the OS architecture.
	 */
	private String getUninstallerArch() {
		if (packageJVMHomePath != null && installerDataSource.isRunningJREFromInstaller() == false) {

			// prefer the package JVM; otherwise use the bundled JRE arch or the OS arch
			if (packageJVMHomePath.getAbsolutePath().contains( "x86_64" )) { //$NON-NLS-1$
				return "x86_64"; //$NON-NLS-1$
			}
			return "x86"; // just go with 32 //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( installerInstance.getBundledJreArch() != null ) {
			return installerInstance.getBundledJreArch();
		} else {
			return Platform.getOSArch();
		}
	}

	/**
	 * Returns null when the profile has no install folder. Undo is registered before the directory
	 * is created, so a failed install removes a new folder or restores an existing one.
	 */
	protected File createUninstallerBaseDir( IProfile profile , SubMonitor monitor ) {
		String installRoot = profile.getProperty( IProfile.PROP_INSTALL_FOLDER );
		InstallLog.io().log( Level.INFO, "Detected installation folder: " + installRoot ); //$NON-NLS-1$
		if ( installRoot == null || installRoot.length() == 0 ) {
			return null;
		}

		// create the base directory
		File uninstallerHomeDir = new File( installRoot, "Uninstaller" ); //$NON-NLS-1$
		InstallLog.io().log( Level.INFO, "Detected uninstallation folder: " + uninstallerHomeDir ); //$NON-NLS-1$

		// add the undo operations (delete folder when done or restore folder if the folder previously existed and we are updating
		if ( uninstallerHomeDir.exists() ) {
			undoInstallContext.addDirectoryToRestore( uninstallerHomeDir, monitor.newChild( 1 ) );
		} else {
			undoInstallContext.addFileToDelete( uninstallerHomeDir );
			uninstallerHomeDir.mkdirs();
			monitor.worked( 1 );
		}
		
		return uninstallerHomeDir;
	}
	
	/**
	 * Undo action for a newly created Add/Remove entry, which removes the entry by the same key.
	 */
	static private class AddRemoveDeleteUndoRunnable implements IUndoRunnable {
		
		private String blueprintKey;

		public AddRemoveDeleteUndoRunnable( String blueprintKey ) {
			this.blueprintKey = blueprintKey;
		}

		@Override
		public int getWorkEstimate() {
			return 1;
		}

		@Override
		public IStatus run( IProgressMonitor monitor ) {
			return ShortcutServices.getDefault().unregisterAddRemove( blueprintKey );
		}

		@Override
		public void cleanup( IProgressMonitor monitor ) {
			// nothing
		}
		
	}
	/**
	 * Undo action for a replaced Add/Remove entry, which registers the definition captured before
	 * the replacement again.
	 */
	static private class AddRemoveRestoreUndoRunnable implements IUndoRunnable {

		private AddRemoveDefinition definition;

		public AddRemoveRestoreUndoRunnable( AddRemoveDefinition definition ) {
			this.definition = definition;
		}
		
		@Override
		public int getWorkEstimate() {
			return 1;
		}

		@Override
		public IStatus run( IProgressMonitor monitor ) {
			return ShortcutServices.getDefault().registerAddRemove( definition );
		}

		@Override
		public void cleanup( IProgressMonitor monitor ) {
			// nothing
		}

	}
}
