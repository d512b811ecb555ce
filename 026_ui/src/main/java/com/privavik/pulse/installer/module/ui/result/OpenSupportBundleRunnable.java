/*
 * Reveals the support bundle in the platform's file manager. It builds an OS-specific command,
 * runs it through PlatformServices with the bundle's folder as the working directory, and posts
 * any resulting dialog to the display thread with asyncExec. On Windows, explorer selects the file
 * and on macOS, Finder reveals it through osascript. On Linux, nautilus opens the containing
 * folder, and a dialog then names the bundle, since only a folder was shown.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.log.InstallLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;

public class OpenSupportBundleRunnable implements Runnable {
	
	final PageToolkit toolkit;
	final IScopedContextProvider contextProvider;
	final IGUIContainer container;
	
	public OpenSupportBundleRunnable(IScopedContextProvider contextProvider,
			IGUIContainer container,
			PageToolkit toolkit) {
		this.contextProvider = contextProvider;
		this.container = container;
		this.toolkit = toolkit;
	}
	
	public void run() {
		openSupportBundle();
	}

	public void openSupportBundle() {
		File supportBundle = contextProvider.getContext(ISupportBundleContext.class).getSupportBundle();
		List<String> args = new ArrayList<String>();

		try {
			// Set only on Linux, where a folder rather than the file itself is opened.
			boolean needsName = false;

			String os = Platform.getOS();

			// explorer is located through SystemRoot; the /select argument puts quotes around the
			// path so that spaces in it survive.
			if (Platform.OS_WIN32.equals(os)) {
				String winDir = System.getenv("SystemRoot");
				args.add(winDir + "\\explorer.exe");
				args.add("/select,\"" + supportBundle.getAbsolutePath() + '"');
			} else if (Platform.OS_MACOSX.equals(os)) {
				args.add("/usr/bin/osascript");
				args.add("-e");
				args.add("tell application \"Finder\"");
				args.add("-e");
				args.add("reveal POSIX file \"" + supportBundle.getAbsolutePath() + "\"");
				args.add("-e");
				args.add("activate");
				args.add("-e");
				args.add("end tell");
			} else if (Platform.OS_LINUX.equals(os)) {
				File target = supportBundle;
				
				// A file is replaced by its parent directory; a directory path is opened as it is.
				if (target.isFile()) {
					target = target.getAbsoluteFile().getParentFile();
				}
				
				args.add("/usr/bin/nautilus");
				args.add(target.getAbsolutePath());
				
				needsName = true;
			}

			// On any other OS the argument list stays empty and is passed to exec as it is.
			PlatformServices.getInstance().exec(supportBundle.getParentFile(), args);
			
			if (needsName) {
				// inform the user that we opened a folder
				container.getContainerDisplay().asyncExec(new ProvideNameOfBundleRunnable(supportBundle)) ;
			}
		} catch (Throwable t) {		
			InstallLog.io().log(Level.SEVERE, "Unable to open support bundle at " + supportBundle + ".\nCommand array was: " + args);
			
			container.getContainerDisplay().asyncExec(new FailedToShowSupportBundleRunnable(supportBundle));
		}
	}

	public class FailedToShowSupportBundleRunnable implements Runnable {

		private final File supportBundle;

		public FailedToShowSupportBundleRunnable(File supportBundle) {
			this.supportBundle = supportBundle;
		}

		public void run() {
			// A null bundle selects the missing-bundle message; the file is passed as the message
			// argument either way.
			toolkit.openErrorDialog(container.getShell(), OfferHelpKeys.FAILED_TO_SHOW_BUNDLE_TITLE,
					supportBundle == null ? OfferHelpKeys.FAILED_TO_SHOW_MISSING_BUNDLE_MESSAGE : OfferHelpKeys.FAILED_TO_SHOW_BUNDLE_MESSAGE, supportBundle);
		}
	}

	public class ProvideNameOfBundleRunnable implements Runnable {
		private final File supportBundle;

		public ProvideNameOfBundleRunnable(File supportBundle) {
			this.supportBundle = supportBundle;
		}

		public void run() {
			// Reuses the error dialog to show the bundle's file name after its folder was opened.
			toolkit.openErrorDialog(container.getShell(), OfferHelpKeys.OPENED_FOLDER_TITLE,
					OfferHelpKeys.OPENED_FOLDER_MESSAGE, supportBundle.getName());
		}
	}

}
