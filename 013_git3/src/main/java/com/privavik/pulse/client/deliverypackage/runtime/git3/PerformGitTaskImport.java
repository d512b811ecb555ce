/*
 * Carries out one Git task. It reads the repository model from the task reference, gives clashing
 * names unique ones, registers local repositories and works out each one's local state. If any
 * repository is new, it asks the user for a base directory through a settings page on the display
 * thread. It then clones new repositories there, imports their projects and collects each failure
 * into one combined status. The shell found at the start is shared by run and both runnables,
 * which skip their dialogs once it is gone.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitProject;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepository;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryLocalState;
import com.privavik.pulse.client.deliverypackage.runtime.git3.internal.Activator;
import com.google.eclipse.mechanic.IResourceTaskReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

final class PerformGitTaskImport {

	public static int TIMEOUT = 30;
	
	private final IResourceTaskReference taskReference;
	/**
	 * Set in run from the active window, or else the first workbench window; it stays null when no
	 * window exists, which turns off all dialogs.
	 */
	private Shell shell;
	
	private final IProgressMonitor monitor;
	
	PerformGitTaskImport(IResourceTaskReference taskReference, IProgressMonitor monitor) {
		this.taskReference = taskReference;
		this.monitor = monitor;
	}

	public IStatus run() {
		
		List<GitRepository> model;
		try {
			// The sub-monitors take fixed shares of these units: 100, 30, 60 and 30 while loading,
			// then 200 after the settings step and 600 spread over cloning and import.
			monitor.beginTask("Git Repositories Import", 1000);
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) {
				Status status = new Status(
						Status.ERROR,
						Activator.PLUGIN_ID,
						"Could not import git projects: " +  //$NON-NLS-1$
						" Workbench is not available."); //$NON-NLS-1$
				ImportGitTaskUtils.getLog().log(status);
				return status;
			}
			
			IWorkbenchWindow window = getActiveWindow(workbench);
			shell = window != null ? window.getShell() : null;

			try {
				// Load tasks information from file:
				model = ImportGitTaskUtils.readModel(new SubProgressMonitor(monitor, 100), taskReference);

				// Ensures unique name for the repositories, in case some has the same default name
				ImportGitTaskUtils.ensureUniqueName(model, new SubProgressMonitor(monitor, 30));
				
				List reposByName = 
						ImportGitTaskUtils.getConfiguredRepositories();
				
				ImportGitTaskUtils.importLocalRepositories(reposByName, ImportGitTaskUtils.getDefaultGitDirectory(), model,
						new SubProgressMonitor(monitor, 60));
				
				ImportGitTaskUtils.calculateReposLocalState(model, reposByName, new SubProgressMonitor(monitor, 30));
			} catch (Exception e) {
				Status status = new Status(
						Status.ERROR,
						"com.privavik.pulse.client.delivery.package.runtime.git3",
						"Unable to read Git Task file on "
								+ taskReference.getPath(), e);
				ImportGitTaskUtils.getLog().log(status);
				return status;
			}
			
			boolean mustRequestBasepathFromUser = ImportGitTaskUtils.hasNewRepositories(model);
			String defaultGitBasePath = null;
			// Repeats until validateRepositories accepts the user's base path. Each invalid
			// attempt shows its message and reopens the page, and a cancel ends the run with a
			// cancel status.
			while (mustRequestBasepathFromUser && 
					model != null && 
					!model.isEmpty() && 
					shell != null && 
					!shell.isDisposed()) {
				ImportRepositorySettingsPage settingsPage = new ImportRepositorySettingsPage(shell, model);
				// syncExec runs the page on the display thread and waits for that runnable to
				// return before the chosen path is read.
				shell.getDisplay().syncExec(new ShowSettingsPageRunnable(settingsPage));
				defaultGitBasePath = settingsPage.getDefaultGitBasePath();
				if (defaultGitBasePath != null) {
					/* REPOSITORY IMPORT SETTINGS COLLECTED FROM USER */					
					String validationMessage = ImportGitTaskUtils.validateRepositories(model, defaultGitBasePath);
					if (validationMessage != null) {
						showErrorMessage("Repository Errors", validationMessage); 
					} else {
						mustRequestBasepathFromUser = false;
					}
				} else {
					/* USER CLICKED CANCEL ON REPOSITORY SETTINGS PAGE */
					return Status.CANCEL_STATUS;
				}
			}
			// The settings could not be requested from the user, nothing is imported
			if (mustRequestBasepathFromUser) {
				return Status.OK_STATUS;
			}
		
			monitor.worked(200);

			// When there are no new repositories the user is never asked, so clone and import
			// paths fall back to the default Git directory.
			if (defaultGitBasePath == null) {
				defaultGitBasePath = ImportGitTaskUtils.getDefaultGitDirectory().getPath();
			}
			
			// Nothing to clone or import
			if (model == null || model.isEmpty()) {
				return Status.OK_STATUS;
			}
			
			// Clone repositories in defaultGitBasePath
			int totalWork = 600;
			// Each repository gets half its share for cloning and half for import. With 3
			// repositories each share is 600 / 6 = 100. Integer division makes shares 0 once there
			// are more than 300 repositories.
			int workPerCloneAndImport = totalWork / (model.size() * 2);
			List<IStatus> statusList = new ArrayList<IStatus>();
			for (GitRepository repo: model) {
				
				IStatus status;
				// Only NEW repositories are cloned. A failed clone records its status and skips
				// the import for that repository.
				if (repo.getLocalState()==GitRepositoryLocalState.NEW) {
					status = ImportGitTaskUtils.clone(repo, defaultGitBasePath, new SubProgressMonitor(monitor, workPerCloneAndImport));

					if (!status.isOK()) {
						statusList.add(status);
						
						continue;
					}
				} else if (repo.getLocalState()==GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH) {
					// A repository on another branch is left as it is and only logged. No clone
					// share is credited, and its projects are still imported below.
					Status logStatus = new Status(
							IStatus.WARNING,
							Activator.PLUGIN_ID,						"The repo on " //$NON-NLS-1$
									+ repo.getFullURL()
									+ " is already clonned on a different brach. The branch needs to be changed but it's not already supported.");
					ImportGitTaskUtils.getLog().log(logStatus);
					
				} else if (repo.getLocalState()==GitRepositoryLocalState.CONFIGURED) {
					// An already configured repository has nothing to clone, so its clone share is
					// credited at once.
					monitor.worked(workPerCloneAndImport);
				}

				// Import the projects of the repository
				IPath localPath;
				// Without a recorded local path, the repository is expected under the base path in
				// a folder named after the repository.
				if (repo.getLocalPath()==null) {
					localPath = new Path(defaultGitBasePath).append(repo.getName());
				} else {
					localPath = repo.getLocalPath();
				}
				if (!repo.hasImportAllProjects()) {
					if (repo.getProjects()==null || repo.getProjects().isEmpty()) {
						monitor.worked(workPerCloneAndImport);
					} else {
						// Splits the import share evenly, so 100 units over 3 projects gives 33
						// each. Each project folder is looked up under the local path, and a
						// failure is recorded while the other projects continue.
						int importWorkPerProject = workPerCloneAndImport / repo.getProjects().size();
						for (GitProject project: repo.getProjects()) {
							File location = localPath.append(project.getName()).toFile();
							status = ImportGitTaskUtils.importProject(location, new SubProgressMonitor(monitor, importWorkPerProject));
							if (!status.isOK()) {
								statusList.add(status);
							}
						}
					}
				} else {
					ImportGitTaskUtils.importAllProjects(localPath,
							repo.getImportAllProjects().getExcludedProjects(), statusList,
							new SubProgressMonitor(monitor, workPerCloneAndImport));
				}
			}
			
			if (statusList.isEmpty()) {
				return Status.OK_STATUS;
			} else {
				// All failures are wrapped together, so the caller gets a single error status that
				// lists each clone or import problem.
				return new MultiStatus(Activator.PLUGIN_ID, 0, statusList.toArray(new IStatus[statusList.size()]), "Some problems occurred when importing git repositories", (Throwable) null);
			}

		} finally {
			// Runs on every return path, including the early error and cancel returns.
			monitor.done();
		}
	}
	
	private IWorkbenchWindow getActiveWindow(IWorkbench workbench) {
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null && windows.length > 0) {
				window = windows[0];
			}
		}
		return window;
	}
	
	/**
	 * Does nothing once the shell is gone. Otherwise it blocks until the modal error dialog
	 * closes.
	 */
	private void showErrorMessage(String title, String message) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		shell.getDisplay().syncExec(new ShowErrorMessageRunnable(title, message));
	}
	
	private class ShowSettingsPageRunnable implements Runnable {
		private final ImportRepositorySettingsPage settingsPage;
		
		private ShowSettingsPageRunnable(ImportRepositorySettingsPage settingsPage) {
			super();
			this.settingsPage = settingsPage;
		}
		public void run() {
			// Checked again on the display thread because the shell may have been disposed after
			// the runnable was queued.
			if (shell == null || shell.isDisposed()) {
				return;
			}
			settingsPage.open();
		}
	}
	
	private class ShowErrorMessageRunnable implements Runnable {
		private final String title;
		private final String message;
		
		private ShowErrorMessageRunnable(String title, String message) {
			super();
			this.title = title;
			this.message = message;
		}
		public void run() {
			if (shell == null || shell.isDisposed()) {
				return;
			}
			MessageDialog.openError(shell, title, message); 
		}
	}
}
