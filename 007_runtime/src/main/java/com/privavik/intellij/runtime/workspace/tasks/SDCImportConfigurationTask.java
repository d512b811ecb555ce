package com.privavik.intellij.runtime.workspace.tasks;

import com.privavik.intellij.runtime.DeliveryIntellijUpdateServices;
import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies the package's workspace configuration: the settings archive the IDE exports (its
 * entries are paths in the IDE's configuration folder) is imported into the configuration folder,
 * where the IDE reads it at its next start, and recorded as applied.
 */
public class SDCImportConfigurationTask {

	public static void importTask(File settingsFile) {
		File configFolder = new File(PathManager.getConfigPath());
		try (ZipFile zip = new ZipFile(settingsFile)) {
			String root = configFolder.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(configFolder, entry.getName());
				// entries that would leave the configuration folder are not imported
				if (entry.isDirectory() || !target.getCanonicalPath().startsWith(root)) {
					continue;
				}
				target.getParentFile().mkdirs();
				Files.copy(zip.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			DeliveryIntellijUpdateServices.getInstance().updateAppliedConfigurationPreference(settingsFile);
			Logger.getLogger(SDCImportConfigurationTask.class.getName()).log(Level.INFO,
					"Workspace configuration " + settingsFile + " imported into " + configFolder);
		} catch (IOException e) {
			Logger.getLogger(SDCImportConfigurationTask.class.getName()).log(Level.SEVERE,
					"Can not import workspace configuration " + settingsFile, e);
		}
	}
}
