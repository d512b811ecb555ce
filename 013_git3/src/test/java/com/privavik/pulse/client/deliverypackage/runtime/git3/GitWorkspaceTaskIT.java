/*
 * Builds a source repository with two Eclipse projects, clones it bare, and writes two task files:
 * one for that repository and one for a repository that is never created. It then starts the IDE
 * from target/ide as a separate Java process with the task directory and scripted dialog answers
 * passed as system properties. After the process ends, the test checks that the expected lines
 * appear in its log in order, that the clone landed under the user home, and that both projects
 * were imported into the workspace.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The git task from the IDE's start (target/ide, built by mvn package; a display is needed): the
 * Mechanic host runs a task file naming a bare repository with two projects, then one naming a
 * repository that does not exist. The dialogs are answered as a user would: Next, Next, OK on the
 * error, Cancel.
 */
class GitWorkspaceTaskIT {

	@Test
	void cloneAndImportThenMissingRepository(@TempDir Path work) throws Exception {
		Path source = work.resolve("source");
		// The initial branch is fixed to master because the task names refs/heads/master as both
		// its remote and local branch.
		try (Git git = Git.init().setDirectory(source.toFile()).setInitialBranch("master").call()) {
			for (String project : List.of("alpha", "beta")) {
				Files.createDirectories(source.resolve(project));
				Files.writeString(source.resolve(project + "/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>"
						+ project + "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
			}
			git.add().addFilepattern(".").call();
			git.commit().setMessage("two projects").setAuthor("dev", "dev@localhost").setCommitter("dev", "dev@localhost").call();
		}
		Path bare = work.resolve("demo.git");
		// The task points at this bare clone through a file URI, so the IDE clones it as it would
		// a remote.
		Git.cloneRepository().setBare(true).setURI(source.toUri().toString()).setDirectory(bare.toFile()).call().close();
		Path tasks = Files.createDirectories(work.resolve("tasks"));
		// The 1- and 2- prefixes name the two tasks, and the expected log assumes that the demo
		// task runs before the missing one.
		Files.writeString(tasks.resolve("1-demo.git"), task("file://" + bare, "demo", "<project name=\"alpha\"/><project name=\"beta\"/>"));
		// Nothing is ever created at this path, so cloning fails and the IDE shows the Repository
		// Errors dialog with this URI.
		String missing = "file://" + work.resolve("missing.git");
		Files.writeString(tasks.resolve("2-missing.git"), task(missing, "missing", "<project name=\"gamma\"/>"));

		Path configuration = Files.createDirectories(work.resolve("configuration"));
		// Only config.ini is copied, so the run writes its configuration area under the temporary
		// directory.
		Files.copy(Path.of("target/ide/configuration/config.ini"), configuration.resolve("config.ini"));
		Path log = work.resolve("ide.out");
		// Setting user.home inside work places the clone at home/git/demo, which the final
		// assertions check. The four answers are used up in order by the two tasks' dialogs.
		Process ide = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + work.resolve("home"), "-Dmechanic.task.dirs=" + tasks, "-Dmechanic.answers=Next,Next,OK,Cancel",
				"-jar", new File("target/ide/plugins/org.eclipse.equinox.launcher.jar").getAbsolutePath(),
				"-install", new File("target/ide").getAbsolutePath(), "-configuration", configuration.toString(),
				"-data", work.resolve("workspace").toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// A run that hangs is killed after three minutes and its log is still checked, so the
		// failure shows up as a missing line.
		if (!ide.waitFor(3, TimeUnit.MINUTES)) {
			ide.destroyForcibly().waitFor();
		}
		String output = Files.readString(log, StandardCharsets.UTF_8);
		int at = 0;
		for (String expected : List.of("[mechanic] 2 task(s)", "Git Project Task: not done", "[dialog] Git Repository Import: Next",
				"Git Project Task repaired: OK", "Git Project Task: done", "Git Project Task: not done", "[dialog] Git Repository Import: Next",
				"[dialog] Repository Errors", "Unable to find repositories on:\n  " + missing, "Git Project Task repaired: CANCEL",
				"Git Project Task: not done")) {
			// Each search starts where the previous match began, so the lines must occur in this
			// order; the log is printed when one is missing.
			at = output.indexOf(expected, at);
			assertTrue(at >= 0, expected + " missing from:\n" + output);
		}
		// A file from the clone under home/git/<task name> shows that the repository was cloned.
		assertTrue(Files.isRegularFile(work.resolve("home/git/demo/beta/.project")), output);
		for (String project : List.of("alpha", "beta")) {
			// Both projects have metadata folders in the workspace, which shows they were
			// imported.
			assertTrue(Files.isDirectory(work.resolve("workspace/.metadata/.plugins/org.eclipse.core.resources/.projects/" + project)), output);
		}
	}

	/**
	 * Builds a task with no credentials that tracks master from origin and checks it out as the
	 * active local branch.
	 */
	private static String task(String uri, String name, String projects) {
		return "<git-model><repository uri=\"" + uri + "\" name=\"" + name + "\"><credentials mode=\"NONE\"/>"
				+ "<remote-branch reference=\"refs/heads/master\" remote=\"origin\"/><local-branch based-on=\"refs/heads/master\" active=\"true\"/>"
				+ projects + "</repository></git-model>";
	}
}
