package com.google.eclipse.mechanic;

/**
 * Stand-in for Workspace Mechanic: a scanner, registered on the extension point
 * com.google.eclipse.mechanic.scanners, makes the tasks of the task files it knows.
 */
public interface TaskScanner {

	void scan(TaskCollector collector);
}
