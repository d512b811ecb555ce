package com.google.eclipse.mechanic;

/**
 * Stand-in for Workspace Mechanic: gathers the scanners' tasks.
 */
public interface TaskCollector {

	void add(Task task);
}
