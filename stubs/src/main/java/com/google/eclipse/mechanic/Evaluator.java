package com.google.eclipse.mechanic;

/**
 * Stand-in for Workspace Mechanic: says whether a task is done.
 */
public interface Evaluator {

	boolean evaluate();
}
