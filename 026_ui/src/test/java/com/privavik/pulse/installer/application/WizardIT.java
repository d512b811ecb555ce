package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.compatibility.ProfileLock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's window (025's container showing 026's pages) on the package of InstallerFixture,
 * driven by WizardDriver through the container's buttons in the layout's own Equinox. Each run has
 * a home directory of its own unless it continues one before.
 */
class WizardIT {

	private static final String[] INSTALL_UNTIL_SOFTWARE = { "page:WelcomePage", "next", "page:DirectorySelectionPage", "next", "page:LicenseAcceptancePage",
			"click:I accept the terms of the licence agreement", "next", "page:DirectorySelectionForProfilePage" };

	// plain success: the install of the uninstaller and of the shortcuts gives no warning
	private static final String SUCCESS = "page:InstallSuccessPage";

	@TempDir
	static Path shared;

	static InstallerFixture fixture;

	@BeforeAll
	static void buildInstaller() throws Exception {
		fixture = InstallerFixture.build(shared, "fixture", "1.0.0", false, "example");
	}

	/**
	 * Welcome, licence, directory, optional software, progress, success: the package is installed
	 * in the directory the directory page was given (its bundles in the client's shared pool, the
	 * settings' shared files in the new client system's common directory), and the success page's
	 * Start (ticked) starts the installed launcher, which writes "launched".
	 */
	@Test
	void installWizard(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		String output = run(work, List.of(), install(profile));
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isDirectory(profile.resolve("Uninstaller")), output);
		assertTrue(Files.isRegularFile(bundle(work, "example.one")), output);
		assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/configuration/example.ini")), output);
		for (int i = 0; i < 20 && !Files.exists(profile.resolve("launched")); i++) {
			Thread.sleep(250);
		}
		assertTrue(Files.isRegularFile(profile.resolve("launched")), output);
	}

	/**
	 * Next stays off until the licence is accepted; an empty directory and one that cannot be
	 * created are refused with the directory page's messages.
	 */
	@Test
	void pagesRefuseMistakes(@TempDir Path work) throws Exception {
		String output = run(work, List.of(), "page:WelcomePage", "next", "page:DirectorySelectionPage", "next", "page:LicenseAcceptancePage",
				"click:I accept the terms of the licence agreement", "next", "page:DirectorySelectionForProfilePage", "text:",
				"page:DirectorySelectionForProfilePage", "text:/proc/example", "page:DirectorySelectionForProfilePage");
		assertTrue(output.contains("page LicenseAcceptancePage next=false"), output);
		assertTrue(output.contains("page DirectorySelectionForProfilePage next=false"), output);
		assertTrue(output.contains("message Name the directory to install into."), output);
		assertTrue(output.contains("message The directory cannot be created or written to."), output);
	}

	/**
	 * The installed uninstaller, started from its folder through its executable (WizardDriver its
	 * agent), removes in its window (summary, progress, success) what the install wizard installed,
	 * the desktop entry of its shortcut too.
	 */
	@Test
	void uninstallWizard(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		// the installed uninstaller's launcher gets the run's home too
		run(work, List.of("-Dcom.privavik.override.user.home=" + work.resolve("home")), install(profile));
		Path entry = work.resolve("home/.local/share/applications/Uninstall Example.desktop");
		assertTrue(Files.isRegularFile(entry));
		Path steps = Files.write(work.resolve("steps.txt"), List.of("page:UninstallSummaryPage", "next", "page:UninstallSuccessPage", "next"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", WizardDriver.class.getName());
		manifest.getMainAttributes().putValue("Class-Path", Path.of("target/test-classes").toUri().toString());
		Path agent = work.resolve("driver.jar");
		new JarOutputStream(Files.newOutputStream(agent), manifest).close();
		String output = InstallerProcess.uninstaller(profile, work.resolve("uninstall.out"),
				Map.of("JAVA_TOOL_OPTIONS", "-javaagent:" + agent + "=" + steps), new String[0]);
		assertTrue(output.contains("step page:UninstallSuccessPage"), output);
		assertFalse(Files.exists(profile), output);
		assertFalse(Files.exists(bundle(work, "example.one")), output);
		assertFalse(Files.exists(entry), output);
	}

	/**
	 * The installer started again on its installed package offers the repair modes; a factory reset
	 * brings back a bundle deleted from the installation.
	 */
	@Test
	void repairWizard(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		run(work, List.of(), install(profile));
		Files.delete(bundle(work, "example.two"));
		String output = run(work, List.of(), "page:WelcomePage", "next", "page:BlueprintLaunchPage", "click:Start Example", "next",
				"page:ChooseRepairModePage", "click:Factory reset", "next",
				SUCCESS, "next", "end");
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isRegularFile(bundle(work, "example.two")), output);
	}

	/**
	 * The installer started again on its installed, up-to-date package shows the launch page: Next
	 * with Start ticked starts the installed launcher, which writes "launched".
	 */
	@Test
	void launchPageStartsTheInstalledPackage(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		run(work, List.of(), install(profile));
		for (int i = 0; i < 20 && !Files.exists(profile.resolve("launched")); i++) {
			Thread.sleep(250);
		}
		Files.delete(profile.resolve("launched"));
		String output = run(work, List.of(), "page:WelcomePage", "next", "page:BlueprintLaunchPage", "next", "page:ChooseRepairModePage",
				"wait:" + profile.resolve("launched"));
		assertTrue(output.contains("step wait:"), output);
	}

	/**
	 * Another package of the same title installed on the system: its name page asks for another
	 * title (suggesting "Example - 1"), which names its directory and its shortcut.
	 */
	@Test
	void titleOfAnInstalledOneMustBeChosenAnew(@TempDir Path work) throws Exception {
		run(work, List.of(), install(work.resolve("apps/example")));
		InstallerFixture other = InstallerFixture.build(work, "other", "1.0.0", false, "other");
		String output = run(work, other, List.of(), "page:WelcomePage", "next", "page:LicenseAcceptancePage",
				"click:I accept the terms of the licence agreement", "next", "page:ChooseBlueprintTitlePage", "next",
				"page:DirectorySelectionForProfilePage", "next", "page:ChooseOptionalSoftwarePresetPage", "next", SUCCESS, "next", "end");
		assertTrue(output.contains("text Text Example - 1"), output);
		assertTrue(Files.isDirectory(work.resolve("home/Example/Example - 1/Uninstaller")), output);
		assertTrue(Files.isRegularFile(work.resolve("home/.local/share/applications/Example - 1.desktop")), output);
	}

	/**
	 * The directory of an installed package is refused to another package's install.
	 */
	@Test
	void directoryOfAnInstalledOneIsRefused(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		run(work, List.of(), install(profile));
		InstallerFixture other = InstallerFixture.build(work, "other", "1.0.0", false, "other");
		String output = run(work, other, List.of(), "page:WelcomePage", "next", "page:LicenseAcceptancePage",
				"click:I accept the terms of the licence agreement", "next", "page:ChooseBlueprintTitlePage", "next",
				"page:DirectorySelectionForProfilePage", "text:" + profile, "page:DirectorySelectionForProfilePage");
		assertTrue(output.contains("message The directory holds another installation."), output);
	}

	/**
	 * The configuration repair installs the installed blueprint's own definition again over the
	 * installation's files, whose artifacts are in the pool: it needs none from the installer's
	 * artifact bin (gone here).
	 */
	@Test
	void repairConfigurationWizard(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		run(work, List.of(), install(profile));
		String output = run(work, List.of("-Dpulse.artifact.bin.path=" + work.resolve("gone.bin")), "page:WelcomePage", "next",
				"page:BlueprintLaunchPage", "click:Start Example", "next", "page:ChooseRepairModePage", "click:Repair configuration", "next",
				SUCCESS, "next", "end");
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isRegularFile(bundle(work, "example.two")), output);
	}

	/**
	 * Cancel asks whether to quit; quitting ends the run and undoes what was done (the client
	 * system the run had prepared in the home directory is gone).
	 */
	@Test
	void cancelConfirmedUndoes(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		List<String> steps = new ArrayList<String>(List.of(INSTALL_UNTIL_SOFTWARE));
		steps.addAll(List.of("text:" + profile, "next", "page:ChooseOptionalSoftwarePresetPage", "cancel", "page:GenericErrorPage",
				"click:Quit", "end"));
		String output = run(work, List.of(), steps.toArray(new String[0]));
		assertTrue(output.contains("step end"), output);
		assertTrue(output.contains("Running module [pulse.undo.progress]"), output);
		assertFalse(Files.exists(work.resolve("home/Example")), output);
		assertFalse(Files.exists(profile), output);
	}

	/**
	 * A second installer started while one runs (past its welcome page) is told that another
	 * installer runs, and goes no further.
	 */
	@Test
	void secondInstallerWhileOneRunsIsLocked(@TempDir Path work) throws Exception {
		assertLockedOut(work, fixture, "page:WelcomePage", "next", "page:DirectorySelectionPage");
	}

	/**
	 * Likewise while a plug-in wizard stands on its IDE's directory page.
	 */
	@Test
	void secondInstallerWhileAPluginWizardRunsIsLocked(@TempDir Path work) throws Exception {
		InstallerFixture plugin = InstallerFixture.build(work, "fixture", "1.0.0", true, "example");
		assertLockedOut(work, plugin, "page:WelcomePage", "next", "page:ChoosePluginOrIDEPage", "click:Plug-in", "next",
				"page:ChooseExistingEclipseDirectoryPage");
	}

	/**
	 * Starts the installer given on the steps given, the last the page it stops on, then, while it
	 * stands there, the fixture's installer, which is told that another installer runs.
	 */
	private static void assertLockedOut(Path work, InstallerFixture installer, String... steps) throws Exception {
		Path first = Files.createDirectories(work.resolve("first"));
		List<String> all = new ArrayList<String>(List.of(steps));
		all.add("end");
		try (InstallerProcess running = new InstallerProcess(first, installer.settings, properties(work, installer), WizardDriver.class,
				all.toArray(new String[0]))) {
			for (int i = 0; i < 240 && !Files.readString(first.resolve("installer.out")).contains("step " + steps[steps.length - 1]); i++) {
				Thread.sleep(500);
			}
			String output = run(work, List.of(), "page:WelcomePage", "next", "page:GenericErrorPage");
			assertTrue(output.contains("Another installer is running on this computer."), output);
			assertFalse(output.contains("page DirectorySelectionPage"), output);
		}
	}

	/**
	 * A directory on a drive with less room than the package and the padding need is refused by
	 * the disk space check (needed and free space shown); on a new system Change goes back to the
	 * base directory page (the client system undone and prepared again), and the package goes into
	 * the directory the directory page is given then.
	 */
	@Test
	void diskspaceCheckRefusesASmallDrive(@TempDir Path work) throws Exception {
		Path small = Files.createDirectories(work.resolve("small"));
		assertTrue(new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=1m", "tmpfs", small.toString()).start().waitFor() == 0);
		try {
			Path profile = work.resolve("apps/example");
			List<String> steps = new ArrayList<String>(List.of(INSTALL_UNTIL_SOFTWARE));
			steps.addAll(List.of("text:" + small.resolve("example"), "next", "page:ChooseOptionalSoftwarePresetPage", "next",
					"page:InsufficientDiskspacePage", "click:Change", "page:DirectorySelectionPage", "next",
					"page:DirectorySelectionForProfilePage", "text:" + profile, "next",
					"page:ChooseOptionalSoftwarePresetPage", "next", SUCCESS, "next", "end"));
			String output = run(work, List.of(), steps.toArray(new String[0]));
			assertTrue(output.contains("has 1.00 MB free; Example needs 10.00 MB."), output);
			assertTrue(output.contains("step end"), output);
			assertTrue(Files.isDirectory(profile.resolve("Uninstaller")), output);
		} finally {
			new ProcessBuilder("umount", small.toString()).start().waitFor();
		}
	}

	/**
	 * The installer of a newer build started on an installed package upgrades it (the one
	 * installed profile is the one chosen): while the installed program runs (holds its profile
	 * lock) the upgrade is refused with the page that says so; then the newer bundles are installed.
	 */
	@Test
	void upgradeWizard(@TempDir Path work) throws Exception {
		Path profile = work.resolve("apps/example");
		run(work, List.of(), install(profile));
		InstallerFixture newer = InstallerFixture.build(work, "newer", "1.1.0", false, "example");
		ProfileLock running = ProfileLock.getProfileLock(profile.toFile(), ProfileLock.REASON_RUNNING);
		String output;
		try {
			output = run(work, newer, List.of(), "page:WelcomePage", "next", "page:GenericErrorPage");
		} finally {
			running.release();
		}
		assertTrue(output.contains("Example is running. Close it, then try again."), output);
		assertFalse(Files.exists(work.resolve("home/Example/Common/plugins/example.one_1.1.0.jar")), output);
		output = run(work, newer, List.of(), "page:WelcomePage", "next", SUCCESS, "next", "end");
		assertTrue(output.contains("Running module [pulse.upgrade.progress]"), output);
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.one_1.1.0.jar")), output);
	}

	/**
	 * An installer that offers a plug-in: Plug-in, then the IDE's directory; an IDE that p2 does not
	 * manage is refused with why, Change returns to the directory page, and the p2-managed IDE named
	 * there gets the package's bundles in its own plugins.
	 */
	@Test
	void pluginWizardIntoAnExistingIde(@TempDir Path work) throws Exception {
		InstallerFixture plugin = InstallerFixture.build(work, "fixture", "1.0.0", true, "example");
		Path eclipse = InstallerFixture.eclipse(work.resolve("eclipse"), true);
		Path other = InstallerFixture.eclipse(work.resolve("other"), false);
		String output = run(work, plugin, List.of(), "page:WelcomePage", "next", "page:ChoosePluginOrIDEPage", "click:Plug-in", "next",
				"page:ChooseExistingEclipseDirectoryPage", "text:" + other, "next", "page:GenericIncompatibleErrorPage", "click:Change",
				"page:ChooseExistingEclipseDirectoryPage", "text:" + eclipse, "next", SUCCESS, "next", "end");
		assertTrue(output.contains(other + " is not managed by p2"), output);
		assertTrue(output.contains("text TransLabel Problem:"), output);
		assertTrue(output.contains("step end"), output);
		assertTrue(Files.isRegularFile(eclipse.resolve("plugins/example.one_1.0.0.jar")), output);
	}

	private static Path bundle(Path work, String name) {
		return work.resolve("home/Example/Common/plugins/" + name + "_1.0.0.jar");
	}

	private static String[] install(Path profile) {
		List<String> steps = new ArrayList<String>(List.of(INSTALL_UNTIL_SOFTWARE));
		steps.addAll(List.of("text:" + profile, "next", "page:ChooseOptionalSoftwarePresetPage", "next", SUCCESS, "next",
				"end"));
		return steps.toArray(new String[0]);
	}

	private static String run(Path work, List<String> properties, String... steps) throws Exception {
		return run(work, fixture, properties, steps);
	}

	private static String run(Path work, InstallerFixture installer, List<String> properties, String... steps) throws Exception {
		List<String> all = properties(work, installer);
		all.addAll(properties);
		Path run = Files.createTempDirectory(work, "run");
		try (InstallerProcess process = new InstallerProcess(run, installer.settings, all, WizardDriver.class, steps)) {
			return process.finish();
		}
	}

	/**
	 * The run's home directory, the fixture's artifact bin and, for the installers' lock file, the
	 * job's own temporary directory.
	 */
	private static List<String> properties(Path work, InstallerFixture installer) throws Exception {
		List<String> all = new ArrayList<String>(List.of("-Duser.home=" + Files.createDirectories(work.resolve("home")),
				"-Dpulse.artifact.bin.path=" + installer.artifacts, "-Dpulse.integrity.digest.artifacts=" + installer.digest,
				"-Djava.io.tmpdir=" + work));
		if (System.getProperty("wizard.screenshots") != null) {
			all.add("-Dwizard.screenshots=" + System.getProperty("wizard.screenshots"));
		}
		return all;
	}
}
