package com.google.eclipse.mechanic;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for Workspace Mechanic: does a task's work.
 */
public interface RepairAction {

	int getRepairCost();

	IStatus repair(IProgressMonitor monitor);
}
