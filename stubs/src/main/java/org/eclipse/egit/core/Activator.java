package org.eclipse.egit.core;

/**
 * Stand-in for EGit's core plug-in (EGit, the IDE's git integration; no registry serves it): it
 * holds the workspace's cache of open repositories.
 */
public class Activator {

	private static final Activator plugin = new Activator();

	private final RepositoryCache repositoryCache = new RepositoryCache();

	public static Activator getDefault() {
		return plugin;
	}

	public RepositoryCache getRepositoryCache() {
		return repositoryCache;
	}
}
