package com.privavik.pulse.client.deliverypackage.runtime.git.model;

/**
 * Where a task's repository stands against the repositories configured in the workspace.
 */
public enum GitRepositoryLocalState {
	/** No configured repository has the task's remote: it is to be cloned. */
	NEW,
	/** A configured repository has the task's remote and its active branch. */
	CONFIGURED,
	/** A configured repository has the task's remote on another branch. */
	CONFIGURED_OTHER_BRANCH
}
