package org.eclipse.egit.ui.internal.clone;

import java.io.File;

/**
 * Stand-in for EGit's record of a project found in a clone: the project's folder, whose name the
 * project takes in the workspace.
 */
public class ProjectRecord {

	private final File projectSystemFile;

	public ProjectRecord(File file) {
		this.projectSystemFile = file;
	}

	public File getProjectSystemFile() {
		return projectSystemFile;
	}

	public String getProjectName() {
		return projectSystemFile.getName();
	}
}
