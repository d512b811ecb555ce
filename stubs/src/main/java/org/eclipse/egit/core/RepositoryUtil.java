package org.eclipse.egit.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache.FileKey;
import org.eclipse.jgit.util.FS;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Stand-in for EGit's list of the repositories configured in the workspace (its Git Repositories
 * view): the git directories, kept in the workspace's preferences of org.eclipse.egit.core.
 */
public class RepositoryUtil {

	private static final String PREFS_DIRECTORIES = "GitRepositoriesView.GitDirectories";

	private IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode("org.eclipse.egit.core");
	}

	public synchronized List<String> getConfiguredRepositories() {
		List<String> result = new ArrayList<String>();
		for (String dir : getPreferences().get(PREFS_DIRECTORIES, "").split(File.pathSeparator)) {
			if (dir.length() > 0) {
				result.add(dir);
			}
		}
		return result;
	}

	/**
	 * Adds a git directory; false when it is configured already, an IllegalArgumentException when
	 * it is no git directory.
	 */
	public synchronized boolean addConfiguredRepository(File gitDir) throws IllegalArgumentException {
		if (!FileKey.isGitRepository(gitDir, FS.DETECTED)) {
			throw new IllegalArgumentException(gitDir + " is not a git repository");
		}
		List<String> dirs = getConfiguredRepositories();
		String dir = gitDir.getAbsolutePath();
		if (dirs.contains(dir)) {
			return false;
		}
		dirs.add(dir);
		getPreferences().put(PREFS_DIRECTORIES, String.join(File.pathSeparator, dirs));
		try {
			getPreferences().flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Could not save the configured repositories", e);
		}
		return true;
	}

	public boolean contains(Repository repository) {
		return getConfiguredRepositories().contains(repository.getDirectory().getAbsolutePath());
	}
}
