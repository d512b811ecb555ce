package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.delivery.anttasks.PackageServer;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.server.delivery.ws.MariaDB;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A delivery package's installer as the server builds it on promotion (PackageServer's package of
 * two bundles), downloaded from the portal and run on the base delivery sequences of 016's
 * resources: unattended and in its window (026's WizardDriver), against the server, whose
 * database (MariaDB) counts the installs, upgrades and uninstalls the installer reports.
 */
class DeliveryInstallerIT {

	@TempDir
	static Path shared;

	static MariaDB db;

	static DeliveryServerProcess server;

	/** The settings and the artifact bin of the first promotion's (1.0) Linux installer. */
	static Installer first;

	static final String PROFILE = "com.privavik.delivery.package.profile.demo-package";

	@BeforeAll
	static void promote() throws Exception {
		Path dataDir = shared.resolve("data");
		PackageServer.prepare(dataDir);
		db = new MariaDB();
		server = new DeliveryServerProcess(dataDir, shared.resolve("server.log"), db.serverProperties());
		PackageServer.commitPackage(server, dataDir, "1.0.0");
		PackageServer.waitForInstallers(dataDir, "demo-package", "1.0");
		first = download(shared.resolve("1.0"), "demo-package");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		db.close();
	}

	/**
	 * Unattended, the package goes into directory.profile (its bundles, its p2 profile), the
	 * result file reports success, the delivery center registry records its folder, its desktop
	 * entry is written and the server counts the install.
	 */
	@Test
	void unattendedInstallIsRecordedAndCounted(@TempDir Path work) throws Exception {
		int installs = ticks(0), downloadStarts = ticks(7), downloadCompletes = ticks(8);
		Path folder = work.resolve("apps/demo");
		String output = unattended(first, work, folder);
		assertTrue(Files.readString(work.resolve("result.txt")).contains("Success: the software was installed."), output);
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.a_1.0.0")), output);
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.b_1.0.0")), output);
		assertTrue(Files.isDirectory(folder.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/" + PROFILE + ".profile")));
		assertEquals(folder.toString(), registry(work).getProperty("demo-package"));
		// the package's primary shortcut (TestPack's), in the group the server's build gives it
		Path entry = work.resolve("home/.local/share/applications/Secure Delivery Center/Demo package.desktop");
		assertTrue(Files.readString(entry).contains("Exec=\"" + folder.resolve("demo") + "\""), output);
		// the uninstaller's entry (the package's add/remove title)
		assertTrue(Files.readString(entry.resolveSibling("Uninstall Demo.desktop")).contains("Uninstaller/one-uninstall"), output);
		waitForTicks(0, installs + 1);
		// the artifacts' copy, between its download start and complete ticks
		waitForTicks(7, downloadStarts + 1);
		waitForTicks(8, downloadCompletes + 1);
	}

	/**
	 * In its window: welcome, the package's folder, progress, success; the package is installed
	 * there, and Finish (its "Start" checked) starts the launcher the package names.
	 */
	@Test
	void windowInstall(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		String output = window(first, work, List.of(), "page:WelcomePage", "next", "page:DeliveryChoosePackageDirPage",
				"text:" + folder, "next", SUCCESS, "next", "end");
		assertTrue(output.contains("step end"), output);
		assertTrue(output.contains("installs Demo package on this computer"), output);
		// on Linux every platform keeps its Java: no warning page
		assertTrue(output.contains("Running processor [filter.available.architectures]"), output);
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.a_1.0.0")), output);
		assertEquals(folder.toString(), registry(work).getProperty("demo-package"));
		assertTrue(Files.exists(folder.resolve("launched")), output);
	}

	/**
	 * A launcher that ends at once (the installed one made so before Finish) is a failed start:
	 * the error page says so, and the package stays installed (its folder, record and desktop entry).
	 */
	@Test
	void failedLaunchKeepsTheInstall(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		Path go = work.resolve("go");
		Future<Path> endsAtOnce = ForkJoinPool.commonPool().submit(() -> {
			for (int i = 0; i < 600 && registry(work).getProperty("demo-package") == null; i++) {
				Thread.sleep(200);
			}
			Files.writeString(folder.resolve("demo"), "#!/bin/sh\nexit 0\n");
			return Files.createFile(go);
		});
		String output = window(first, work, List.of(), "page:WelcomePage", "next", "page:DeliveryChoosePackageDirPage",
				"text:" + folder, "next", SUCCESS, "wait:" + go, "next", "page:DeliveryFatalErrorPage", "click:Quit", "end");
		endsAtOnce.get();
		assertTrue(output.contains("Demo package stopped as it started."), output);
		assertFalse(output.contains("{0}"), output);
		assertTrue(output.contains("step end"), output);
		assertStaysInstalled(work, folder, output);
	}

	/**
	 * The success page's window closed as its title bar's X closes it (the shell's close request):
	 * the installer ends, and the package stays installed (its folder, record and desktop entry).
	 */
	@Test
	void closingTheSuccessPageKeepsTheInstall(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		String output = window(first, work, List.of(), "page:WelcomePage", "next", "page:DeliveryChoosePackageDirPage",
				"text:" + folder, "next", SUCCESS, "close", "end");
		assertTrue(output.contains("step end"), output);
		assertStaysInstalled(work, folder, output);
	}

	/**
	 * A folder that cannot be written is refused with the folder page's message.
	 */
	@Test
	void unwritableFolderIsRefused(@TempDir Path work) throws Exception {
		String output = window(first, work, List.of(), "page:WelcomePage", "next", "page:DeliveryChoosePackageDirPage",
				"text:/proc/demo", "page:DeliveryChoosePackageDirPage");
		assertTrue(output.contains("page DeliveryChoosePackageDirPage next=false"), output);
		assertTrue(output.contains("The directory cannot be created or written to."), output);
	}

	/**
	 * Started again on the installed package, the installer offers the repair; once confirmed, a
	 * bundle deleted from the installation is back.
	 */
	@Test
	void repairBringsBackADeletedBundle(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		unattended(first, work, folder);
		Files.delete(bundle(folder, "com.example.demo.b_1.0.0"));
		String output = window(first, work, List.of(), "page:WelcomePage", "next", "page:DeliveryConfirmRepairPage", "next",
				SUCCESS, "next", "end");
		assertTrue(output.contains("step end"), output);
		// off macOS the architecture check passes on to the install's options
		assertTrue(output.contains("Running processor [delivery.osx.check.architecture]"), output);
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.b_1.0.0")), output);
	}

	/**
	 * The uninstaller's run (the installer on its uninstall sequence and the installed profile)
	 * removes the package and its record; the server counts the uninstall. In its window, it ends
	 * on the plain success page (no warning).
	 */
	@Test
	void uninstallRemovesThePackage(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		unattended(first, work, folder);
		int uninstalls = ticks(1);
		String[] uninstaller = { "-Dcom.privavik.pulse.install.override.primary.sequence=uninstall",
				"-Dcom.privavik.pulse.installed.profile=" + PROFILE };
		String output = unattended(first, work, folder, uninstaller);
		assertTrue(Files.readString(work.resolve("result.txt")).contains("Success: the software was removed."), output);
		assertFalse(Files.exists(bundle(folder, "com.example.demo.a_1.0.0")), output);
		assertEquals(null, registry(work).getProperty("demo-package"));
		assertFalse(Files.exists(work.resolve("home/.local/share/applications/Secure Delivery Center")), output);
		waitForTicks(1, uninstalls + 1);
		unattended(first, work, folder);
		output = window(first, work, List.of(uninstaller), "page:UninstallSummaryPage", "next",
				"page:UninstallSuccessPage|UninstallSuccessWithWarningsPage", "next", "end");
		assertTrue(output.contains("page UninstallSuccessPage"), output);
		assertFalse(Files.exists(bundle(folder, "com.example.demo.a_1.0.0")), output);
	}

	/**
	 * The package promoted again on the pack's next version (a changed bundle, 1.1.0): the next
	 * promotion's installer upgrades the 1.0 installation in its window, ending on the plain
	 * success page (no warning), and the server counts the upgrade.
	 */
	@Test
	void nextPromotionUpgrades(@TempDir Path work) throws Exception {
		Path folder = work.resolve("apps/demo");
		unattended(first, work, folder);
		int upgrades = ticks(2);
		PackageServer.promoteOnPack(server, shared.resolve("data"), Files.createDirectories(work.resolve("ant")), "1.1.0");
		Installer next = download(work.resolve("2.0"), "demo-package");
		String output = window(next, work, List.of(), "page:WelcomePage", "next", "page:InstallSuccessPage", "next", "end");
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.a_1.1.0")), output);
		waitForTicks(2, upgrades + 1);
	}

	/**
	 * A package whose definition (its installer.xml) names a Java runtime to download
	 * (installer.downloaded.jre, its Linux 64-bit address on a loopback stand-in of the runtime's
	 * download site): installed unattended, with the runtime unpacked into the package's folder.
	 */
	@Test
	void definitionsJavaRuntimeIsDownloadedIntoThePackage(@TempDir Path work) throws Exception {
		Path site = Files.createDirectories(work.resolve("site"));
		Files.writeString(Files.createDirectories(site.resolve("jre/bin")).resolve("java"), "#!/bin/sh\n");
		new ProcessBuilder("tar", "czf", "jre-linux-x64.tar.gz", "jre").directory(site.toFile()).inheritIO().start().waitFor();
		HttpServer downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		downloads.createContext("/", exchange -> {
			byte[] tgz = Files.readAllBytes(site.resolve("jre-linux-x64.tar.gz"));
			exchange.sendResponseHeaders(200, tgz.length);
			exchange.getResponseBody().write(tgz);
			exchange.close();
		});
		downloads.start();
		try {
			PackageServer.commitPackage(server, "jre-package", "JRE package", "1.0.0",
					javaRuntimeDefinition("http://127.0.0.1:" + downloads.getAddress().getPort() + "/jre-linux-x64.tar.gz"));
			PackageServer.waitForInstallers(shared.resolve("data"), "jre-package", "1.0");
			Path folder = work.resolve("apps/jre");
			String output = unattended(download(work.resolve("1.0"), "jre-package"), work, folder);
			assertTrue(Files.readString(work.resolve("result.txt")).contains("Success: the software was installed."), output);
			assertTrue(Files.isRegularFile(folder.resolve("jre/bin/java")), output);
		} finally {
			downloads.stop(0);
		}
	}

	/**
	 * A package on the pack's version 1.1.0, based on the Eclipse platform 4.8, which the
	 * installer's Java (17) does not suit, and whose definition names a Java runtime to download:
	 * in the window, the installer says that it has none for it, and installs nothing.
	 */
	@Test
	void unsuitedJavaRuntimeIsRefused(@TempDir Path work) throws Exception {
		PackageServer.commitPackage(server, "platform-package", "Platform package", "1.1.0",
				javaRuntimeDefinition(server.getURL("/jre-linux-x64.tar.gz")));
		PackageServer.waitForInstallers(shared.resolve("data"), "platform-package", "1.0");
		Path folder = work.resolve("apps/platform");
		String output = window(download(work.resolve("1.0"), "platform-package"), work, List.of(), "page:WelcomePage", "next",
				"page:DeliveryChoosePackageDirPage", "text:" + folder, "next", "page:GenericErrorPage");
		assertTrue(output.contains("Platform package needs a Java runtime for this computer"), output);
		assertFalse(Files.exists(folder.resolve("p2")), output);
	}

	/**
	 * A package's own installer definition that names the Java runtime its installer downloads
	 * (for Linux 64-bit) and unpacks into the package's folder.
	 */
	private static String javaRuntimeDefinition(String url) {
		return "<installer-definition><configuration><applicability><global/></applicability>"
				+ "<boolean key='installer.downloaded.jre' value='true'/>"
				+ "<text key='pulse.build.installer.jre.download.url.linux.64bit'>" + url + "</text></configuration></installer-definition>";
	}

	// the installer warns that it has no uninstaller executable to install (the layout has none)
	private static final String SUCCESS = "page:InstallSuccessPage|InstallSuccessWithWarningsPage";

	/**
	 * An installer's settings directory, and where its artifact bin lies: the system properties
	 * that name it.
	 */
	record Installer(Path settings, List<String> artifacts) {
	}

	/**
	 * The package's Linux installer as the portal serves it: its settings unpacked and its
	 * artifact bin named where the .run holds it (the properties after the length its script
	 * passes the installer the offset of).
	 */
	static Installer download(Path dir, String packageId) throws Exception {
		Files.createDirectories(dir);
		Path run = dir.resolve("linux-linux.run");
		try (InputStream in = new URL(server.getURL("/dl/package/" + packageId + "/installers/linux-linux.run")).openStream()) {
			Files.copy(in, run);
		}
		byte[] bytes = Files.readAllBytes(run);
		String script = new String(bytes, 0, 1000, StandardCharsets.ISO_8859_1);
		Matcher payload = Pattern.compile("payload=\\$\\(\\(\\s*(\\d+)\\)\\)").matcher(script);
		Matcher length = Pattern.compile("\"\\$0\" (\\d+)").matcher(script);
		assertTrue(payload.find() && length.find(), script);
		new ProcessBuilder("sh", "-c", "tail -c +" + (Long.parseLong(payload.group(1)) + 1) + " linux-linux.run | tar xzf -")
				.directory(dir.toFile()).inheritIO().start().waitFor();
		Properties bin = new Properties();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, Integer.parseInt(length.group(1)), 4096))) {
			byte[] properties = new byte[in.readInt()];
			in.readFully(properties);
			bin.load(new ByteArrayInputStream(properties));
		}
		return new Installer(dir.resolve("linux-linux/settings"), List.of("-Dpulse.artifact.bin.path=" + run,
				"-Dpulse.artifact.bin.offset=" + Long.parseLong(bin.getProperty("pulse.artifact.bin.offset")),
				"-Dpulse.artifact.bin.length=" + Long.parseLong(bin.getProperty("pulse.artifact.bin.length"))));
	}

	/** The package installed in the folder: its bundle, its record and its desktop entry. */
	private static void assertStaysInstalled(Path work, Path folder, String output) throws Exception {
		assertTrue(Files.isRegularFile(bundle(folder, "com.example.demo.a_1.0.0")), output);
		assertEquals(folder.toString(), registry(work).getProperty("demo-package"));
		assertTrue(Files.isRegularFile(work.resolve("home/.local/share/applications/Secure Delivery Center/Demo package.desktop")), output);
	}

	/**
	 * A bundle installed in the package's folder (the p2 bundle pool of its agent).
	 */
	private static Path bundle(Path folder, String name) {
		return folder.resolve("p2/org.eclipse.equinox.p2.touchpoint.eclipse/plugins/" + name + ".jar");
	}

	/**
	 * The installs that 022's DeliveryCenterRegistry records in the run's home directory.
	 */
	private static Properties registry(Path work) throws Exception {
		Properties installs = new Properties();
		Path file = work.resolve("home/.deliverycenter.installs");
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				installs.load(in);
			}
		}
		return installs;
	}

	/**
	 * The ticks of one type (PersistentMetricType's ordinal: install 0, uninstall 1, upgrade 2,
	 * download start 7, download complete 8) that the server's database holds for the package.
	 */
	private static int ticks(int type) throws Exception {
		return Integer.parseInt(db.query("SELECT COUNT(*) FROM METRIC_TICK t JOIN TICK_ENT e ON e.METRIC_TICK_ID = t.ID"
				+ " JOIN METRIC_ENT m ON m.ID = e.METRIC_ENT_ID WHERE m.ENTITY_REF = 'demo-package' AND t.TYPE = " + type));
	}

	private static void waitForTicks(int type, int count) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (ticks(type) < count) {
			assertTrue(System.currentTimeMillis() < deadline, "the server counted no tick of type " + type);
			Thread.sleep(500);
		}
	}

	/**
	 * Runs the installer unattended with a response file naming the package's folder; the result
	 * file is the work directory's result.txt, the home directory its home.
	 */
	private static String unattended(Installer installer, Path work, Path folder, String... properties) throws Exception {
		Path response = Files.writeString(work.resolve("response.properties"),
				"directory.profile=" + folder + "\nresult.file=" + work.resolve("result.txt") + "\n");
		List<String> all = new ArrayList<String>(List.of(properties));
		all.add("-Duser.home=" + Files.createDirectories(work.resolve("home")));
		all.addAll(installer.artifacts());
		try (InstallerProcess process = new InstallerProcess(Files.createTempDirectory(work, "run"), installer.settings(), all,
				"--unattended", response.toString())) {
			return process.finish();
		}
	}

	private static String window(Installer installer, Path work, List<String> properties, String... steps) throws Exception {
		List<String> all = new ArrayList<String>(properties);
		all.add("-Duser.home=" + Files.createDirectories(work.resolve("home")));
		all.addAll(installer.artifacts());
		try (InstallerProcess process = new InstallerProcess(Files.createTempDirectory(work, "run"), installer.settings(), all,
				WizardDriver.class, steps)) {
			return process.finish();
		}
	}
}
