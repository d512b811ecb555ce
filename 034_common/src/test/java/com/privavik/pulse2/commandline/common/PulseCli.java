package com.privavik.pulse2.commandline.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.maynstall.server.ControlServer;

/**
 * Runs the packed tools (target/tools/pulsecli, built by mvn package) as the README does, against
 * a stand-in control server on a free loopback port whose data directory the test fills; for *IT
 * tests, which run after package. A run's output and exit code are kept.
 */
public class PulseCli implements AutoCloseable {

	private final Path dataDir;
	private final ControlServer server;
	private final Path serverDef;
	public String output;
	public int exitCode;
	/** Standard input of the next runs; null leaves it open and empty. */
	public String input;

	/** A control server on dataDir, whose users.xml has admin (password secret) seeing realm 1. */
	public PulseCli(Path dataDir) throws Exception {
		this(dataDir, "1");
	}

	/** As above, admin seeing the realms of those ids. */
	public PulseCli(Path dataDir, String realms) throws Exception {
		this.dataDir = dataDir;
		Files.createDirectories(dataDir.resolve("model"));
		Files.writeString(dataDir.resolve("users.xml"), "<users><user name=\"admin\" password=\"secret\" realms=\"" + realms + "\"/></users>");
		server = new ControlServer(dataDir.toFile(), 0);
		server.start();
		serverDef = serverDef("secret");
	}

	/** A server definition for admin with that password. */
	public Path serverDef(String password) throws Exception {
		Path file = dataDir.resolve("server-" + password + ".properties");
		Files.writeString(file, "server.url=http://127.0.0.1:" + server.getPort() + "\nserver.user=admin\nserver.password=" + password + "\n");
		return file;
	}

	/** Stores a model file (objects XML) in the server's data directory; call before the server reads it. */
	public static void model(Path dataDir, String name, String objectsXml) throws Exception {
		Files.createDirectories(dataDir.resolve("model"));
		Files.writeString(dataDir.resolve("model/" + name + ".xml"), "<objects>" + objectsXml + "</objects>");
	}

	/** Runs pulsecli --serverdef (the admin's) followed by args. */
	public int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("--serverdef", serverDef.toString()));
		command.addAll(List.of(args));
		return runRaw(command.toArray(new String[0]));
	}

	/** Runs pulsecli with exactly these arguments. */
	public int runRaw(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(new File("target/tools/pulsecli").getAbsolutePath()));
		command.addAll(List.of(args));
		Path log = Files.createTempFile(dataDir, "pulsecli", ".log");
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		if (input != null)
			builder.redirectInput(Files.writeString(Files.createTempFile(dataDir, "stdin", ".txt"), input).toFile());
		Process process = builder.start();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IllegalStateException("pulsecli did not end; see " + log);
		}
		output = Files.readString(log, StandardCharsets.UTF_8);
		exitCode = process.exitValue();
		return exitCode;
	}

	public ControlServer getServer() {
		return server;
	}

	public void close() {
		server.stop();
	}
}
