package org.eclipse.egit.ui;

/**
 * Stand-in for EGit's UI preference keys.
 */
public class UIPreferences {

	/** The folder new clones go to. */
	public static final String DEFAULT_REPO_DIR = "default_repository_dir";
}
