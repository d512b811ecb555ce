package com.google.eclipse.mechanic;

import java.util.List;

/**
 * Stand-in for Workspace Mechanic: a source of task files.
 */
public interface IResourceTaskProvider {

	/**
	 * The task files whose names end with the extension (".git").
	 */
	List<IResourceTaskReference> getTaskReferences(String extension);
}
