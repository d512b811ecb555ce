/*
 * Prepares an external p2 setup for a delivery package installation and publishes its agent in
 * context. It settles the working folder from the installation folder context or else the profile
 * directory, moves it into a .app bundle on macOS, and records it as the profile directory. That
 * folder then hosts the p2 data, shortcut records, client base paths, mirror statistics and
 * download work files. Folders it creates and the p2 initialization are registered with the undo
 * context.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadContext;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

@ContextConsumer({ IDeliveryPackageInstallationFolderContext.class, IUndoInstallContext.class,
		IDeliveryPackageMetaContext.class })
@ContextProvider({ IDeliveryPackageP2AgentContext.class, IProfileInstallDirectoriesContext.class })
public class DeliveryInitializeProvisioningProcessor extends ProcessorWithFatalErrorHandling {

	private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse.client.delivery.install.meta"; //$NON-NLS-1$

	@Override
	protected boolean describeError(IStatus errorStatus, IUnexpectedErrorContext contextToDescribe) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IUndoInstallContext undoContext = getContextProvider()
				.getContext(IUndoInstallContext.class);
		// Registered first, so the undo context holds it before any step below can throw.
		undoContext.addUndoRunnable(new UndoP2ProviderInitialization());

		IDeliveryPackageInstallationFolderContext folderContext = getContextProvider()
				.getContext(IDeliveryPackageInstallationFolderContext.class);
		IProfileInstallDirectoriesContext directories = getContextProvider()
				.getContext(IProfileInstallDirectoriesContext.class);
		// unattended, the response file's directory.profile names the package's folder
		if (folderContext.getFolder() == null) {
			// Fallback when no folder was found or chosen earlier; the profile directory may
			// itself be null, which the next check rejects.
			folderContext.setFolder(directories.getProfileDirectory());
		}
		File workDirectory = folderContext.getFolder();
		if (workDirectory == null) {
			throw new FileNotFoundException("The installation folder for the package must be specified"); //$NON-NLS-1$
		}

		// register each created folder for removal in the case of failure
		if (!workDirectory.exists()) {
			// Only a folder that does not exist yet is queued for deletion, so an existing install
			// folder is not removed by undo.
			undoContext.addFileToDelete(workDirectory);
		}

		// On macOS a plain folder is redirected into a bundle, e.g. /Applications/Foo with
		// shortcut title Foo becomes /Applications/Foo/Foo.app/Contents/Profile. A path already
		// containing .app/Contents/Profile is kept as is.
		if (Platform.OS_MACOSX.equals(Platform.getOS()) && !isDotAppQualifiedInstallPath(workDirectory)) {
			String shortcutTitle = getContextProvider()
					.getContext(IDeliveryPackageMetaContext.class).getPackage().getShortcuts().getShortcutTitle();
			File appFile = new File(workDirectory, shortcutTitle + ".app"); //$NON-NLS-1$
			workDirectory = new Path(appFile.getAbsolutePath()).append("Contents/Profile").toFile(); //$NON-NLS-1$
		}
		// the package's folder is its profile's installation folder
		directories.setProfileDirectory(workDirectory, false, directories.wasSetByUser());
		File p2Directory = new File(workDirectory, "p2"); //$NON-NLS-1$
		// The p2 folder is created only when its parent already exists. When created, it is first
		// queued for deletion.
		if (!p2Directory.exists() && workDirectory.exists()) {
			undoContext.addFileToDelete(p2Directory);
			p2Directory.mkdirs();
		}

		// the shortcuts' records go with the package, into a folder the install may create yet
		File configurationFolder = new File(workDirectory, "configuration"); //$NON-NLS-1$
		ShortcutServices.setConfigurationDirectory(new File(configurationFolder, STORAGE_DIRECTORY_SUFFIX));

		// the package's folder is the client's base directory, as prepare.client.system makes it
		if (!PulseClientPaths.isInitialized()) {
			// Only the first initialization sets the base directory; paths already set up keep
			// their value.
			PulseClientPaths.initializeDirect(workDirectory);
		}

		// A JVM-wide system property, visible to the rest of the process.
		System.setProperty("com.privavik.pulse.delivery.profile", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		MirrorsPerformanceRegistry.getInstance()
				.setLocation(new File(workDirectory, "configuration/mirrors.performance")); //$NON-NLS-1$
		PulseDownloadContext.setWorkDirectory(new File(workDirectory, "configuration/downloadWork")); //$NON-NLS-1$

		// Must run before getAgent below. The profile id is the same prefix plus GUID that the
		// available-options check looks up.
		P2Provider.initializeExternalP2(p2Directory,
				"com.privavik.delivery.package.profile." //$NON-NLS-1$
						+ getContextProvider()
								.getContext(IDeliveryPackageMetaContext.class).getPackage().getGUID());

		getContextProvider().getContext(IDeliveryPackageP2AgentContext.class)
				.setAgent(P2Provider.getAgent());

		return SequenceResult.createNext();
	}

	private boolean isDotAppQualifiedInstallPath(File workDirectory) {
		// Plain substring test on the path as given, using forward slashes.
		return workDirectory.getPath().contains(".app/Contents/Profile"); //$NON-NLS-1$
	}

	// Undo entry for the p2 initialization; it counts as one unit of work and has nothing to clean
	// up.
	protected final class UndoP2ProviderInitialization implements IUndoRunnable {
		@Override
		public IStatus run(IProgressMonitor monitor) {
			P2Provider.uninitialize();
			return Status.OK_STATUS;
		}

		@Override
		public int getWorkEstimate() {
			return 1;
		}

		@Override
		public void cleanup(IProgressMonitor monitor) {
		}
	}
}
