package com.privavik.pulse.client.deliverypackage.runtime.git3;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitLocalBranch;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitModel;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitProject;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRemoteBranch;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepository;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryCredentials;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryCredentialsMode;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryLocalState;
import com.google.eclipse.mechanic.IResourceTaskReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.egit.core.Activator;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.egit.core.RepositoryCache;
import org.eclipse.egit.core.RepositoryUtil;
import org.eclipse.egit.ui.internal.UIText;
import org.eclipse.egit.ui.internal.clone.ProjectRecord;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

@SuppressWarnings("restriction")
public class ImportGitTaskUtils {

	private static final String SYSPROP_USER_HOME = "user.home";
	private static final String OVERRIDE_USER_HOME_PROP = "com.privavik.override.user.home";
	private static final String WINDOWS_USER_PROFILE_ENV_VAR = "USERPROFILE";

	
	/**
	 * The id of the plugin for logging purpose 
	 */
	public static final String LOGGING_BUNDLE = "com.privavik.pulse.client.delivery.package.runtime.git3";
	
	/**
	 * Holds the value of the detected user home in case of fault
	 */
	private static File detectedUserHome; 
	
	/**
	 * Set with the system property gittask.debug=true; any other value or no value leaves it
	 * false.
	 */
	public static final boolean DEBUG = "true".equals(System.getProperty("gittask.debug", "false"));
	
	/**
	 * Reads the model generated on checkin
	 * 
	 * @param monitor the progress monitor
	 * @param reference the reference to the model resource
	 * @return the list of git repositories
	 * @throws IOException on resource problems
	 * @throws DeliverySerializationException
	 */
	public static List<GitRepository> readModel(IProgressMonitor monitor, IResourceTaskReference reference) throws IOException, DeliverySerializationException {
		monitor.beginTask("Read git model file", 100);
		try {
			GitModel gitModel = null;
			InputStream inputStream = null;
			try {
				// The stream is closed in any case. A failure while closing is ignored because the
				// model has already been read by then.
				inputStream = reference.newInputStream();
				gitModel = DeliveryMarshaller.getInstance().unmarshalFromInputStream(GitModel.class, inputStream, true);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {}
				}
			}
			// Half the work is reported after parsing; done() completes the rest.
			monitor.worked(50);
			return gitModel.getRepositories();
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Searches a folder for local git repositories matching the model and registers them with EGit
	 * 
	 * @param existingRepositories the list of local repositories, extended with the imported ones
	 * @param workspace the folder to be scanned
	 * @param models the model repositories
	 * @param monitor the progress monitor
	 */
	public static void importLocalRepositories(List<Repository> existingRepositories, File workspace, List<GitRepository> models, IProgressMonitor monitor) {
		if (workspace == null) {
			return;
		}
		File[] files = workspace.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		
		// Only direct children of the folder are examined; nested repositories are not found.
		for (File file : files) {
			if( file.isDirectory() && isGitRepository(file)) {
				importLocalRepoIfNeeded(file, models, existingRepositories);
			}
		}
	}
	
	/**
	 * Validates if the supplied folder is contains a git repository
	 * @param file the folder to be validated
	 * @return true if the supplied folder is a git repository
	 */
	private static boolean isGitRepository(File file) {
		File[] files = file.listFiles();
		
		if(files == null || files.length == 0) {
			return false;
		}
		
		for(File child : files) {
			if(child.isDirectory() && child.getName().equals(Constants.DOT_GIT)) {
				return new File(child, Constants.CONFIG).isFile();
			}
		}
		return false;
	}

	/**
	 * Imports the repository to the EGit configuration if needed
	 * @param folder the target folder
	 * @param models the model repositories
	 * @param preloadedRepositories the list of local repositories already loaded.
	 */
	private static void importLocalRepoIfNeeded(File folder, List<GitRepository> models, List<Repository> preloadedRepositories) {
		 File gitDir = new File(folder, Constants.DOT_GIT);
		 if (!gitDir.isDirectory()) {
			 return;
		 }
		
		 RepositoryCache repoCache = Activator.getDefault().getRepositoryCache();
		 Repository repository = null;
		 try {
			 repository = repoCache.lookupRepository(gitDir);
		 } catch (IOException e) {
			 getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, "Unable to read repository on " + folder.toString(), e));
			 return;
		 }

		 if (repository == null) {
			 return;
		 }
		
		// check if configure needed
		RepositoryUtil repoUtil = org.eclipse.egit.ui.Activator.getDefault().getRepositoryUtil();
		if (repoUtil.contains(repository)) {
			return;
		}
		
		StoredConfig config = repository.getConfig();
		for (GitRepository model : models) {
			if (matchRepoURI(model, config)) {
				repoUtil.addConfiguredRepository(gitDir);
				preloadedRepositories.add(repository);
				return;
			}
		}
	}
	
	/**
	 * Ensures the unique name of the repositories
	 * 
	 * @param repositories the list of repositories
	 * @param monitor the monitor to be used for error feedback
	 */
	public static void ensureUniqueName(List<GitRepository> repositories, IProgressMonitor monitor) {
		monitor.beginTask("Ensure repo unique names", 100);
		try {
			// repositories with invalid URIs, removed at the end
			List<GitRepository> badRepositories = new ArrayList<GitRepository>();
			// Each entry reports an equal share, e.g. 3 repositories report 33 units each. The
			// remainder is completed by done().
			int worked = 100 / repositories.size();
			for(int i = 0; i < repositories.size(); i ++){
				int nameSuffix = 1;
				GitRepository repo = repositories.get(i);
				// assure the URIs are valid
				try {
					// A null URI throws NullPointerException here, which is why any Exception
					// marks the entry invalid.
					new URI(repo.getUri());
				} catch(Exception e) {
					badRepositories.add(repo);
					String error = repo.getUri() == null ? "A repository doesn't specify an URL" : "The URL " + repo.getUri() + " is not valid URL.";
					getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, error, e));
					continue;
				}
				
				String repoName;
				if(repo.getName() == null) {
					Path p = new Path(repo.getUri());
					repoName = p.lastSegment();
					repo.setName(repoName);
				} else {
					repoName = repo.getName();
				}
				// Renames every other repository whose current or URI-derived name equals this
				// one, so the first occurrence keeps its name. With "app", "app", "app" the second
				// becomes "app1" and the third "app2", and later passes find no clash.
				for(int j = 0; j < repositories.size(); j ++) {
					GitRepository r = repositories.get(j);
					if(repo == r) {
						continue;
					}
					
					if(r.getName() == null && r.getUri() == null) {
						continue;
					}
					String rName;
					if(r.getName() == null) {
						Path p = new Path(r.getUri());
						rName = p.lastSegment();
					} else {
						rName = r.getName();
					}
					
					if(repoName.equals(rName)) {
						r.setName(rName + nameSuffix);
						nameSuffix ++;
					}
				}
				monitor.worked(worked);
			}
			// Invalid entries are removed only after the loop so the indexes used above stay
			// stable.
			repositories.removeAll(badRepositories);
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Gets the list of configured repositories
	 * @return the list of configured repositories
	 */
	public static List<Repository> getConfiguredRepositories() {
		List<String> configuredRepositories = org.eclipse.egit.ui.Activator.getDefault().getRepositoryUtil().getConfiguredRepositories();
		if(configuredRepositories == null || configuredRepositories.isEmpty()) {
			return new ArrayList<Repository>();
		}
		RepositoryCache repositoryCache = Activator.getDefault().getRepositoryCache();
		List<Repository> result = new ArrayList<Repository>();
		// Entries that cannot be read are logged and skipped. The result is never null.
		for (String configuredRepo : configuredRepositories) {
			File directory = new File(configuredRepo);
			try {
				Repository cfgRepo = repositoryCache.lookupRepository(directory);
				if (cfgRepo != null) {
					result.add(cfgRepo);
				}
			} catch (IOException e) {
				getLog().log(new Status(IStatus.WARNING, "com.privavik.pulse.tools.delivery.examples.mechanic.git", "Unable to read configured repository on "
						+ configuredRepo, e));
			}
		}
		return result;
	}
	
	/**
	 * Gets a configured repository from the local git setup. The supplied repository name to be found is the local directory of the repository.
	 * 
	 * @param name the name of the configured repository to be found
	 * @param errorList a list of IStatus to provide possible error messages
	 * @return the configured repository
	 */
	public static Repository getConfiguredRepository(String name, List<IStatus> errorList) {
		List<String> configuredRepositories = org.eclipse.egit.ui.Activator.getDefault().getRepositoryUtil().getConfiguredRepositories();
		if(configuredRepositories != null && !configuredRepositories.isEmpty()) {
			RepositoryCache repositoryCache = Activator.getDefault().getRepositoryCache();
			for (String configuredRepo : configuredRepositories) {
				IPath path = new Path(configuredRepo);
				String repoName = Constants.DOT_GIT.equals(path.lastSegment()) ? path.removeLastSegments(1).lastSegment() : path.lastSegment();
				// The first configured path whose repository folder name equals the name is used. A lookup
				// failure returns null rather than trying later entries.
				if(repoName.equals(name)) {
					File directory = path.toFile();
					try {
						return repositoryCache.lookupRepository(directory);
					} catch (IOException e) {
						IStatus error = new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.examples.mechanic.git", "Unable to read configured repository on "
								+ configuredRepo, e);
						getLog().log(error);
						errorList.add(error);
						return null;
					}
				}
			}
			IStatus error = new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.examples.mechanic.git", "Unable to find a configured repository with the name " + name);
			getLog().log(error);
			errorList.add(error);
			return null;
		}
		// With no configured repositories at all, null is returned without adding an error to the
		// list.
		return null;
	}
	
	/**
	 * Validates a list repositories before to be imported. The following criteria is used:
	 * <ul>
	 * <li>each new repository must be reachable with the supplied credentials</li> 
	 * </ul> 
	 * 
	 * @param repositories the list of repositories to be imported
	 * @param location the location of the local git repository
	 * @return null if everything goes well, a String containing the detected problems instead.
	 */
	public static String validateRepositories(List<GitRepository> repositories, String location) {
		Repository repository = null;
		FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
		// open the git repository at the supplied location
		try {
			repository = repositoryBuilder.setGitDir(new File(location)).readEnvironment().findGitDir().build();
		} catch (Exception e) {
			getLog().log(new Status(IStatus.ERROR, LOGGING_BUNDLE, "The location " + location + " is an invalid git repository location.", e));
			return "The location " + location + " is an invalid git repository location.\n" +
					"Please select a valid location and try again.";
		}
		
		String authenticationErrors = "";
		String otherErrors = "";
		
		for(GitRepository gitRepo : repositories) {
			if(GitRepositoryLocalState.NEW != gitRepo.getLocalState()) {
				continue;
			}
			// Only repositories still marked NEW are probed, so the local state must be calculated
			// first.
			LsRemoteCommand lsRemoteCmd = new Git(repository).lsRemote();
	        lsRemoteCmd.setRemote(gitRepo.getFullURL());
	        lsRemoteCmd.setTimeout(0);
	        if(gitRepo.getCredentialsProvider() != null) {
	        	lsRemoteCmd.setCredentialsProvider(gitRepo.getCredentialsProvider());
	        }
	        try {
	        	lsRemoteCmd.call();
	        } catch (Exception e) {
	        	// Only a failure whose message is exactly "Auth fail" is reported as a credentials
	        	// problem. Every other failure is listed as unreachable.
	        	if("Auth fail".equals(e.getMessage())) {
	        		getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, "Unable to authenticate on repository " + gitRepo.getFullURL(), e));
	        		authenticationErrors += gitRepo.getFullURL() + "\n";
	        	} else {
	        		getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, "Unable to connect to repository on " + gitRepo.getFullURL(), e));
		        	otherErrors += gitRepo.getFullURL() + "\n";
		        }
	        }
		}
		
		repository.close();
		if(authenticationErrors.length() > 0 || otherErrors.length() > 0) {
			String errorMsg = "The following errors occurred when validating the repositories to import. Please review and try again.";
			if(authenticationErrors.length() > 0) {
				errorMsg += "\n\nRepositories with wrong credentials:\n" + authenticationErrors;
			}
			if(otherErrors.length() > 0) {
				errorMsg += "\n\nUnable to find repositories on:\n" + otherErrors;
			}
			
			return errorMsg;
		}
		
		return null;
	}
	
	/**
	 * Gets an error logger
	 * @return the logger
	 */
	public static ILog getLog() {
		return Platform.getLog(Platform.getBundle(LOGGING_BUNDLE));
	}
	
	/**
	 * Clones a repository to the specified location
	 * @param repository the model repository to be cloned
	 * @param location the base location of the clone
	 * @param monitor the progress monitor
	 * @return the status of the operation
	 */
	public static IStatus clone(GitRepository repository, String location, IProgressMonitor monitor) {
		Repository repo = null;
		IPath clonedPath = null;
		try {
			FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
			repo = repositoryBuilder.setGitDir(new File(location)).readEnvironment().findGitDir().build();
			new Git(repo);
		
	        CloneCommand clone = Git.cloneRepository();
	        GitRepositoryCredentials credentials = repository.getCredentials();
	        // Credentials are passed only when a mode other than NONE and a non-empty username are
	        // given; otherwise the clone runs without a credentials provider.
	        if(credentials != null && credentials.getMode() != GitRepositoryCredentialsMode.NONE
	        		&& credentials.getUsername() != null && credentials.getUsername().length() > 0) {
	        	UsernamePasswordCredentialsProvider cp = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
	        	clone.setCredentialsProvider(cp);
	        }
	        GitRemoteBranch activeBranch = getActiveBranch(repository);
	        if(activeBranch != null) {
		        clone.setBranch(activeBranch.getReference());
		        clone.setRemote(activeBranch.getRemote());
		        clone.setCloneSubmodules(activeBranch.isCloneSubmodules());
	        } else {
		        // Without an active branch nothing is checked out, leaving only the repository
		        // data.
		        clone.setNoCheckout(true);// no active branch, so nothing is checked out
	        }
	        // A local path from the model is used as is. Only a path built from the repository
	        // name is checked against the base location.
	        clonedPath = repository.getLocalPath();
	        if(clonedPath == null) {
	        	IPath candidatePath = new Path(location).append(repository.getName());
	        	if(!isInsideFolder(new File(location), candidatePath.toFile())) {
					IStatus status = new Status(IStatus.ERROR, "Target Directory Problem",
								"The repository name " + repository.getName() + " does not denote a directory inside " + location + ". Cannot Clone repository on " + repository.getUri());
					getLog().log(status);
					return status;
	        	}
	        	clonedPath = candidatePath;
	        }
	        File cloneTargetFile = clonedPath.toFile();
	        
	        File[] files = cloneTargetFile.listFiles();
	        // listFiles returns null for a folder that does not exist yet, which is allowed. Only
	        // a folder with content is refused.
	        if(files != null && files.length != 0) {
	        	//the target path is not empty, report the error
				IStatus status = new Status(IStatus.ERROR, "Target Directory Problem",
							"The directory " + clonedPath.toOSString() + " is not empty. Cannot Clone repository on " + repository.getUri());
				getLog().log(status);
				return status;
	        }
	        clone.setDirectory(cloneTargetFile);
	        final org.eclipse.jgit.lib.ProgressMonitor fmonitor = new EclipseGitProgressTransformer(monitor);
	        clone.setProgressMonitor(fmonitor);
	        clone.setURI(repository.getFullURL());
	        clone.setTimeout(PerformGitTaskImport.TIMEOUT);
	        
	        // With all remote branches requested, the branch list is ignored. Otherwise only the
	        // listed references are fetched, and an empty list leaves the choice to the clone
	        // command.
	        if(repository.hasAllRemoteBranches()) {
	        	clone.setCloneAllBranches(true);
	        } else {
	        	clone.setCloneAllBranches(false);
	        	if(repository.getRemoteBranches() != null && !repository.getRemoteBranches().isEmpty()) {
	        		List<String> branchesToClone = new ArrayList<String>();
	        		for(GitRemoteBranch branch: repository.getRemoteBranches()) {
	        			branchesToClone.add(branch.getReference());
	        		}
	        		clone.setBranchesToClone(branchesToClone);
	        	}
	        }
	        
	        clone.call().getRepository().close();
	        // register the cloned repository with EGit
	        org.eclipse.egit.ui.Activator.getDefault().getRepositoryUtil().addConfiguredRepository(clonedPath.append(Constants.DOT_GIT).toFile());
		} catch (Exception e) {
			
			// This cleanup only runs once a target path is known. A target with content already
			// returned above, so the folder removed here had no content before the clone started,
			// but it may hold a finished clone if registration failed.
			if (clonedPath != null) {
				try {
					//try to cleanup
					deleteFolder(clonedPath.toFile());
				} catch (Exception e1) {
					getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, "Unable to cleanup the directory " + clonedPath.toOSString()));
				}
			}
			
			IStatus status = new Status(IStatus.ERROR, org.eclipse.egit.ui.Activator.getPluginId(),
				"Unable to clone repository at " + repository.getFullURL(), e);
			getLog().log(status);
			return status;
		} finally {
			// The repository opened at the base location is closed on every path, success or
			// failure.
			if(repo != null) {
				repo.close();
			}
		}
        return Status.OK_STATUS;
	}
	
	/**
	 * Checks that a target location lies below a base folder
	 * @param base the base folder
	 * @param target the target location
	 * @return true if the target is located inside the base folder
	 * @throws IOException if the canonical paths cannot be determined
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so a repository name such as "../other"
		// that leads out of the base folder is rejected.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops "/home/u/git2" from counting as inside "/home/u/git".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The length check rejects a target that is the base folder itself, e.g. an empty
		// repository name.
		return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
	}
	
	/**
	 * Deletes the destination of the supplied location<br>
	 * <b>!!!Use with care!!!</b>
	 * @param location the location to be removed
	 */
	public static void deleteFolder(File location) {
		 File[] files = location.listFiles();
		    if(files != null) { // null if not a directory or on an I/O error
		        for(File f: files) {
		            // Symbolic links are deleted as links and never followed. Failed deletions
		            // are not reported; delete only returns
		            // false.
		            if(f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
		                deleteFolder(f);
		            } else {
		                f.delete();
		            }
		        }
		    }
		    location.delete();
	}
	
	/**
	 * Gets the remote branch that is active based on the local branches
	 * @return the remote branch
	 */
	private static GitRemoteBranch getActiveBranch(GitRepository repository) {
		if(repository.getLocalBranches() == null || repository.getLocalBranches().isEmpty()) {
			return null;
		}
		String activeLocalBranch = null;
		// If several local branches are marked active, the last one wins. Its basedOn value is
		// matched against the remote branch references.
		for(GitLocalBranch local : repository.getLocalBranches()) {
			if(local.isActive()) {
				activeLocalBranch = local.getBasedOn();
			}
		}
		
		if(activeLocalBranch != null && repository.getRemoteBranches() != null) {
			for(GitRemoteBranch branch : repository.getRemoteBranches()) {
				if(branch.getReference().equals(activeLocalBranch)) {
					return branch;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Imports a project to the IDE workspace. Nothing is done if the project already exists in the workspace.
	 * @param projectFolder the folder of the project to be imported.
	 * @param monitor the progress monitor
	 * @return the status of the operation
	 */
	public static IStatus importProject(File projectFolder, IProgressMonitor monitor) {
		monitor.beginTask("Import project to workspace", 100);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The workspace project takes the folder name. An existing project with that name counts
		// as success without checking where it lives.
		IProject newProject = workspace.getRoot().getProject(projectFolder.getName());
		if(newProject.exists()) {
			return Status.OK_STATUS;
		}
		IProjectDescription description = workspace.newProjectDescription(projectFolder.getName());
		
		// A missing folder is only a warning and returns OK, so a batch import carries on with the
		// other projects.
		if(!projectFolder.isDirectory()) {
			getLog().log(new Status(IStatus.WARNING, LOGGING_BUNDLE, "The project " + projectFolder.getPath() + " doesn't exist. It could be either because the repository " +
				"doesn't have the project yet (a pull should fix it) or because the project name is wrong."));
			return Status.OK_STATUS;
		}
		
		description.setLocation(new Path(projectFolder.getPath()));
	        
		try {
			newProject.create(description, new SubProgressMonitor(monitor, 70));
			newProject.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 30));
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, org.eclipse.egit.ui.Activator.getPluginId(),
					"Unable to import project " + projectFolder.getName(), e);
			getLog().log(status);
			return status;
		} finally {
			monitor.done();
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Imports all the projects from a cloned directory
	 * @param localPath the the clone directory
	 * @param excludedProjects the collection of excludedProjects
	 * @param errorList the error list to be filled with the detected problems
	 * @param monitor the progress monitor to be used for feedback 
	 */
	@SuppressWarnings("unchecked")
	public static void importAllProjects(IPath localPath, SortedSet<GitProject> excludedProjects, List<IStatus> errorList, final SubProgressMonitor monitor) {
		monitor.beginTask("Import all projects", 1000);
		try {
			
			List<ProjectRecord> projects = getAllProjectsToImport(localPath, excludedProjects, errorList, new SubProgressMonitor(monitor, 300));
			if(projects.isEmpty()) {
				return;
			}
			
			// The scan gets 300 of the 1000 units and the imports share 700, e.g. 3 projects get
			// 233 each. A failed import is recorded and the next project is still tried.
			int step = 700 / projects.size();
			for(ProjectRecord projRecord : projects) {
				IStatus status = importProject(projRecord.getProjectSystemFile(), new SubProgressMonitor(monitor, step));
				if(status.isOK()) {
					continue;
				}
				errorList.add(status);
			}
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Gets all the project records from a location
	 * @param localPath the folder to be scanned
	 * @param excludedProjects list of projects excluded by the user
	 * @param errorList a list of error statuses
	 * @param monitor the progress monitor to be used for feedback
	 * @return the list of project records
	 */
	public static List<ProjectRecord> getAllProjectsToImport(IPath localPath, SortedSet<GitProject> excludedProjects, List<IStatus> errorList, IProgressMonitor monitor) {
		try {
			List<ProjectRecord> result = new ArrayList<ProjectRecord>();
			if(localPath == null || localPath.isEmpty()) {
				return result;
			}
			File dir = localPath.toFile();
	        List<File> directories = new ArrayList<File>();
	        monitor.beginTask(UIText.WizardProjectsImportPage_SearchingMessage, 100);
	        monitor.worked(10);

	        if (dir.isDirectory()) {
	            // Only the children of the clone folder are scanned, so a ".project" directly in
	            // the clone root is never found. Each child starts with a fresh cycle guard,
	            // because null is passed as the visited set.
	            for (File f : dir.listFiles())
	                findProjects(directories, f, null, excludedProjects);
	            if(directories.isEmpty()) {
	            	return result;
	            }
	            
	            monitor.worked(50);
	            monitor.subTask(UIText.WizardProjectsImportPage_ProcessingMessage);
	            for (File directory : directories)
	                result.add(new ProjectRecord(directory));
	        }
	        
	        return result;
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Validates if a project is excluded by the user by name.
	 * @param excludedProjects the collection of excluded projects
	 * @param projectName the name of the project to be tested
	 * @return true if the project is excluded, false otherwise.
	 */
	private static boolean isExcluded(SortedSet<GitProject> excludedProjects, String projectName) {
		if(excludedProjects == null) {
			return false;
		}
		for(GitProject gp : excludedProjects) {
			if(gp.getName().equals(projectName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scan for project description files (".project")
	 * 
	 * @param selectedProjects
	 *            result collection of files for the found project description
	 *            files
	 * @param directory
	 *            project directory to search
	 * @param directoriesVisited
	 *            set of canonical paths of directories, used to recognize and
	 *            break cycles; may be <code>null</code> if not yet known
	 * @param excludedProjects list of projects excluded by the user
	 */
	private static void findProjects(List<File> selectedProjects,
			final File directory, Set<String> directoriesVisited,
			SortedSet<GitProject> excludedProjects) {
		if (directory == null) {
			return;
		}
		
		// don't search inside .git directories
		if (directory.getName().equals(Constants.DOT_GIT)
				&& org.eclipse.jgit.lib.RepositoryCache.FileKey.isGitRepository(directory, FS.DETECTED)) {
			return;
		}
		// Initialize recursion guard for recursive symbolic links
		if (directoriesVisited == null) {
			directoriesVisited = new HashSet<String>();
		}

		try {
			directoriesVisited.add(directory.getCanonicalPath());
		} catch (IOException exception) {
			org.eclipse.egit.ui.Activator.logError(exception.getLocalizedMessage(),
					exception);
		}

		File[] contents = directory.listFiles();
		if ((contents == null) || (contents.length == 0)) {
			return;
		}
		
		// first look for project description files
		final String dotProject = IProjectDescription.DESCRIPTION_FILE_NAME;
		for (File file : contents) {
			if (file.isFile() && file.getName().equals(dotProject)) {
				// The exclusion is matched against the folder name, not the name inside
				// ".project". An excluded project still stops the search below it.
				if(!isExcluded(excludedProjects, file.getParentFile().getName())) {
					selectedProjects.add(file.getParentFile());
				}
				// don't search sub-directories since we can't have nested
				// projects
				return;
			}
		}
		// no project description found, so recurse into sub-directories
		for (File file : contents) {
			if (file.isDirectory()) {
				// Workspace metadata folders are never searched for projects.
				if (!file.getName().equals(".metadata")) {
					try {
						final String canonicalPath = file.getCanonicalPath();
						// add returns false for a canonical path already seen, which stops loops
						// through symbolic links. If the canonical path cannot be built, the error
						// is logged and recursion goes on without this guard.
						if (!directoriesVisited.add(canonicalPath)) {
							// already been here --> do not recurse
							continue;
						}
					} catch (IOException exception) {
						org.eclipse.egit.ui.Activator.logError(
								exception.getLocalizedMessage(), exception);
					}
					findProjects(selectedProjects, file, directoriesVisited, excludedProjects);
				}
			}
		}
	}

	/**
	 * Scans a group of repositories to set their statuses
	 * 
	 * @param repositories The repositories to be set
	 * @param localRepositories the list of repositories to compare against
	 * @param monitor the progress monitor
	 */
	public static void calculateReposLocalState(List<GitRepository> repositories, List<Repository> localRepositories, IProgressMonitor monitor) {
		monitor.beginTask("Calculate repositories local state", 100);
		// Each repository reports an equal share, e.g. 4 repositories report 25 units each.
		int worked = 100 / repositories.size();
		for(GitRepository repo: repositories) {
			setRepositoryLocalState(repo, localRepositories);
			monitor.worked(worked);
		}
	}

	/**
	 * Sets the state of a repository against the set of local repositories
	 * 
	 * @param repo The repository to be set
	 * @param localRepositories the local repositories
	 */
	private static void setRepositoryLocalState(GitRepository repo, List<Repository> localRepositories) {
		if(localRepositories == null || localRepositories.isEmpty()) {
			repo.setLocalState(GitRepositoryLocalState.NEW);
			return;
		}
		
		for(Repository localRepository : localRepositories) {
			StoredConfig config = localRepository.getConfig();
			// The first local repository with a matching remote decides the state.
			if(matchRepoURI(repo, config)) {
				repo.setLocalState(calculateLocalState(config, repo));
				IPath loc = new Path(localRepository.getDirectory().getPath());
				// The local path is the parent of the git directory, e.g. "/home/u/git/app/.git"
				// gives "/home/u/git/app".
				repo.setLocalPath(loc.removeLastSegments(1));
				return;
			}
		}
		repo.setLocalState(GitRepositoryLocalState.NEW);
	}

	/**
	 * Compares a model repository against the local repository
	 * 
	 * @param repo the model repository
	 * @param config the local git repository config
	 * @return true if a match is detected
	 */
	private static boolean matchRepoURI(GitRepository repo, StoredConfig config) {
		if(config == null) {
			return false;
		}
		Set<String> remotes = config.getSubsections("remote");
		if(remotes == null || remotes.isEmpty()) {
			return false;
		}
		for (String remote : remotes) {
			String url = getRawUrl(config.getString("remote", remote, "url"));
			// The model URI must equal the stored remote url exactly once the user part is
			// removed. No other normalisation is done, so a trailing slash or a missing ".git"
			// prevents a match. Every remote is checked, not only "origin".
			if(repo.getUri().equals(url)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cleans the username from the URI specification
	 * @param rawUrl the URL, possibly containing a user part
	 * @return the URL without the user part, or an empty string for a missing URL
	 */
	private static String getRawUrl(String rawUrl) {
		
		// A missing url becomes an empty string so the caller can compare it with equals.
		if(rawUrl == null || rawUrl.length() == 0) {
			return "";
		}
		
		int atIdx = rawUrl.indexOf("@");
		if(atIdx == -1) {
			return rawUrl;
		}
		
		// URLs without "://", such as "git@host:repo.git", are returned unchanged, user part
		// included.
		final String separator = "://";
		int startIdx = rawUrl.indexOf(separator);
		if(startIdx == -1) {
			return rawUrl;
		}
		
		String base = rawUrl.substring(0, startIdx + separator.length());
		return base + rawUrl.substring(atIdx + 1);
	}

	/**
	 * Gets if the repository list contains any unconfigured repos (new)
	 * 
	 * @param repositories the list of repositories to check
	 * @return true if there is at least 1 new repository
	 */
	public static boolean hasNewRepositories(List<GitRepository> repositories) {
		if(repositories == null || repositories.isEmpty()) {
			return false;
		}
		
		for(GitRepository repo : repositories) {
			if(repo.getLocalState() == GitRepositoryLocalState.NEW) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares the config against the model repository
	 * 
	 * @param config the local config of the repo
	 * @param repository the model from the archive
	 * @return the calculated status of the repository 
	 */
	private static GitRepositoryLocalState calculateLocalState(StoredConfig config, GitRepository repository) {
		Set<String> branches = config.getSubsections("branch");
		
		GitRemoteBranch activeBranch = getActiveBranch(repository);
		// When the model has no active branch, a local repository counts as configured only if it
		// has no branch sections at all.
		if(activeBranch == null) {
			if(branches == null || branches.isEmpty()) {
				return GitRepositoryLocalState.CONFIGURED;
			} else {
				return GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH;
			}
		}
		
		//match the branch
		if(branches != null && !branches.isEmpty()) {		
			for(String branch : branches) {
				String refName = config.getString("branch", branch, "merge");
				
				// The stored value of branch.<name>.merge is a full ref such as "refs/heads/main",
				// so the model reference must use the same form to match.
				if(activeBranch.getReference().equals(refName)) {
					return GitRepositoryLocalState.CONFIGURED;
				}
			}
			return GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH;
		}
		return GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH;
	}
	
	/**
	 * Gets the default directory for a git related operation. The implementation tries to obtain the directory
	 * from the EGit preferences, but if it is not set, uses the directory <i>git</i> in the home directory of the 
	 * current user.
	 * 
	 * @return the default git directory
	 */
	public static File getDefaultGitDirectory() {
		// The EGit preference wins when set; otherwise the "git" folder under the user home is
		// used.
		String candidate = org.eclipse.egit.ui.Activator.getDefault().getPreferenceStore().getString(
				org.eclipse.egit.ui.UIPreferences.DEFAULT_REPO_DIR);
		if(candidate != null && !candidate.isEmpty()) {
			return new File(candidate);
		}
		
		File home;
		File userHome = getUserHome();
		home = new File(userHome, "git");
		return home;
	}
	
	/**
	 * Gets the user home directory value; on Windows the USERPROFILE location is preferred
	 * when it differs from the value reported by Java.
	 * 
	 * @return the main user home directory
	 * @see #OVERRIDE_USER_HOME_PROP
	 */
	public static File getUserHome() {
		// The first result is cached for the rest of the session. Later changes to the property or
		// the environment are not seen.
		if (detectedUserHome!=null)
			return detectedUserHome;
			
		File userHome;
		userHome = new File(System.getProperty( SYSPROP_USER_HOME)); 
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			String profilePathEnvVar = System.getenv(WINDOWS_USER_PROFILE_ENV_VAR);
			if (profilePathEnvVar!=null) {
				File profilePathFile = new File(profilePathEnvVar);
				// On Windows an existing USERPROFILE folder wins when it differs from the Java
				// value. The choice is also recorded in a system property for other code to read.
				if (profilePathFile.exists() && !userHome.equals(profilePathFile)) {
					// the user home reported by Java is clearly NOT correct
					getLog().log(new Status(IStatus.INFO, LOGGING_BUNDLE, "Detected incorrect user home from Java; assuming correct value as "+profilePathFile.toString(), null)); //$NON-NLS-1$ //$NON-NLS-2$
					// record the override in a system property
					System.setProperty(OVERRIDE_USER_HOME_PROP, profilePathEnvVar); 
					userHome = profilePathFile;
				}
			}
		}
		
		// cache the detected value
		detectedUserHome = userHome;
		return userHome;
	}
	
	/**
	 * Evaluates the task's ability to be run on the current environment without reference to resources
	 * @param repositories the list of repositories
	 * @return true if import is considered completed for the provided repositories, false if additional work
	 * is required.
	 */
	public static boolean evaluateTask(List<GitRepository> repositories) {
		// Returns true when nothing is left to do. It relies on local states already calculated
		// for the repositories.
		if(repositories == null || repositories.isEmpty()) {
			getLog().log(new Status(IStatus.INFO, org.eclipse.egit.ui.Activator.getPluginId(), "SDC: No repositories to import, nothing to do"));
			return true;
		}
		
		File gitDir = getDefaultGitDirectory();
		if(gitDir == null) {
			getLog().log(new Status(IStatus.ERROR, org.eclipse.egit.ui.Activator.getPluginId(), "SDC: Unable to find the Git Default Directory"));
			return true;
		}
		// The default git directory is created here even though this method only evaluates.
		if(!gitDir.isDirectory()) {
			gitDir.mkdirs();
		}
		
		//determine if the repository is already configured
		List<Repository> preloadedRepositories = getConfiguredRepositories();
		// With no repositories registered in EGit, every model repository still needs importing.
		if(preloadedRepositories == null || preloadedRepositories.isEmpty()) {
			return false;
		}
		
		List<GitRepository> reposToConfig = new ArrayList<GitRepository>();
		for(GitRepository gitRepo : repositories) {
			if(gitRepo.getLocalState() == GitRepositoryLocalState.NEW) {
				return false;
			}
			// A repository on another branch is left alone and does not count as pending work.
			if(gitRepo.getLocalState() == GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH) {
				continue;
			}
			if(gitRepo.getLocalState() == GitRepositoryLocalState.CONFIGURED) {
				reposToConfig.add(gitRepo);
			}
		}
		
		if(reposToConfig.isEmpty()) {
			return true;//everything is configured
		}
		
		for (GitRepository reposToCheck : reposToConfig) {
			if (reposToCheck.hasImportAllProjects()) {
				IPath path;
				if (reposToCheck.getLocalPath() != null) {
					path = reposToCheck.getLocalPath();
				} else {
					// Without a local path, the clone is expected under the default git directory
					// with the repository name.
					path = new Path(gitDir.getPath()).append(reposToCheck.getName());
				}
				List<ProjectRecord> projectRecords = ImportGitTaskUtils.getAllProjectsToImport(path,
					reposToCheck.getImportAllProjects().getExcludedProjects(), new ArrayList<IStatus>(), new NullProgressMonitor());
				// an empty list may also mean all projects were excluded, so only missing projects count
				if (hasNewProjects(projectRecords)) {
					return false;
				}
			}
			else {
			// verify if the specific projects are imported
				SortedSet<GitProject> projects = reposToCheck.getProjects();
				if (hasNewProjects(projects)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Determines if a collection of projects has any project not found in the workspace.
	 * @param projects the collection of GitProject objects
	 * @return true if at least one project is missing from the workspace, false otherwise.
	 */
	private static boolean hasNewProjects(SortedSet<GitProject> projects) {
		if (projects == null || projects.isEmpty())
			return false;
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		for(GitProject project : projects) {
			if(!workspace.getRoot().getProject(project.getName()).exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines if a collection of project records has any project not found in the workspace.
	 * @param projectRecords the collection of project records
	 * @return true if at least one project is missing from the workspace, false otherwise.
	 */
	private static boolean hasNewProjects(List<ProjectRecord> projectRecords) {
		if (projectRecords == null || projectRecords.isEmpty())
			return false;
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// A TreeSet keeps the logged names sorted and free of duplicates.
		Set<String> missing = new TreeSet<String>();
		for(ProjectRecord projectRecord : projectRecords) {
			if(!workspace.getRoot().getProject(projectRecord.getProjectName()).exists()) {
				missing.add(projectRecord.getProjectName());
			}
		}
		
		if (!missing.isEmpty()) {
			org.eclipse.egit.ui.Activator.getDefault().getLog().log(new Status(IStatus.INFO, org.eclipse.egit.ui.Activator.getPluginId(), "Detected projects missing from workspace: " + missing)); //$NON-NLS-1$
		} else {
			// The full list is logged only when started with -Dgittask.debug=true.
			if (DEBUG) {
				final Set<String> all = new TreeSet<String>();
				for (ProjectRecord record : projectRecords)
					all.add(record.getProjectName());
				org.eclipse.egit.ui.Activator.getDefault().getLog().log(new Status(IStatus.INFO, org.eclipse.egit.ui.Activator.getPluginId(), "All required projects found in workspace: " + all)); //$NON-NLS-1$
			}
		}
		
		return !missing.isEmpty();
	}
}
