/*
 * Runs the workbench-free steps of evaluating a git task against a real clone: readModel parses
 * the task file, ensureUniqueName renames clashing repositories, and calculateReposLocalState
 * matches each repository against the given workspace clones. The test calls them in that order,
 * and the name and state assertions depend on it. A second test covers deleteFolder on a folder
 * that contains a symbolic link.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.eclipse.mechanic.IResourceTaskReference;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepository;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryLocalState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A task file read and its repositories set against the clones the workspace has: the part of
 * the git task's evaluation that needs no workbench.
 */
class ImportGitTaskUtilsTest {

	@TempDir
	Path dir;

	@Test
	void taskRepositoriesAgainstTheWorkspaceClones() throws Exception {
		Path bare = dir.resolve("demo.git");
		// A working repository with one commit is cloned bare, and the bare repository is cloned
		// again to act as the clone the workspace already has.
		try (Git init = Git.init().setDirectory(dir.resolve("work").toFile()).call()) {
			Files.writeString(dir.resolve("work/README"), "demo");
			init.add().addFilepattern("README").call();
			init.commit().setMessage("first").call();
		}
		Git.cloneRepository().setBare(true).setURI(dir.resolve("work").toUri().toString()).setDirectory(bare.toFile()).call().close();
		String uri = bare.toUri().toString();
		Git clone = Git.cloneRepository().setURI(uri).setDirectory(dir.resolve("clones/demo").toFile()).call();
		// The clone's own branch, whatever default init chose, is used in the task so that the
		// first repository matches it exactly.
		String branch = clone.getRepository().getFullBranch();

		final Path task = dir.resolve("demo.git.task");
		// There are three repositories. The first has the clone's URI, name and branch, so it
		// should be CONFIGURED. The second reuses the name demo under a URI no clone has, so it
		// should be renamed demo1 and be NEW. The third has the clone's URI but branch topic, so
		// it should be CONFIGURED_OTHER_BRANCH.
		Files.writeString(task, "<git-model>"
				+ repository(uri, "demo", branch)
				+ repository(uri.replace("demo.git", "other.git"), "demo", branch)
				+ repository(uri, "elsewhere", "refs/heads/topic")
				+ "</git-model>");
		// The reference hands readModel the file's path and a fresh stream of it on each call.
		List<GitRepository> model = ImportGitTaskUtils.readModel(new NullProgressMonitor(), new IResourceTaskReference() {
			public String getPath() {
				return task.toString();
			}

			public InputStream newInputStream() throws IOException {
				return new FileInputStream(task.toFile());
			}
		});
		ImportGitTaskUtils.ensureUniqueName(model, new NullProgressMonitor());
		ImportGitTaskUtils.calculateReposLocalState(model, List.<Repository>of(clone.getRepository()), new NullProgressMonitor());

		assertEquals(3, model.size());
		assertEquals("demo", model.get(0).getName());
		assertEquals("demo1", model.get(1).getName());
		assertEquals(GitRepositoryLocalState.CONFIGURED, model.get(0).getLocalState());
		// A matched repository takes the local path of the clone it matched.
		assertEquals(dir.resolve("clones/demo").toString(), model.get(0).getLocalPath().toOSString());
		assertEquals(GitRepositoryLocalState.NEW, model.get(1).getLocalState());
		assertEquals(GitRepositoryLocalState.CONFIGURED_OTHER_BRANCH, model.get(2).getLocalState());
		assertTrue(ImportGitTaskUtils.hasNewRepositories(model));
		// Each repository element lists two projects, beta and alpha, and both are read into the
		// model.
		assertEquals(2, model.get(0).getProjects().size());
		clone.close();
	}

	/**
	 * The clone folder holds a symbolic link to a folder outside it; deleting the clone must
	 * remove the link itself but not the file the link points to.
	 */
	@Test
	void cleanupOfAFailedCloneKeepsWhatItsLinksPointTo() throws Exception {
		Path clone = Files.createDirectories(dir.resolve("clones/demo"));
		Files.writeString(Files.createDirectories(dir.resolve("shared")).resolve("keep.txt"), "keep");
		Files.createSymbolicLink(clone.resolve("shared"), dir.resolve("shared"));
		ImportGitTaskUtils.deleteFolder(clone.toFile());
		assertFalse(Files.exists(clone));
		assertTrue(Files.exists(dir.resolve("shared/keep.txt")));
	}

	/**
	 * Builds a repository element with the same branch for the remote and the active local branch,
	 * plus two projects.
	 */
	private static String repository(String uri, String name, String branch) {
		return "<repository uri=\"" + uri + "\" name=\"" + name + "\">"
				+ "<remote-branch reference=\"" + branch + "\" remote=\"origin\"/>"
				+ "<local-branch based-on=\"" + branch + "\" active=\"true\"/>"
				+ "<project name=\"beta\"/><project name=\"alpha\"/>"
				+ "</repository>";
	}
}
