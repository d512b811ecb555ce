package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installers the server builds, downloaded and run as a user runs them: the .run started with
 * the installer layout (target/installer) named by PULSE_INSTALLER_HOME, unattended.
 */
class PackageInstallerIT {

	/**
	 * The pack of two bundles installed by sdcinstallpack, a package on it committed and promoted:
	 * its Linux installer, from the portal's download, installs both bundles.
	 */
	@Test
	void promotedPackageInstallerInstallsItsBundles(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		PackageServer.prepare(dataDir);
		try (var files = Files.walk(dataDir.resolve("packs/demo/v1.0.0"))) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
		File pack = TestPack.writeInstaller(TestPack.write(work.resolve("demo"), "demo", "1.0.0"),
				work.resolve("demo-1.0.0.run").toFile());
		Path run = work.resolve("linux-linux.run");
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			String installed = new AntBuild(work, "<target name='install' depends='login'><sdcinstallpack id='demo' "
					+ "versioninternal='1.0.0' installerfile='${installer}' source='server'/></target>")
					.run(server.getURL(""), "install", Map.of("installer", pack.getPath()));
			assertTrue(installed.contains("Install of Pack demo version 1.0.0 has successfully completed."), installed);
			PackageServer.commitPackage(server, dataDir, "1.0.0");
			PackageServer.waitForInstallers(dataDir, "demo-package", "1.0");
			try (InputStream in = new URL(server.getURL("/dl/package/demo-package/installers/linux-linux.run")).openStream()) {
				Files.copy(in, run);
			}
		}
		Path base = work.resolve("base");
		String report = runUnattended(run, work, base);
		assertTrue(report.contains("Result code: 0"), report);
		for (String bundle : TestPack.BUNDLES)
			assertTrue(Files.isRegularFile(base.resolve("demo/p2/org.eclipse.equinox.p2.touchpoint.eclipse/plugins/" + bundle
					+ "_1.0.0.jar")), report);
	}

	/**
	 * The admin console installer the server builds from core/installers/admin-console, with a
	 * console site of two bundles in core/sites/admin-console, installs those bundles.
	 */
	@Test
	void adminConsoleInstallerInstallsTheConsoleSite(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		prepareConsole(dataDir, work, CONSOLE.formatted(CONSOLE_INSTALLER));
		Path run = work.resolve("linux-linux.run");
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			Path built = dataDir.resolve("artifacts/admin-console/installers/linux-linux.run");
			for (int i = 0; i < 240 && !Files.isRegularFile(built); i++)
				Thread.sleep(500);
			// the console's installers are for administrators: signed in on the portal
			HttpClient http = HttpClient.newHttpClient();
			String cookie = http.send(HttpRequest.newBuilder(URI.create(server.getURL("/ws/user/portal/login")))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("user=admin&password=secret1")).build(),
					HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").orElseThrow();
			http.send(HttpRequest.newBuilder(URI.create(server.getURL("/dl/admin/console/linux-linux.run")))
					.header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofFile(run));
		}
		Path base = work.resolve("base");
		String report = runUnattended(run, work, base);
		assertTrue(report.contains("Result code: 0"), report);
		for (String bundle : TestPack.BUNDLES)
			assertTrue(Files.isRegularFile(base.resolve("Common/plugins/" + bundle + "_1.0.0.jar")), bundle);
	}

	/**
	 * The admin console installer whose install-definition has an eclipse-plugin (target 3.35: the
	 * console's bundles from the console site, read over http as served here on loopback) installs
	 * the console's bundles into an existing IDE's p2 profile, from the plugin-3.35.xml and artifact
	 * bin the server's build wrote.
	 */
	@Test
	void adminConsoleInstallerInstallsItsPluginIntoAnExistingIde(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		Path site = dataDir.resolve("core/sites/admin-console");
		HttpServer sites = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		sites.createContext("/", exchange -> {
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			boolean found = Files.isRegularFile(file), head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(found ? 200 : 404, found && !head ? Files.size(file) : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found && !head)
					Files.copy(file, out);
			}
		});
		sites.start();
		prepareConsole(dataDir, work, CONSOLE.formatted(CONSOLE_INSTALLER.replace("</install-definition>",
				"<eclipse-plugin><eclipse-target version=\"3.35\"><plugin-from-installer><software>"
						+ "<requirement namespace=\"org.eclipse.equinox.p2.iu\" name=\"" + TestPack.BUNDLES[0] + "\" range=\"0.0.0\"/>"
						+ "<requirement namespace=\"org.eclipse.equinox.p2.iu\" name=\"" + TestPack.BUNDLES[1] + "\" range=\"0.0.0\"/>"
						+ "<updatesite url=\"http://127.0.0.1:" + sites.getAddress().getPort() + "/\"/></software></plugin-from-installer></eclipse-target>"
						+ "<supported-platforms><linux arch=\"x86_64\"/><linux arch=\"aarch64\"/></supported-platforms></eclipse-plugin>"
						+ "</install-definition>"))
				.replace("sequence=\"install\"", "sequence=\"plugin.or.ide\"").replace("\"unattended.install\"", "\"unattended.plugin.or.ide\""));
		Path run = work.resolve("linux-linux.run");
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			Path built = dataDir.resolve("artifacts/admin-console/installers/linux-linux.run");
			for (int i = 0; i < 240 && !Files.isRegularFile(built); i++)
				Thread.sleep(500);
			Files.copy(built, run);
		} finally {
			sites.stop(0);
		}
		Path eclipse = com.privavik.pulse.installer.application.InstallerFixture.eclipse(work.resolve("eclipse"), true);
		String report = runUnattended(run, work, work.resolve("base"), "plugin.installation.mode=plugin",
				"eclipse.target.for.plugin.install=" + eclipse);
		assertTrue(report.contains("Result code: 0"), report);
		for (String bundle : TestPack.BUNDLES)
			assertTrue(Files.isRegularFile(eclipse.resolve("plugins/" + bundle + "_1.0.0.jar")), report);
	}

	/**
	 * The data directory of a server that builds the admin console's installers: the console site
	 * of two bundles in core/sites/admin-console, the console's definition and its installer's, as
	 * given, in core/installers/admin-console.
	 */
	private static void prepareConsole(Path dataDir, Path work, String installer) throws Exception {
		PackageServer.prepare(dataDir);
		Path site = TestPack.write(work.resolve("console"), "console", "1.0.0").resolve("updatesite");
		for (Path file : Files.walk(site).filter(Files::isRegularFile).toList()) {
			Path target = dataDir.resolve("core/sites/admin-console").resolve(site.relativize(file));
			Files.createDirectories(target.getParent());
			Files.copy(file, target);
		}
		Path console = Files.createDirectories(dataDir.resolve("core/installers/admin-console/installer"));
		Files.writeString(console.resolveSibling("admin-console.xml"), CONSOLE.formatted(""));
		for (String name : new String[] { "sequences.xml", "configuration.xml" })
			Files.copy(Path.of("053_installer_meta/meta", name), console.resolve(name));
		Files.writeString(console.resolve("installer.xml"), installer);
	}

	/**
	 * An admin console definition: its targets, the parameters the build adds the version to,
	 * the global configuration it adds the server's addresses to, and what is given.
	 */
	private static final String CONSOLE = """
			<installer-definition>
			  %s
			  <installer-target name="linux" sequence="install" undo-sequence="undo" container="pulse.gui">
			    <unattended container="pulse.gui" sequence="unattended.install" undo-sequence="unattended.error"/>
			    <installer-build><extensions>
			      <requirement namespace="org.eclipse.equinox.p2.iu" name="demo.feature.group" range="0.0.0"/>
			      <updatesite url="http://console.invalid/site"/>
			    </extensions></installer-build>
			  </installer-target>
			  <parameters><param name="public.version">1.0</param></parameters>
			  <configuration><applicability><global/></applicability><text key="product.name">Console</text>
			    <text key="public.version">1.0</text><text key="internal.version">1.0.0</text></configuration>
			</installer-definition>
			""";

	/**
	 * The console's installer: the installer's defaults, where it installs, and the blueprint of
	 * the console's bundles.
	 */
	private static final String CONSOLE_INSTALLER = """
			<include src="sequences.xml"/>
			  <include src="configuration.xml"/>
			  <runtime-settings><install-directory name="Console"/><locator name=".console-location"/></runtime-settings>
			  <install-definition><profile>
			    <blueprint><blueprint-from-installer guid="console-guid" blueprint="console" title="Console"><software>
			      <requirement namespace="org.eclipse.equinox.p2.iu" name="demo.feature.group" range="0.0.0"/>
			    </software></blueprint-from-installer></blueprint>
			    <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms>
			    <uninstaller name="Uninstall Console" sequence="uninstall"><unattended sequence="unattended.uninstall"/></uninstaller>
			  </profile></install-definition>
			""";

	/**
	 * Runs the installer with sh, unattended into base, with a home directory and a configuration
	 * area of the test's, and the response's further properties given, and gives its report (result.file).
	 */
	static String runUnattended(Path run, Path work, Path base, String... properties) throws Exception {
		Path result = work.resolve("result.txt");
		Path response = Files.writeString(work.resolve("response.properties"), "directory.base=" + base
				+ "\ndirectory.profile=" + base.resolve("demo") + "\nresult.file=" + result + "\n" + String.join("\n", properties) + "\n");
		Path configuration = Files.createDirectories(work.resolve("configuration"));
		Files.copy(Path.of("target/installer/configuration/config.ini"), configuration.resolve("config.ini"),
				StandardCopyOption.REPLACE_EXISTING);
		ProcessBuilder builder = new ProcessBuilder("sh", run.toString(), "-configuration", configuration.toString(),
				"--unattended", response.toString()).directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("installer.out").toFile());
		builder.environment().put("PULSE_INSTALLER_HOME", new File("target/installer").getAbsolutePath());
		builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + Files.createDirectories(work.resolve("home"))
				+ " -Dcom.privavik.pulse.installer.log.directory=" + work
				// the layout, not this configuration area's folder, is the installer's directory (its pulse-one-64.ini)
				+ " -Dpulse.installer.directory=" + new File("target/installer").getAbsolutePath());
		Process process = builder.start();
		if (!process.waitFor(5, TimeUnit.MINUTES))
			process.destroyForcibly().waitFor();
		String output = Files.readString(work.resolve("installer.out"));
		assertEquals(true, Files.isRegularFile(result), output);
		return Files.readString(result) + output;
	}
}
