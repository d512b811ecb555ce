/*
 * Registers the delivery runtime with the IDE as an application component. At start-up it
 * registers the balloon notification group and schedules the startup job, which waits for the main
 * window by itself. It also exposes the runtime's properties file so the IDE can include it in
 * exported settings.
 */
package com.privavik.intellij.runtime;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.ExportableComponent;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class DeliveryIntellijPackageRuntimeComponent implements ApplicationComponent,ExportableComponent
{
	public void initComponent()
	{
		NotificationsConfiguration cfg = NotificationsConfiguration.getNotificationsConfiguration();
		// The group must be registered before any delivery notification is shown, so that its
		// messages appear as balloons.
		cfg.register(DeliveryIntellijRuntimeConstants.NOTIFICATIONS_GROUP,NotificationDisplayType.BALLOON);
		
		// the startup worker waits for the main window itself
		DeliveryIntellijPackageStartupWorker startupWorker = new DeliveryIntellijPackageStartupWorker();
		startupWorker.schedule();
	}

	/**
	 * Nothing is released here; locks taken later are freed by a shutdown hook instead.
	 */
	public void disposeComponent()
	{		
	}

	@NotNull
	public String getComponentName()
	{
		return "DeliveryIntellijPackageRuntimeComponent";
	}

	@Override
	@NotNull
	public File[] getExportFiles() {		
		// The file is resolved under the plugin's default config folder and need not exist yet.
		String defaultConfigPathFor = PathManager.getDefaultConfigPathFor(DeliveryIntellijRuntimeConstants.PLUGIN_ID);
		File configFolder = new File(defaultConfigPathFor);
		return new File[] { new File(configFolder, DeliveryIntellijRuntimeConstants.CONFIG_FILE) };
	}

	@Override
	@NotNull
	public String getPresentableName() {
		return "Secure Delivery Center";
	}

}
