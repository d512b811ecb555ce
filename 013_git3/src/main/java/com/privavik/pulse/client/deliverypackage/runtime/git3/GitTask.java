/*
 * Adapts one .git resource reference to the task framework, acting as its own evaluator and repair
 * action. evaluate reads the repository model from the reference and compares it with the
 * repositories already configured. repair hands the reference and the caller's monitor to
 * PerformGitTaskImport, which does the cloning and project import.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepository;
import com.google.eclipse.mechanic.Evaluator;
import com.google.eclipse.mechanic.IResourceTaskReference;
import com.google.eclipse.mechanic.RepairAction;
import com.google.eclipse.mechanic.Task;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class GitTask implements Task, RepairAction, Evaluator {
	private IResourceTaskReference reference;

	public GitTask(IResourceTaskReference reference) {
		this.reference = reference;
	}

	public String getId() {
		// The reference path is appended so that tasks from different files get distinct ids.
		return "com.privavik.pulse.client.deliverypackage.runtime.git@" + reference.getPath();
	}

	public String getTitle() {
		return "Git Project Task";
	}

	public String getDescription() {
		return "Import Git projects into the workspace.";
	}

	public Evaluator getEvaluator() {
		return this;
	}

	public RepairAction getRepairAction() {
		return this;
	}

	public IResourceTaskReference getReference() {
		return this.reference;
	}

	/**
	 * Runs the same read, unique-naming and local-state steps that the import runs, each with a
	 * throwaway monitor, so that evaluateTask judges a model whose states reflect what is already
	 * configured. Any exception in those steps returns true instead of propagating.
	 */
	public boolean evaluate() {
		List<GitRepository> result;
		try {
			result = ImportGitTaskUtils.readModel(new NullProgressMonitor(),
					reference);
			ImportGitTaskUtils.ensureUniqueName(result, new NullProgressMonitor());
			List reposByName = 
				ImportGitTaskUtils.getConfiguredRepositories();
			ImportGitTaskUtils.calculateReposLocalState(result, reposByName, new NullProgressMonitor());
		} catch (Exception e) {
			/*
			 * Do not raise from evaluator. It's safer to assume the task is already done.
			 */
			Status status = new Status(
					Status.ERROR,
					"com.privavik.pulse.client.delivery.package.runtime.git3",
					"Unable to read Git Task file on "
							+ reference.getPath(), e);
			ImportGitTaskUtils.getLog().log(status);
			return true;
		}
		return ImportGitTaskUtils.evaluateTask(result);
	}

	public int getRepairCost() {
		return 100;
	}

	public IStatus repair(IProgressMonitor monitor) {
		return new PerformGitTaskImport(reference, monitor).run();
	}
}
