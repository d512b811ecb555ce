package org.eclipse.egit.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.egit.core.RepositoryUtil;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Stand-in for EGit's UI plug-in (no registry serves EGit): its preferences (those of
 * org.eclipse.egit.ui in the workspace), the configured repositories and its log, which is the
 * log of the stand-ins' bundle.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	private final RepositoryUtil repositoryUtil = new RepositoryUtil();

	private IPreferenceStore preferenceStore;

	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}

	public static String getPluginId() {
		return "org.eclipse.egit.ui";
	}

	public static void logError(String message, Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, getPluginId(), message, e));
	}

	public RepositoryUtil getRepositoryUtil() {
		return repositoryUtil;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, getPluginId());
		}
		return preferenceStore;
	}
}
