/*
 * Decides which directory the installer works in and whether that directory already holds an
 * installation. The base directory comes, in order, from an explicit or OS-level override
 * property, a locator file in the user home, a default published through
 * IDefaultBaseDirectoryContext, or a platform default built from the configured install directory
 * name. The choice is stored in IBaseDirectoryContext. When no existing installation is found, or
 * a crashed base install is cleaned up without an override, the run jumps to "new-system";
 * otherwise it continues to the next step. Failures are handled by the superclass and described
 * with the configured error text.
 */
package com.privavik.pulse.installer.processor.base;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDefaultBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

@ContextProvider({ IBaseDirectoryContext.class, IInstallerCrashContext.class, IDefaultBaseDirectoryContext.class })
@ConfigurationConsumer (InitializeBaseDirectoryKeys.class)
@ContextConsumer({ IConfigurationContext.class, IInstallerInstanceContext.class })
@ProcessorOn (required="new-system")
@PropertyConsumer ({"com.privavik.pulse.client.basedir.location.override", "com.privavik.pulse.client.oslevel.overrides.filename.override"})
public class InitializeBaseDirectoryProcessor extends ProcessorWithFatalErrorHandling {
	// EnvironmentValues stores upper-cased names and lookups use exact keys, so these names must
	// stay upper case.
	private static final String ENVVAR_APPLICATION_DATA = "APPDATA";
	private static final String ENVVAR_PROGRAM_DATA = "CSIDL_COMMON_APPDATA";
	private static final String ENVVAR_PROGRAM_FILES = "PROGRAMFILES";
	// Used as the overrides file name unless the filename override property supplies another.
	public static final String DEFAULT_CLIENT_OSLEVEL_OVERRIDES_FILENAME = "pulse2.conf";
	
	@Override
	public int getTotalWork() {
		return 40;
	}

	@Override
	public SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Five ticks: one for choosing the directory and four for the existing-install check; the
		// crash branch instead resets the remaining work to 11 for its two deletions.
		SubMonitor progress = SubMonitor.convert(monitor, 5);
		SequenceResult overrideResult = null;
		
		DelegatingPropertyService ps = DelegatingPropertyService.getInstance();
		File s1Home = null;
		try {
			// Only the property-based override sets this. It makes the directory count as an
			// existing install, keeps the crash branch from jumping, and causes a missing
			// directory to be created.
			boolean overridden = false;
			File baseDirectory = retrieveLocationOverrideLocationIfAny();
			if (baseDirectory != null) {
				overridden = true;
			} else {
				File expectedLocatorFile = getLocatorFile ();
				try {
					// A locator that exists but cannot be read is only logged, and a locator
					// yielding null (empty file or missing Windows drive) leaves baseDirectory
					// unset, so the later fallbacks still run.
					if (expectedLocatorFile != null && expectedLocatorFile.exists()) {
						File locatorDirectory = getLocatorDirectory();
						InstallLog.io ().log(Level.INFO, "Detected locator-specified installation directory of: {0}", locatorDirectory);
						baseDirectory = locatorDirectory;
					} else {
						InstallLog.io ().log(Level.INFO, "No locator found on the system, determining default; checked at: {0}", expectedLocatorFile);
					}
				} catch (IOException e) {
					InstallLog.install().log(Level.INFO, "Could not read from the existing locator: " + expectedLocatorFile, e);
				}
				if (baseDirectory == null) {
					// Another processor may have published a default here; a null value falls
					// through to the computed platform default.
					IDefaultBaseDirectoryContext defaultDir = getContextProvider().getContext(IDefaultBaseDirectoryContext.class);
					File defaultBaseDirectory = defaultDir.getDefaultBaseDirectory();
					if (defaultBaseDirectory != null) {
						baseDirectory = defaultBaseDirectory;
						InstallLog.io ().log(Level.INFO, "Processor overriden default directory provided as: {0}", defaultBaseDirectory);
					}
				}
				if (baseDirectory == null) {
					String preferredBaseDirectory = initialize ();
					baseDirectory = determineDefaultBaseDirectory(preferredBaseDirectory);
					InstallLog.io ().log(Level.INFO, "Determined preferred base directory as: {0}", preferredBaseDirectory);
				}
				progress.worked(1);
			}
			
			// Stored before the existing-install check, so later steps see the directory even when
			// the run jumps to new-system.
			getDirectoryContext().setBaseDirectory(baseDirectory);
			// Determine the common folder name to use
			String value = ps.getStringProperty("com.privavik.pulse.client.common.dirname.override", "Common");
			File commonDirectory = new File(baseDirectory, value);
			File oneInstallLocalXML = new File(commonDirectory, "configuration/oneinstall.xml");
			// An install counts as present when overridden, when
			// Common/configuration/oneinstall.xml exists, or when multi-phase markers exist; e.g.
			// a base holding only an Explorer folder still counts.
			if (overridden || (baseDirectory.exists() && oneInstallLocalXML.exists()) || isMultiPhaseInstallLocation(baseDirectory)) {
				IInstallerCrashContext crashContext = getContextProvider().getContext(IInstallerCrashContext.class);
				if (crashContext.getInstallAction() == IInstallerCrashContext.InstallAction.INSTALL_BASE) {
					//we are re-installing and have detected a crash failure; so to prevent perpetual looping,
					//we log this and clean up the whole directory before we proceed
					InstallLog.io().log(Level.WARNING, "Detected crash of installer-based system installation; cleaning up temporary files at {0}", baseDirectory);
					// 11 units are 10 for the bulk delete plus 1 for the second delete after the
					// crash lock is released.
					progress.setWorkRemaining(11);
					PlatformServices.getInstance().deleteAll(baseDirectory, progress.newChild(10));
					//and then properly delete the crash lock and parent directory
					crashContext.releaseExclusivity();
					PlatformServices.getInstance().deleteAll(baseDirectory, progress.newChild(1));
					InstallLog.io().log(Level.WARNING, "Completed recovery after crash of installer action");
					crashContext.cleanupCrashFile();

					// With an override there is no jump; the directory just deleted is recreated
					// by the block below.
					if (!overridden)
						overrideResult = createJumpResult("new-system");
				}
				else
					progress.worked(4);
				
				// An overridden directory that cannot be created is treated as a new installation.
				if (overridden && !baseDirectory.exists ()) {
					baseDirectory.mkdirs ();
					if ( ! baseDirectory.exists ()) {
						InstallLog.io().log(Level.INFO, "Overridden installation directory does not exist and is not writeable; assuming new installation");
						overrideResult = createJumpResult("new-system"); 
					}
				}
			}
			else {
				InstallLog.io ().log(Level.INFO, "Determined base directory does not have contents; assuming new installation");
				overrideResult = createJumpResult("new-system"); 
				progress.worked(4);
			}
		} finally {
			progress.done();
		}
		
		if (overrideResult != null)
			return overrideResult;
		return SequenceResult.createNext ();
	}

	// The explicit property is read before the overrides file is loaded, so a value already set
	// wins; without one, the file may set the same property, which the second read picks up.
	private File retrieveLocationOverrideLocationIfAny() {
		String explicitOverride = System.getProperty("com.privavik.pulse.client.basedir.location.override", null);
		this.loadOSSpecificOverrideFileValuesIfAvailable();
		if (explicitOverride != null) {
			InstallLog.io ().log(Level.INFO, "Detected explicit directory to be used: {0}", explicitOverride);
			System.setProperty("com.privavik.pulse.client.basedir.location.override", explicitOverride);
			return new File(explicitOverride);
		} 
		String systemOverride = System.getProperty("com.privavik.pulse.client.basedir.location.override", null);
		if (systemOverride != null) {
			InstallLog.io ().log(Level.INFO, "Detected system-level override directory to be used: {0}", systemOverride);
			return new File(systemOverride);
		}
		return null;
	}

	// Stores the resolved overrides file name (property value or pulse2.conf) as a system property
	// before asking PulseClientPaths for the file; a read error is only logged and no properties
	// are applied.
	private void loadOSSpecificOverrideFileValuesIfAvailable() {
		//to override the default value if the special property was set
		System.setProperty("com.privavik.pulse.client.oslevel.overrides.filename.override", DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.oslevel.overrides.filename.override", DEFAULT_CLIENT_OSLEVEL_OVERRIDES_FILENAME));
		File propertiesFile = PulseClientPaths.getOSSpecificOverrideFile();
		if (propertiesFile.exists()) {
			Properties props = new Properties();
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(propertiesFile));

				try {
					props.load(in);
				} finally {
					in.close();
				}
				
				// Values from the file overwrite system properties of the same name, including the
				// base directory override.
				for (Object key : props.keySet ())
					System.setProperty((String)key, props.getProperty((String)key));
			} catch (IOException e) {
				InstallLog.install().log(Level.WARNING, "Unexpected error reading overrides file " + propertiesFile.getAbsolutePath(), e);
			}
		}
	}

	// Detects an earlier installation by markers other than oneinstall.xml: either Explorer
	// folder, the provisioning configuration folder under the common directory, or on macOS either
	// Explorer .app bundle. Subclasses may change these markers.
	protected boolean isMultiPhaseInstallLocation(File baseDirectory) {
		File legacyExplorerDirectory = new File(baseDirectory, "Explorer");
		File pulse2ExplorerDirectory = new File(baseDirectory, "Pulse Explorer");
		String commonDirectoryName = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.common.dirname.override", "Common");
		File configurationMarker = new File(baseDirectory, commonDirectoryName + "/configuration/com.privavik.pulse2.client.common.provisioning");
		
		boolean existingMacDir = false;
		if ("macosx".equals(Platform.getOS())) {
			File oldMacDir = new File(baseDirectory, "Explorer.app");
			File newMacDir = new File(baseDirectory, "Pulse Explorer.app");
			existingMacDir = oldMacDir.isDirectory() || newMacDir.isDirectory();
		}
		
		if (legacyExplorerDirectory.isDirectory() || pulse2ExplorerDirectory.isDirectory() || existingMacDir || configurationMarker.isDirectory())
			return true;
		
		return false;
	}

	// Returns the install directory name from the runtime settings, or, when that value resolves
	// to a text key, the configured text for that key.
	private String initialize () {
		//resolve the directory name through the configuration if it is a text key
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		MRuntimeSettings settings = getRuntimeSettings();
		String rawDirectoryName = settings.getInstallDirectory().getValue();

		TextKey key = TextKey.resolve(rawDirectoryName);
		if (key == null)
			return settings.getInstallDirectory().getValue();
		else 
			return configuration.get(key);
	}
	
	private String getLocatorName () {
		return getRuntimeSettings ().getLocator ().getValue ();
	}
	
	// Reads the first line of the locator file, trimmed, as the directory, so an empty file gives
	// null. On Windows the loop climbs to the path's root, so a path on a drive letter with no
	// mounted drive is rejected as null.
	private File getLocatorDirectory () throws IOException {
		File locatorFile = getLocatorFile ();
		File resultDirectory = null;
				
		if (locatorFile.exists()) {
			FileInputStream inputStream = new FileInputStream(locatorFile);
			// The locator is decoded as UTF-8 regardless of the platform default charset.
			BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream, "UTF-8"));
			try {
				String currentLine = reader.readLine ();
				if (currentLine != null)
					resultDirectory = new File (currentLine.trim ());
			} finally {
				reader.close ();
			}
		}
		
		//if we are on Windows, we can try to detect any unmapped/unmappable drive reference
		//and reject it straight away but we can't detect remotely mapped drive spaces...
		//so be it
		if (resultDirectory != null && "win32".equals(Platform.getOS())) {
			File root = resultDirectory;
			while (root.getParentFile() != null)
				root = root.getParentFile();
			if ( ! root.exists())
				return null;
		}
		return resultDirectory;
	}
	
	// The locator file lives in the user home, named by the locator value in the runtime settings.
	private File getLocatorFile () {
		return new File (OSServices.getUserHome(), getLocatorName ());
	}
	
	private IBaseDirectoryContext getDirectoryContext () {
		return getContextProvider().getContext(IBaseDirectoryContext.class);
	}
	
	// Returns null when no installer instance context is registered.
	private MRuntimeSettings getRuntimeSettings () {
		IInstallerInstanceContext instanceContext = getContextProvider().getContext(IInstallerInstanceContext.class);
		if (instanceContext == null)
			return null;
		
		return instanceContext.getInstallerInstance().getRuntimeSettings();
	}
	
	// Picks a default under a platform location, probing writability by creating and deleting the
	// directory when it does not exist yet. Vista or later uses CSIDL_COMMON_APPDATA if set,
	// otherwise APPDATA; older Windows uses PROGRAMFILES; macOS tries /Applications, then the
	// per-user Applications folder. A failed probe on Windows, and any other OS, falls back to the
	// user home.
	private File determineDefaultBaseDirectory (String preferredDirectoryName) {
		File baseDirectory = null;
		
		if ("win32".equals(Platform.getOS())) {
			EnvironmentValues environmentValues = EnvironmentValues.instance;
			
			//we are on Windows of some kind
			if (OSServices.isWindowsVistaOrLater()) {
				//Windows Vista and up
				if (environmentValues.containsKey(ENVVAR_PROGRAM_DATA)) {
					File programDataBaseDirectory = new File (environmentValues.getProperty(ENVVAR_PROGRAM_DATA));
					baseDirectory = new File (programDataBaseDirectory, preferredDirectoryName);
					if (baseDirectory.exists()) {
						return baseDirectory;
					} else {
						// A successful mkdirs shows the location is writable; the leaf directory
						// is deleted again so the probe leaves no empty folder behind.
						if (baseDirectory.mkdirs()) {
							baseDirectory.delete();
							return baseDirectory;
						}
					}
				} 
				else if (environmentValues.containsKey(ENVVAR_APPLICATION_DATA)) {
					// E.g. an APPDATA ending in AppData\Roaming becomes AppData\Local before the
					// directory name is appended.
					File appDataDirectory = new File (environmentValues.getProperty(ENVVAR_APPLICATION_DATA));
					
					//the common application data location is not available, so fall back to the per-user one
					if (appDataDirectory.getName().equalsIgnoreCase("Roaming")) {
						//for Vista, we want to use the Local variant instead of Roaming
						appDataDirectory = new File(appDataDirectory.getParentFile(), "Local");
					}
					
					baseDirectory = new File (appDataDirectory, preferredDirectoryName);
					if (baseDirectory.exists()) {
						return baseDirectory;
					} else {
						if (baseDirectory.mkdirs()) {
							baseDirectory.delete();
							return baseDirectory;
						}
					}
					
				}
			} else {
				//older versions of Windows
				if (environmentValues.containsKey(ENVVAR_PROGRAM_FILES)) {
					File programFilesDirectory = new File (environmentValues.getProperty(ENVVAR_PROGRAM_FILES));
					baseDirectory = new File (programFilesDirectory, preferredDirectoryName);
					if (baseDirectory.exists()) {
						return baseDirectory;
					} else {
						if (baseDirectory.mkdirs()) {
							baseDirectory.delete();
							return baseDirectory;
						}
					}
				}
			}
		} else if ("macosx".equals(Platform.getOS())) {
			//on MacOSX, we need to check the Applications directory and see if we can write it
			File appsDirectory = new File ("/Applications");
			if (appsDirectory.exists()) {
				if (appsDirectory.canWrite()) {
					baseDirectory = new File(appsDirectory, preferredDirectoryName);
					if (baseDirectory.exists()) {
						return baseDirectory;
					} else {
						if (baseDirectory.mkdirs()) {
							baseDirectory.delete();
							return baseDirectory;
						}
					}
				}
			}
			//if writing to the appsDirectory didn't work out, we just use the per-user Applications directory
			baseDirectory = new File (new File (OSServices.getUserHome(), "Applications"), preferredDirectoryName);
			// The per-user Applications path is returned without checking that it exists or is
			// writable.
			return baseDirectory;
		}
		
		//in any other case, we just use the user home directory for the base Pulse files
		return new File (OSServices.getUserHome(), preferredDirectoryName);
	}

	// Snapshot of the environment with upper-cased names, built once when the class is first used,
	// so lookups match however Windows spells a variable. If System.getenv fails, Windows falls
	// back to parsing the output of "cmd.exe /c set".
	private static class EnvironmentValues extends Properties {
		private static final long serialVersionUID = 3840422617236847019L;
		public static final EnvironmentValues instance = new EnvironmentValues ();
		private EnvironmentValues () {
			try {
				Map<String, String> environmentValues = System.getenv();
				for (Map.Entry<String, String> entry : environmentValues.entrySet())
					setProperty(entry.getKey().toUpperCase(), entry.getValue());
			} catch (Exception e) {
				Logger.getLogger (EnvironmentValues.class.getName ()).log (Level.WARNING, "Unable to use API to access environment variables", e);
				if (System.getProperty ("os.name").toLowerCase ().startsWith ("win")) {
					try {
						ProcessBuilder builder = new ProcessBuilder ();
						builder.command ("cmd.exe", "/c", "set");
						builder.redirectErrorStream (true);
						
						Process process = builder.start ();
						
						BufferedReader processOutputReader = new BufferedReader (new InputStreamReader (process.getInputStream (), "UTF-8"));
						String currentLine = null;
						while ((currentLine = processOutputReader.readLine ()) != null) {
							int indexOfEqualSign = currentLine.indexOf ("=");
							// A positive index skips lines with no '=' or starting with one, and
							// splitting at the first '=' keeps later ones in the value, e.g.
							// "A=b=c" gives A and "b=c".
							if (indexOfEqualSign > 0) {
								String name = currentLine.substring (0, indexOfEqualSign).toUpperCase ();
								String value = currentLine.substring (indexOfEqualSign + 1);
								setProperty (name, value);
							}
						}
					} catch (Exception e2) {
						Logger.getLogger (EnvironmentValues.class.getName ()).log (Level.WARNING, "Unable to use spawned cmd.exe to access environment variables", e2);
					}
				}
			}
		}
	}

	// Replaces the generic message set by the superclass with the configured ERROR_DESCRIPTION
	// text.
	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configuration.get(InitializeBaseDirectoryKeys.ERROR_DESCRIPTION));
		return true;
	}
}
