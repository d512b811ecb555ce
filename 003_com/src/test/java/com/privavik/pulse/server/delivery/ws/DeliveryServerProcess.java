package com.privavik.pulse.server.delivery.ws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Starts the packed server (target/server, built by mvn package) as the README does, in its own
 * process on a free loopback port with the given data directory, and stops it on close. For
 * *IT tests, which run after package.
 */
public class DeliveryServerProcess implements AutoCloseable {

	private final Process process;
	private final int port;

	/**
	 * Extra bundles (jar names in plugins/, e.g. "com.example.jar") are started along with the
	 * config.ini list, passed whole as -Dosgi.bundles as the README says.
	 */
	public DeliveryServerProcess(Path dataDir, Path log, String... extraBundles) throws Exception {
		this(dataDir, log, List.of(), extraBundles);
	}

	/**
	 * The JVM arguments (e.g. -Dsdc.logdir=...) go before -jar.
	 */
	public DeliveryServerProcess(Path dataDir, Path log, List<String> jvmArgs, String... extraBundles) throws Exception {
		this(List.of(), dataDir, log, jvmArgs, extraBundles);
	}

	/**
	 * The command prefix (e.g. faketime and its date) goes before java.
	 */
	public DeliveryServerProcess(List<String> prefix, Path dataDir, Path log, List<String> jvmArgs, String... extraBundles) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File server = new File("target/server");
		List<String> command = new ArrayList<>(prefix);
		command.addAll(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dcom.privavik.pulse.server.delivery.data.dir=" + dataDir,
				"-Dorg.osgi.service.http.port=" + port));
		command.addAll(jvmArgs);
		if (extraBundles.length > 0) {
			Properties config = new Properties();
			try (InputStream in = new FileInputStream(new File(server, "configuration/config.ini"))) {
				config.load(in);
			}
			StringBuilder bundles = new StringBuilder(config.getProperty("osgi.bundles"));
			for (String bundle : extraBundles) {
				bundles.append(",reference:file:").append(bundle).append("@start");
			}
			command.add("-Dosgi.bundles=" + bundles);
		}
		command.addAll(List.of("-jar", new File(server, "plugins/org.eclipse.osgi.jar").getPath(),
				"-configuration", new File(server, "configuration").getPath()));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (status("/ws/user/ping") != 200) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				close();
				throw new IllegalStateException("Server did not start; see " + log);
			}
			Thread.sleep(250);
		}
	}

	public int getPort() {
		return port;
	}

	public String getURL(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/**
	 * The status of a GET on the path, or -1 when nothing answers.
	 */
	public int status(String path) {
		try {
			return open(path).getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * The body of a GET on the path that answers 200.
	 */
	public String get(String path) throws IOException {
		HttpURLConnection connection = open(path);
		if (connection.getResponseCode() != 200) {
			throw new IOException(path + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(getURL(path)).openConnection();
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(10000);
		return connection;
	}

	public void close() throws InterruptedException {
		// a command prefix such as faketime runs the server as its child
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
