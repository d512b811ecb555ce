package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerIT {

	@TempDir
	static Path shared;

	/** A delivery package's installer, registered with a server that is stopped afterwards. */
	static InstallerFixture fixture;

	@BeforeAll
	static void buildInstaller() throws Exception {
		fixture = InstallerFixture.build(shared, "fixture", "1.0.0", false, "example");
	}

	/**
	 * A settings directory without installer.xml stops the start with the data source's report.
	 */
	@Test
	void settingsWithoutInstallerXmlFail(@TempDir Path work) throws Exception {
		Path settings = Files.createDirectories(work.resolve("settings"));
		try (InstallerProcess installer = new InstallerProcess(work, settings, List.of())) {
			String output = installer.finish();
			assertTrue(output.contains("Fatal error running the installer"), output);
			assertTrue(output.contains("TypedContextInitException: The specified definition file does not exist"), output);
		}
	}

	/**
	 * Unattended, the package goes into the response file's directories (the bundles into the
	 * base directory's pool, the p2 profile into its registry, the uninstaller with its executable
	 * into the profile directory, the desktop entries of the package and of its uninstaller into
	 * the home directory, recorded in the configuration) and result.file reports success, with no
	 * warning; the same run again finds it up to date; the installed uninstaller, started from its
	 * folder through its executable, removes it and its desktop entries.
	 */
	@Test
	void unattendedInstallThenUpToDateThenUninstall(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path profile = base.resolve("example");
		Path result = work.resolve("result.txt");
		Path response = response(work, base, profile, result);
		Path applications = work.resolve("home/.local/share/applications");

		// the installed uninstaller's launcher gets this home too
		String output = unattended(work.resolve("install"), response, "-Dcom.privavik.override.user.home=" + work.resolve("home"));
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
		assertFalse(output.contains("WARNING"), output);
		assertTrue(Files.isRegularFile(base.resolve("Common/plugins/example.one_1.0.0.jar")));
		assertTrue(Files.isRegularFile(base.resolve("Common/plugins/example.two_1.0.0.jar")));
		Path registry = base.resolve("Common/configuration/org.eclipse.equinox.p2.engine/profileRegistry");
		assertTrue(Files.isDirectory(registry.resolve(PROFILE + ".profile")));
		assertTrue(Files.isRegularFile(profile.resolve("Uninstaller/launcher/pulse-launcher.jar")));
		Properties shortcuts = new Properties();
		try (var in = Files.newBufferedReader(base.resolve("Common/configuration/com.privavik.pulse.client.common.shortcut/shortcuts.properties"))) {
			shortcuts.load(in);
		}
		for (String entry : new String[] { "Example.desktop", "Uninstall Example.desktop" }) {
			assertTrue(Files.isRegularFile(applications.resolve(entry)), output);
			assertTrue(shortcuts.containsValue(applications.resolve(entry).toString()), shortcuts.toString());
		}

		output = unattended(work.resolve("again"), response);
		assertTrue(Files.readString(result).contains("Up to date: the software is already installed."), output);

		output = InstallerProcess.uninstaller(profile, work.resolve("uninstall.out"), Map.of(), "--unattended", response.toString());
		assertTrue(Files.readString(result).contains("Success: the software was removed."), output);
		assertFalse(Files.exists(profile), output);
		assertFalse(Files.exists(base.resolve("Common/plugins/example.one_1.0.0.jar")));
		assertFalse(Files.exists(registry.resolve(PROFILE + ".profile")));
		assertFalse(Files.exists(applications.resolve("Example.desktop")), output);
		assertFalse(Files.exists(applications.resolve("Uninstall Example.desktop")), output);
	}

	/**
	 * Unattended, the installer of a newer build upgrades the installation that the response
	 * file's directory.profile names to its bundles.
	 */
	@Test
	void unattendedUpgradeOfTheNamedInstallation(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		Path response = response(work, base, base.resolve("example"), result);
		unattended(work.resolve("install"), response);
		InstallerFixture newer = InstallerFixture.build(work, "fixture", "1.1.0", false, "example");
		String output = unattended(newer, work.resolve("upgrade"), response);
		assertTrue(Files.readString(result).contains("Success: the software was installed."), Files.readString(result));
		assertTrue(Files.isRegularFile(base.resolve("Common/plugins/example.one_1.1.0.jar")), output);
	}

	/**
	 * The response file's software.preset chooses the definition's optional software: a preset the
	 * definition does not offer is refused (result.file names it), one it offers is installed.
	 */
	@Test
	void unattendedPresetOfTheDefinitionIsChosen(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		Path response = response(work, base, base.resolve("example"), result);
		Files.writeString(response, "software.preset=unknown\n", java.nio.file.StandardOpenOption.APPEND);
		String output = unattended(work.resolve("unknown"), response);
		String report = Files.readString(result);
		assertTrue(report.contains("Failure: the installation did not complete."), output);
		assertTrue(report.contains("Optional software preset (software.preset) with id [unknown] does not exist"), report);
		Files.writeString(response, Files.readString(response).replace("=unknown", "=complete"));
		output = unattended(work.resolve("complete"), response);
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
	}

	/**
	 * Unattended, a second package of the same title installed beside the first is named anew
	 * (check.blueprint.title): "Example - 1", as its desktop entry is.
	 */
	@Test
	void unattendedSecondPackageOfTheSameTitleIsNamedAnew(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		unattended(work.resolve("install"), response(work, base, base.resolve("example"), result));
		InstallerFixture other = InstallerFixture.build(work, "fixture", "1.0.0", false, "other");
		String output = unattended(other, work.resolve("other"), response(work, base, base.resolve("other"), result));
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
		assertTrue(Files.isRegularFile(work.resolve("home/.local/share/applications/Example - 1.desktop")), output);
	}

	/**
	 * A crash file whose in-progress action this installer does not know (another version's)
	 * counts as no crash: the run again on the installation finds it up to date.
	 */
	@Test
	void unattendedUnknownCrashActionIsNoCrash(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		Path response = response(work, base, base.resolve("example"), result);
		unattended(work.resolve("install"), response);
		Files.writeString(base.resolve("Common/configuration/oneinstall-inprogress.properties"), "in-progress-action=OTHER_ACTION\n");
		String output = unattended(work.resolve("again"), response);
		assertTrue(Files.readString(result).contains("Up to date: the software is already installed."), output);
	}

	/**
	 * An artifact bin damaged since the installer was made (one byte changed) fails the integrity
	 * scan against the digest the installer was started with: nothing is installed and result.file
	 * reports the failure.
	 */
	@Test
	void unattendedDamagedArtifactBinIsRefused(@TempDir Path work) throws Exception {
		byte[] bin = Files.readAllBytes(fixture.artifacts);
		bin[bin.length / 2] ^= 1;
		Path damaged = Files.write(work.resolve("artifacts.bin"), bin);
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		String output = unattended(work.resolve("run"), response(work, base, base.resolve("example"), result),
				"-Dpulse.artifact.bin.path=" + damaged);
		assertTrue(Files.readString(result).contains("Failure: the installation did not complete."), output);
		assertFalse(Files.exists(base.resolve("Common/plugins/example.one_1.0.0.jar")), output);
	}

	/**
	 * A response file whose base directory cannot be created (it lies under a regular file) ends
	 * in the error sequence: result.file gives the failure and the directory check's text.
	 */
	@Test
	void unattendedDirectoryThatCannotBeCreatedIsReported(@TempDir Path work) throws Exception {
		Path file = Files.writeString(work.resolve("a-file"), "");
		Path result = work.resolve("result.txt");
		String output = unattended(work.resolve("run"), response(work, file.resolve("base"), file.resolve("base/example"), result));
		String report = Files.readString(result);
		assertTrue(report.contains("Failure: the installation did not complete."), output);
		assertTrue(report.contains("The directory cannot be created or written to."), report);
	}

	/**
	 * Settings that a server registered with its clock three days back carry a trial that expired
	 * a day ago: the start stops with the expired notice (its window, "Expired Installer") before
	 * any sequence runs.
	 */
	@Test
	void expiredInstallerShowsTheExpiredNotice(@TempDir Path work) throws Exception {
		InstallerFixture expired;
		try (DeliveryServerProcess server = new DeliveryServerProcess(List.of("faketime", "-f", "-3d"), work.resolve("data"),
				work.resolve("server.log"), List.of())) {
			expired = new InstallerFixture(Files.createDirectories(work.resolve("fixture")), server.getURL("/"));
		}
		try (InstallerProcess installer = new InstallerProcess(Files.createDirectories(work.resolve("run")), expired.settings,
				List.of("-Duser.home=" + Files.createDirectories(work.resolve("home"))))) {
			String windows = "";
			for (int i = 0; i < 120 && !windows.contains("\"Expired Installer") && installer.isAlive(); i++) {
				Thread.sleep(500);
				Process xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
				windows = new String(xwininfo.getInputStream().readAllBytes());
			}
			assertTrue(windows.contains("\"Expired Installer"), windows);
			try (var logs = Files.list(work.resolve("run"))) {
				for (Path log : logs.filter(f -> f.getFileName().toString().startsWith("pulse-one-")).toList()) {
					assertFalse(Files.readString(log).contains("Running module"), log.toString());
				}
			}
		}
	}

	/**
	 * Unattended, an installer that offers a plug-in (plugin.installation.mode=plugin) installs the
	 * package into the p2 profile of the IDE that eclipse.target.for.plugin.install names: its
	 * bundles into the IDE's plugins, its update site added to the IDE's repositories; run again, it
	 * finds the plug-in there (up to date); an IDE that p2 does not manage is refused with why.
	 */
	@Test
	void unattendedPluginIntoAnExistingIde(@TempDir Path work) throws Exception {
		InstallerFixture plugin = InstallerFixture.build(work, "fixture", "1.0.0", true, "example");
		Path eclipse = InstallerFixture.eclipse(work.resolve("eclipse"), true);
		Path result = work.resolve("result.txt");
		Path response = Files.writeString(work.resolve("response.properties"), "plugin.installation.mode=plugin\n"
				+ "eclipse.target.for.plugin.install=" + eclipse + "\nresult.file=" + result + "\n");
		String output = unattended(plugin, work.resolve("install"), response);
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
		assertTrue(Files.isRegularFile(eclipse.resolve("plugins/example.one_1.0.0.jar")), output);
		assertTrue(Files.isRegularFile(eclipse.resolve("plugins/example.two_1.0.0.jar")), output);
		output = unattended(plugin, work.resolve("again"), response);
		assertTrue(Files.readString(result).contains("Up to date: the software is already installed."), output);

		Path other = InstallerFixture.eclipse(work.resolve("other"), false);
		Files.writeString(response, "plugin.installation.mode=plugin\neclipse.target.for.plugin.install=" + other + "\nresult.file=" + result + "\n");
		output = unattended(plugin, work.resolve("refused"), response);
		assertTrue(Files.readString(result).contains("is not managed by p2"), Files.readString(result));
	}

	/**
	 * Unattended, the plug-in installer pointed at an IDE this installer installed earlier (its
	 * config.ini names the client's base directory and profile) upgrades that client-managed profile
	 * to the plug-in's bundles.
	 */
	@Test
	void unattendedPluginIntoAClientManagedIde(@TempDir Path work) throws Exception {
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		unattended(work.resolve("ide"), response(work, base, base.resolve("example"), result));
		InstallerFixture plugin = InstallerFixture.build(work, "fixture", "1.1.0", true, "example");
		Path response = Files.writeString(work.resolve("plugin.properties"), "plugin.installation.mode=plugin\n"
				+ "eclipse.target.for.plugin.install=" + base.resolve("example") + "\nresult.file=" + result + "\n");
		String output = unattended(plugin, work.resolve("plugin"), response);
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
		assertTrue(Files.isRegularFile(base.resolve("Common/plugins/example.one_1.1.0.jar")), output);
		assertFalse(Files.exists(base.resolve("Common/plugins/example.one_1.0.0.jar")), output);
	}

	/**
	 * A remote process that connects to the progress port of the pulse.remote.invocation container
	 * and reports a task of 5 units, worked one unit at a time, fills the progress.
	 */
	@Test
	void remoteProgressOfAWholeTaskFillsTheMonitor() throws Exception {
		RemoteInstallerProgress progress = new RemoteInstallerProgress();
		Thread remote = new Thread(() -> {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), progress.getPort());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
				out.writeInt(1001);
				out.writeByte(1);
				out.writeInt(5);
				for (int i = 0; i < 5; i++) {
					out.writeByte(2);
					out.writeInt(1);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		remote.start();
		double[] worked = new double[1];
		progress.run(new NullProgressMonitor() {
			@Override
			public void internalWorked(double work) {
				worked[0] += work;
			}

			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		});
		remote.join();
		assertEquals(1000, worked[0], 1);
	}

	/** The profile id the first install into a base directory gets. */
	static final String PROFILE = "com.poweredbypulse.profile-0-example";

	static Path response(Path work, Path base, Path profile, Path result) throws Exception {
		return Files.writeString(work.resolve("response.properties"), "directory.base=" + base + "\ndirectory.profile=" + profile
				+ "\nresult.file=" + result + "\n");
	}

	/**
	 * Runs the installer unattended on the fixture's settings and artifact bin, with a home
	 * directory of the test's (the installer's locator file goes there), and gives its output.
	 */
	static String unattended(Path work, Path response, String... properties) throws Exception {
		return unattended(fixture, work, response, properties);
	}

	static String unattended(InstallerFixture installed, Path work, Path response, String... properties) throws Exception {
		List<String> all = new ArrayList<>(List.of("-Duser.home=" + Files.createDirectories(work.getParent().resolve("home")),
				"-Dpulse.artifact.bin.path=" + installed.artifacts, "-Dpulse.integrity.digest.artifacts=" + installed.digest));
		all.addAll(List.of(properties));
		try (InstallerProcess installer = new InstallerProcess(Files.createDirectories(work), installed.settings, all, "--unattended",
				response.toString())) {
			return installer.finish();
		}
	}
}
