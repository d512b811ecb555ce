/*
 * Runs once the IDE has a main window and starts the rest of the runtime. It polls every second
 * until a window exists. Then it takes a running-state lock on the installation folder and checks
 * whether the installed configuration should be applied. If a configuration prompt is shown,
 * nothing else starts this time. Otherwise it schedules the package notification worker and the
 * first periodic update check.
 */
package com.privavik.intellij.runtime;

import com.privavik.intellij.runtime.notifications.DeliveryNotification;
import com.privavik.intellij.runtime.notifications.DeliveryNotificationManager;
import com.privavik.intellij.runtime.notifications.DeliveryPackageNotificationWorker;
import com.privavik.intellij.runtime.sync.UpdateCheckServices;
import com.privavik.intellij.runtime.workspace.tasks.SDCImportConfigurationTask;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.SystemInfo;

import java.awt.Window;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DeliveryIntellijPackageStartupWorker extends Job
{
	public DeliveryIntellijPackageStartupWorker()
	{
		super("SDC Startup Job");
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		// get the window; if it is not visible, reschedule our selves
		Window window = DeliveryNotificationManager.getInstance().getWindow();
		// Each retry is a fresh run of this same job, one second later, until a window appears.
		if (window == null) {
			schedule(1000); // run after delay
			return Status.OK_STATUS;
		}

		try {
			// on Mac the home path lies two levels inside the application bundle
			File homePath = new File(PathManager.getHomePath());
			// The two parent steps move from the IDE home path to the folder that holds the
			// application bundle, which is the folder that gets locked.
			if (SystemInfo.isMac) {
				homePath = homePath.getParentFile();
				homePath = homePath.getParentFile();
			}
			// The returned lock is not kept here; ProfileLock caches it by folder path and
			// releases it in its shutdown hook.
			ProfileLock.getProfileLock(homePath, ProfileLock.REASON_RUNNING);
		}
		catch (LockFailedException exp) {
			// A failed lock only gets logged; start-up continues without one.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Could not setup profile lock for running package", exp);
		}

		boolean dialogShown = showWorkspaceUpdatesAvailable(window);
		// With the prompt shown, neither the notification worker nor the update checker is
		// scheduled in this run.
		if (dialogShown) {
			// don't show anything else this time around
			return Status.OK_STATUS;
		}

		// schedule the package notification worker
		DeliveryPackageNotificationWorker worker = new DeliveryPackageNotificationWorker(true);
		// Passing true marks the startup variant of the notification worker; it starts after 150
		// ms.
		worker.schedule(150);
		
		// schedule the software update worker
		DeliveryCheckForUpdatesWorker updateChecker = new DeliveryCheckForUpdatesWorker();
		// Passing true asks for the startup delay before the first check, which then reschedules
		// itself.
		updateChecker.schedule(UpdateCheckServices.calculateNextUpdateCheck(true));
		
		return Status.OK_STATUS;
	}

	private boolean showWorkspaceUpdatesAvailable(Window window) {
		DeliveryIntellijUpdateServices services = DeliveryIntellijUpdateServices.getInstance();
		// Only the installed configuration is checked here. The periodic check looks at the newest
		// one.
		BundledDeliveryPackage bundledDeliveryPackage = services.getDeliveryPackage(ConfigurationVersion.CURRENT);
		File file = services.getSettingsFile(bundledDeliveryPackage, ConfigurationVersion.CURRENT);
		Logger.getLogger(getClass().getName()).log(Level.INFO,
				"Settings File " + (file == null ? "null" : file.getAbsolutePath()));

		// The file is logged before this test, so a null settings file shows up as "null" in the
		// log.
		if (services.canApplyConfiguration(file, bundledDeliveryPackage)) {
			showApplyWorkspaceConfiguration(file, window);
			return true;
		}
		return false;
	}
	
	private void showApplyWorkspaceConfiguration(final File settingsFile, Window window) {
		NotificationListener listener = new NotificationListener() {
			@Override
			public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
				SDCImportConfigurationTask.importTask(settingsFile);
			}
		};

		String message = "<p>Workspace configuration needs to be applied. It is recommended you apply these updates now <a href=\"\">Apply</a>.</p>";
		String title = "Setup Workspace";
		DeliveryNotification startupNotification = new DeliveryNotification(
				title, message, listener);
		DeliveryNotificationManager.getInstance().showNotification(
				startupNotification, window, null);
	}
}
