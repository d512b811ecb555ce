package org.eclipse.egit.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Stand-in for EGit's bridge from JGit's progress to an Eclipse progress monitor: each JGit task
 * takes an equal share of the monitor.
 */
public class EclipseGitProgressTransformer implements ProgressMonitor {

	private static final int TASK_SHARE = 1000;

	private final IProgressMonitor root;

	private IProgressMonitor task;

	public EclipseGitProgressTransformer(IProgressMonitor monitor) {
		this.root = monitor;
	}

	public void start(int totalTasks) {
		root.beginTask("", totalTasks * TASK_SHARE);
	}

	public void beginTask(String title, int totalWork) {
		endTask();
		task = new SubProgressMonitor(root, TASK_SHARE);
		task.beginTask(title, totalWork == UNKNOWN ? IProgressMonitor.UNKNOWN : totalWork);
	}

	public void update(int completed) {
		if (task != null) {
			task.worked(completed);
		}
	}

	public void endTask() {
		if (task != null) {
			task.done();
			task = null;
		}
	}

	public boolean isCancelled() {
		return root.isCanceled();
	}
}
