package com.google.eclipse.mechanic;

/**
 * Stand-in for Workspace Mechanic (the IDE plug-in that keeps a workspace set up by tasks; no
 * registry serves it): a task, with the evaluator that says whether it is done and the action
 * that repairs it.
 */
public interface Task {

	String getId();

	String getTitle();

	String getDescription();

	Evaluator getEvaluator();

	RepairAction getRepairAction();
}
