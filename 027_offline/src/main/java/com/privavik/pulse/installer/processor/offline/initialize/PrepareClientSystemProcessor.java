/*
 * Sets up the client's on-disk layout at the start of an install: it resolves the install and
 * common directories, creates them and the logs, configuration and work directories, and publishes
 * them through ICommonDirectoriesContext. It records in the user home a locator file that points
 * back to the install directory. Each file or directory it creates for the first time is
 * registered with IUndoInstallContext, so an undo removes it. If the user home cannot be written,
 * it runs the required user-home-not-writable branch and tries the locator step again. Its last
 * steps register an undo runnable that tears down the client path, P2 and update-site singletons
 * that this run set up.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * This processor should be run once at the beginning of installer execution. It
 * initializes all core directories required by the installer, as well as some
 * other parts of Pulse client runtime.
 * 
 */
@ContextConsumer({ IBaseDirectoryContext.class, IUndoInstallContext.class,
		IInstallerInstanceContext.class, IConfigurationContext.class,
		IInstallerCrashContext.class })
@ContextProvider(ICommonDirectoriesContext.class)
@ConfigurationConsumer(PrepareClientSystemKeys.class)
@PropertyConsumer({
	"com.privavik.pulse.client.common.dirname.override",
	"com.privavik.pulse.client.save.locator.to.common.location" })
@Branches(required = PrepareClientSystemProcessor.UserHomeWritableBranch.class)
public class PrepareClientSystemProcessor extends
		ProcessorWithFatalErrorHandling {

	public int getTotalWork() {
		return 2;
	}

	@Override
	public SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// The seven units match the seven monitor.worked calls below.
		monitor.beginTask("Preparing client system", 7);

		DelegatingPropertyService pps = DelegatingPropertyService.getInstance();

		// When the JVM system property "oneinstall.debug.force.early.failure" is "true", the run
		// fails before any directory is touched.
		if (Boolean
				.getBoolean("oneinstall.debug.force.early.failure")) {
			throw new Exception("Debug exception");
		}

		try {
			IBaseDirectoryContext baseDirContext = getContextProvider()
					.getContext(IBaseDirectoryContext.class);
			/*
			 * Initialize the client paths in the freshest state if possible.
			 */
			File installDir = baseDirContext.getBaseDirectory();
			File commonBaseDirectory = new File(installDir, pps
					.getStringProperty(
							"com.privavik.pulse.client.common.dirname.override",
							"Common"));

			// This is registered for deletion before anything below can create it, so it is only
			// registered when it did not exist at the start.
			if (!commonBaseDirectory.exists()) {
				getContextProvider().getContext(
						IUndoInstallContext.class)
						.addFileToDelete(commonBaseDirectory);
			}

			// This is true when the install directory is missing or has no entries. It is computed
			// before createDirectoryIfNeeded runs, so it reflects the state at the start.
			boolean installDirectoryEmptyAtStart = !(installDir.exists() && installDir
					.listFiles().length != 0);
			if (!PulseClientPaths.isInitialized()) {
				PulseClientPaths.initializeDirect(installDir);
			}

			monitor.worked(1);

			IUndoInstallContext undoContext = getContextProvider()
					.getContext(IUndoInstallContext.class);
			createDirectoryIfNeeded(installDir, undoContext);

			monitor.worked(1);

			// An install into an empty location is recorded as a base install. The "IfNotSet" call
			// keeps any action that was recorded earlier.
			if(installDirectoryEmptyAtStart) {
				IInstallerCrashContext crashContext = getContextProvider()
						.getContext(IInstallerCrashContext.class);
				crashContext.setInstallActionIfNotSet(IInstallerCrashContext.InstallAction.INSTALL_BASE);
			}
			
			monitor.worked(1);

			ICommonDirectoriesContext commonContext = getContextProvider()
					.getContext(ICommonDirectoriesContext.class);

			// The path that PulseClientPaths has already set takes priority. Otherwise the default
			// is the install directory plus the override name. For example, /opt/pulse with no
			// override gives /opt/pulse/Common.
			File commonDirectory = PulseClientPaths.getInstance()
					.getCommonBaseDirectory() == null ? new File(installDir, pps
					.getStringProperty(
							"com.privavik.pulse.client.common.dirname.override",
							"Common"))
					: PulseClientPaths.getInstance().getCommonBaseDirectory();
			commonContext.setCommonDirectory(commonDirectory);

			// The cache starts out as the common directory.
			// UpdateDirectoriesForExistingInstallProcessor replaces it when an existing cache
			// directory is found.
			commonContext.setCommonCacheDirectory(commonDirectory);
			createDirectoryIfNeeded(commonDirectory, undoContext);

			monitor.worked(1);

			File logsDirectory = PulseClientPaths.getInstance()
					.getLogsDirectory() == null ? new File(commonDirectory,
					"logs") : PulseClientPaths.getInstance()
					.getLogsDirectory();
			commonContext.setLogsDirectory(logsDirectory);
			createDirectoryIfNeeded(logsDirectory, undoContext);

			monitor.worked(1);

			File configurationDirectory = PulseClientPaths.getInstance()
					.getConfigurationDirectory() == null ? new File(
					commonDirectory, "configuration") : PulseClientPaths
					.getInstance().getConfigurationDirectory();
			commonContext.setConfigurationDirectory(configurationDirectory);
			createDirectoryIfNeeded(configurationDirectory, undoContext);

			monitor.worked(1);

			// Unlike logs and configuration, the work directory is always placed under the common
			// directory.
			File workDirectory = new File(commonDirectory, "work");
			commonContext.setWorkDirectory(workDirectory);
			createDirectoryIfNeeded(workDirectory, undoContext);

			boolean finished = false;
			// Only the user-home writability check throws DirectoryNotWritableException. Each time
			// it does, the branch runs and the locator step is tried again until it completes.
			do {
				try {
					handleLocatorFile(installDir, undoContext);
					finished = true;
				} catch (DirectoryNotWritableException e) {
					if (!finished) {
						branch(new UserHomeWritableBranch());
					}
				}

			} while (!finished);

			// This needs the configuration directory set above, because it reads it back from the
			// common directories context.
			checkOneInstallFlagFile(undoContext);

			monitor.worked(1);

			InitializeMaynstallSession.initialize();

			// This is registered last, so it is only added when every earlier step succeeded.
			undoContext.addUndoRunnable(new UninitializeClientPathsRunnable());
		} finally {
			monitor.done();
		}

		return SequenceResult.createNext();
	}

	@BranchID("user-home-not-writable")
	class UserHomeWritableBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return PrepareClientSystemProcessor.this.getContextProvider();
		}
	}

	private void handleLocatorFile(File installDir,
			IUndoInstallContext undoContext)
			throws IOException, DirectoryNotWritableException {
		checkDirectoryWriteable(OSServices.getUserHome());

		/*
		 * Handle locator pointer.
		 */
		if (!installDir.equals(getLocatorDirectory())) {
			File locatorFile = getLocatorFile();
			boolean addToDelete = false;
			if (!locatorFile.exists()) {
				addToDelete = true;
			}
			// A failed write is only logged. The locator is optional and does not stop the
			// install.
			try {
				FileOutputStream fos = new FileOutputStream(locatorFile);
				OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
				try {
					writer.write(installDir.getAbsolutePath());
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				InstallLog.install().log(Level.WARNING,
						"Can not create locator file", e);
			}

			// The locator is registered when it did not exist before, even if writing it failed.
			if (addToDelete) {
				undoContext.addFileToDelete(locatorFile);
			}
			if (DelegatingPropertyService
					.getInstance()
					.getBooleanProperty(
							"com.privavik.pulse.client.save.locator.to.common.location",
							false)) {
				File osOverride = PulseClientPaths.getOSSpecificOverrideFile();
				if (osOverride != null && !osOverride.exists()) {
					// The override file is written only when it is absent. It is registered for
					// deletion only after the store succeeds.
					try {
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(osOverride));
						try {
							Properties props = new SortedProperties();
							props.put(
									"com.privavik.pulse.client.basedir.location.override",
									installDir.getAbsolutePath());
							props.store(bos, null);
						} finally {
							bos.close();
						}

						undoContext.addFileToDelete(osOverride);
					} catch (IOException e) {
						InstallLog
								.io()
								.log(Level.INFO,
										"Could not create "
												+ osOverride.getAbsolutePath()
												+ "; unable to store in common location for shared users on same system",
										e);
					}
				}
			}
		}
	}

	// This creates an empty oneinstall.xml flag file in the configuration directory when it is
	// missing. The file is registered for undo before it is created.
	protected void checkOneInstallFlagFile(IUndoInstallContext undoContext)
			throws IOException {
		ICommonDirectoriesContext commonContext = getContextProvider()
				.getContext(ICommonDirectoriesContext.class);
		File configDir = commonContext.getConfigurationDirectory();
		File oneInstall = new File(configDir, "oneinstall.xml");
		if (!oneInstall.exists()) {
			undoContext.addFileToDelete(oneInstall);
			oneInstall.createNewFile();
		}
	}

	private File getLocatorFile() throws IOException {
		return new File(OSServices.getUserHome(), getLocatorName());
	}

	private File getLocatorDirectory() throws IOException {
		File locatorFile = getLocatorFile();
		File installDir = null;
		// Only the first line is used, trimmed. A missing or empty file leaves the result null.
		if (locatorFile.exists()) {
			FileInputStream fis = new FileInputStream(locatorFile);

			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			try {
				String installLocation = reader.readLine();
				if (installLocation != null) {
					installDir = new File(installLocation.trim());
				}
				
			} finally {
				reader.close();
			}
			
		}
		/*
		 * On Windows, the disk letter given to a removable device may change.
		 * If the root of the stored location doesn't exist (which usually
		 * means the disk letter was re-assigned to something else), treat the
		 * locator as if it pointed nowhere.
		 */
		if (installDir != null && "win32".equals(Platform.getOS())) {
			File root = installDir;
			// Walking the parents reaches the root. For example, E:\Pulse\client gives E:\.
			while (root.getParentFile() != null) {
				root = root.getParentFile();
			}
			if (!root.exists()) {
				return null;
			}
		}

		return installDir;
	}

	private void checkDirectoryWriteable(File userHome)
			throws DirectoryNotWritableException {
		File uh = userHome;

		// The probe file is named after the current time in milliseconds. It is created and then
		// deleted again at once.
		File dummyTestsFile = new File(uh, Long.valueOf(
				System.currentTimeMillis()).toString());
		// A user home that is not a directory counts as not writable. So does one where
		// createNewFile throws IOException.
		if (uh.isDirectory()) {
			try {
				dummyTestsFile.createNewFile();
				dummyTestsFile.delete();
			} catch (IOException e) {
				InstallLog.install().log(Level.WARNING,
						"User home is not writable", e);
				throw new DirectoryNotWritableException(userHome);
			}
		} else {
			InstallLog.install().log(Level.WARNING, "User home is not directory");
			throw new DirectoryNotWritableException(userHome);
		}

	}

	private String getLocatorName() {
		return getRuntimeSettings().getLocator().getValue();
	}

	private MRuntimeSettings getRuntimeSettings() {
		IInstallerInstanceContext instanceContext = getContextProvider()
				.getContext(IInstallerInstanceContext.class);
		// Without an instance context this returns null.
		if (instanceContext == null)
			return null;

		return instanceContext.getInstallerInstance().getRuntimeSettings();
	}

	private void createDirectoryIfNeeded(File file,
			IUndoInstallContext undoContext) throws IOException {

		// An existing path is left alone and nothing is registered for it.
		if (!file.exists()) {
			File addToDelete = null;

			// Find the topmost directory that does not exist yet
			File parent = file;
			// This climbs to the highest missing ancestor, so undo deletes the whole new chain at
			// once. For example, if /a exists, then /a/b/c/d registers /a/b.
			while (true) {
				File newParent = parent.getParentFile();
				if (newParent == null || newParent.exists()) {
					addToDelete = parent;
					break;
				}

				parent = newParent;
			}

			if (addToDelete != null) {
				undoContext.addFileToDelete(addToDelete);
			}

			// The chain is registered before mkdirs, so even a partly created chain is covered.
			// The exists check after mkdirs turns a failed mkdirs into an IOException.
			file.mkdirs();
			if (!file.exists()) {
				throw new IOException("Could not create the " + file
						+ " directory.");
			}
		}
	}

	private static class DirectoryNotWritableException extends Exception {
		private static final long serialVersionUID = -5693495680001423939L;

		private final File directory;
		private final MessageFormat msg = new MessageFormat(
				"Directory {0} is not writable.");

		public DirectoryNotWritableException(File directory) {
			this.directory = directory;
		}

		@Override
		public String getMessage() {
			// The message is built when requested, for example "Directory /home/u is not
			// writable."
			return msg.format(new String[] { directory.getAbsolutePath() });
		}
	}

	private final class UninitializeClientPathsRunnable implements
			IUndoRunnable {
		/**
		 * The estimate is 1 until run completes and then drops to 0.
		 */
		int work = 1;

		public void cleanup(IProgressMonitor monitor) {

		}

		public int getWorkEstimate() {
			return work;
		}

		/**
		 * P2Provider is uninitialized only when it is initialized. The update-site cache and the
		 * client paths are reset every time, and the result is always OK.
		 */
		public IStatus run(IProgressMonitor monitor) {
			if (P2Provider.isInitialized()) {
				P2Provider.uninitialize();
			}
			UpdateSitesCacheService.resetInstance();
			PulseClientPaths.uninitialize();
			work = 0;

			return Status.OK_STATUS;
		}
	}

	// The user-facing description comes from the ERROR_DESCRIPTION configuration key of
	// PrepareClientSystemKeys.
	@Override
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext
				.get(PrepareClientSystemKeys.ERROR_DESCRIPTION));
		return true;
	}
}
