package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * A build file that loads the tasks with the antlib's taskdef, as the README says, and signs in
 * with the API token put into each server's data directory; its targets run in this process, with
 * what the tasks print kept.
 */
class AntBuild {

	static final String TOKEN = "abcd-ef01-2345";
	static final String PASSPHRASE = "secret";
	private static final String SALT = "flavor-the-mix";

	private final File buildFile;

	/**
	 * targets: the targets' XML; each depends on "login", which signs in at ${url}.
	 */
	AntBuild(Path dir, String targets) throws Exception {
		buildFile = dir.resolve("build.xml").toFile();
		Files.write(buildFile.toPath(), ("<project name='deliver'>\n"
				+ "  <taskdef resource='com/privavik/delivery/anttasks/antlib.xml'/>\n"
				+ "  <target name='login'><sdclogin url='${url}' token='" + TOKEN + "' passphrase='" + PASSPHRASE
				+ "'/></target>\n" + targets + "</project>\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The server's API token store holding the build's token for the user "builder".
	 */
	static void allowToken(Path dataDir) throws Exception {
		Path tokens = dataDir.resolve("system-config/private/apitokens");
		Files.createDirectories(tokens.getParent());
		String key = md5(md5(TOKEN + SALT) + md5(PASSPHRASE + SALT) + SALT);
		Files.write(tokens, (key + "=builder//on=1/1/26\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(String text) throws Exception {
		return BinarySignatureService.calculateHexedMD5(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs the target against the server at url and returns what the tasks printed. A failing
	 * task throws its BuildException.
	 */
	String run(String url, String target, Map<String, String> properties) {
		Project project = new Project();
		project.init();
		project.setUserProperty("url", url);
		properties.forEach(project::setUserProperty);
		ProjectHelper.configureProject(project, buildFile);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			project.executeTarget(target);
		} finally {
			System.setOut(out);
			EventsService.getInstance().stopListening();
			out.print(printed);
		}
		return printed.toString();
	}
}
