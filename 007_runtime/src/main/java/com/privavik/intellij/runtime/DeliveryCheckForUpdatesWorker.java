/*
 * Runs a background job that checks the delivery server for updates and tells the user what to do
 * next. It first finds the package in use, then asks for available updates and picks one path. If
 * the workspace configuration can be applied, it shows a prompt for that. Otherwise it shows a
 * notice for software updates, or hands package notifications to a separate worker. On every path
 * through the check, the job schedules its own next run, so checks repeat for as long as the
 * application runs.
 */
package com.privavik.intellij.runtime;

import com.privavik.intellij.runtime.notifications.DeliveryNotification;
import com.privavik.intellij.runtime.notifications.DeliveryNotificationManager;
import com.privavik.intellij.runtime.notifications.DeliveryPackageNotificationWorker;
import com.privavik.intellij.runtime.sync.AvailableUpdates;
import com.privavik.intellij.runtime.sync.UpdateCheckServices;
import com.privavik.intellij.runtime.workspace.tasks.SDCImportConfigurationTask;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;

import java.awt.Window;
import java.io.File;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DeliveryCheckForUpdatesWorker extends Job {
	public DeliveryCheckForUpdatesWorker() {
		super("SDC Check for updates");
	}

	protected IStatus run(IProgressMonitor monitor) {
		// find the package we are currently at, preferring the latest configuration
		BundledDeliveryPackage currentDeliveryPackage = DeliveryIntellijUpdateServices
				.getInstance().getDeliveryPackage(
						ConfigurationVersion.LATEST);

		// When no package is found for the newest configuration, the installed one is used
		// instead; the value can still be null here.
		if (currentDeliveryPackage == null) {
			currentDeliveryPackage = DeliveryIntellijUpdateServices.getInstance()
					.getDeliveryPackage(ConfigurationVersion.CURRENT);
		}

		try {
			AvailableUpdates results = DeliveryIntellijUpdateServices.getInstance()
					.checkForUpdates(monitor);

			// Returning here still runs the finally block below, so the next check is scheduled
			// even when this run stops early.
			if (!results.isServerAvailable() && UpdateCheckServices.shouldNotifyServerUnavailable()) {
				// we could not access server so bail out
				return Status.OK_STATUS;
			}

			if (results.hasAvailableUpdates()) {
				// we know there is an update available... 

				// get the latest package version
				currentDeliveryPackage = results.getLatestPackageVersion();

				DeliveryIntellijUpdateServices updaterUtilsInstance = DeliveryIntellijUpdateServices.getInstance();
				// make sure we can retrieve the settings file
				File settingsFile = updaterUtilsInstance.getSettingsFile(
						currentDeliveryPackage, ConfigurationVersion.LATEST);
				Logger.getLogger(getClass().getName()).log(Level.INFO,
						"Settings File "
								+ (settingsFile == null ? "null" : settingsFile
										.getAbsolutePath()));

				// get the window
				Window window = DeliveryNotificationManager.getInstance()
						.getWindow();
				// Without a window, no configuration prompt is attempted and control falls through
				// to the software-change check.
				if (window != null) {
					File file = settingsFile;
					// A configuration prompt takes priority. When it is shown, this run ends
					// without also announcing software updates or notifications.
					if (updaterUtilsInstance.canApplyConfiguration(settingsFile,
							currentDeliveryPackage)) {
						showApplyWorkspaceConfiguration(file, window);
						return Status.OK_STATUS;
					}
				}

				if (results.hasSoftwareChanges()) {
					NotificationListener listener = new NotificationListener() {
						@Override
						public void hyperlinkUpdate(Notification notification,
								HyperlinkEvent event) {
							// Clicking the link starts the platform's own update check and result
							// display, not a delivery-package update.
							UpdateChecker.updateAndShowResult(null, null);
						}
					};

					// The link target is empty; the listener reacts to any link click in the
					// message, whatever its target.
					String message = "<p>Software updates are available. <a href=\"\">Apply</a>.</p>";
					String title = "Updates Available";
					DeliveryNotification startupNotification = new DeliveryNotification(
							title, message, listener);
					DeliveryNotificationManager.getInstance().showNotification(
							startupNotification, window, null);
					return Status.OK_STATUS;
				} else {
					// The set is only tested for emptiness, so it decides whether the notification
					// worker is started at all. Entries are ordered and de-duplicated by the
					// notifications' natural ordering.
					SortedSet<BundledDeliveryPackageNotification> installedNotifications = new TreeSet<BundledDeliveryPackageNotification>();
					// collect the notifications of the latest package that should be shown
					Iterator<BundledDeliveryPackageNotification> itt = results
							.getLatestPackageVersion().getNotifications().iterator();
					while (itt.hasNext()) {
						BundledDeliveryPackageNotification packageNotification = itt
								.next();
						// The last argument is false here. The startup path builds its
						// notification worker with true, which separates background checks from
						// startup.
						if (DeliveryPackageNotificationWorker
								.shouldShowNotification(currentDeliveryPackage,
										packageNotification, false)) {
							installedNotifications.add(packageNotification);
						}
					}

					// Nothing qualifies, so no worker is scheduled; the finally block still
					// schedules the next check.
					if (installedNotifications.isEmpty()) {
						return Status.OK_STATUS;
					}

					// The worker gets only the flag, not the collected set, so it applies its own
					// selection again.
					DeliveryPackageNotificationWorker worker = new DeliveryPackageNotificationWorker(
							false);
					worker.schedule();
				}
			}
		} catch (Exception e) {
			// Any failure, including a null result from the update check, is logged and swallowed.
			// The job still reports OK and reschedules itself.
			Logger.getLogger(getClass().getName()).log(
					Level.SEVERE,
					"Can not perform background check for updates", e);

		} finally {
			// Job.schedule takes a delay in milliseconds. Passing false asks for the regular
			// interval rather than the startup one.
			schedule(UpdateCheckServices.calculateNextUpdateCheck(false));
		}

		return Status.OK_STATUS;
	}

	private void showApplyWorkspaceConfiguration(final File settingsFile, Window window) {
		NotificationListener listener = new NotificationListener() {
			@Override
			public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
				// The click starts the import of the settings file captured when the notification
				// was built.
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
