package org.eclipse.egit.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Stand-in for EGit's cache of open repositories: one JGit repository per git directory, opened
 * on its first lookup.
 */
public class RepositoryCache {

	private final Map<File, Repository> repositories = new HashMap<File, Repository>();

	/**
	 * The repository of a git directory (a clone's .git); an IOException when there is none.
	 */
	public synchronized Repository lookupRepository(File gitDir) throws IOException {
		File key = gitDir.getAbsoluteFile();
		Repository repository = repositories.get(key);
		if (repository == null) {
			repository = new FileRepositoryBuilder().setGitDir(key).setMustExist(true).build();
			repositories.put(key, repository);
		}
		return repository;
	}
}
