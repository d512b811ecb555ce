/*
 * Runs the Linux shortcut services against a temporary home: a first sync writes launch and
 * uninstall entries and the record, a second sync renames the product while leaving the uninstall
 * entry, and restoring the undo taken in between brings back the first entry byte for byte and the
 * record without the renamed one.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxShortcutServicesTest {

	/**
	 * The installer's shortcut step on Linux (PulseCreateShortcuts): the undo is taken, the
	 * package's shortcuts are synced as desktop entries and recorded in the install's
	 * configuration; an upgrade renames the product; undoing the upgrade puts the first entries
	 * (as read back from the record) and the record back.
	 */
	@Test
	void syncsPackageShortcutsAsDesktopEntriesAndUndoPutsThemBack(@TempDir Path temp) throws Exception {
		// With XDG_DATA_HOME set, entries would go there rather than under the temporary home, so
		// the test is skipped.
		assumeTrue(System.getenv("XDG_DATA_HOME") == null);
		String home = System.getProperty("user.home");
		// Entries go under user.home/.local/share/applications; the finally block restores it and
		// clears the configuration directory for other tests.
		System.setProperty("user.home", temp.toString());
		try {
			File product = temp.resolve("product").toFile();
			File icon = temp.resolve("product/configuration/icon.xpm").toFile();
			icon.getParentFile().mkdirs();
			Files.writeString(icon.toPath(), "/* XPM */");
			File uninstaller = temp.resolve("product/Uninstaller/one-uninstall").toFile();
			File configuration = temp.resolve("product/configuration/com.privavik.pulse.client.delivery.install.meta").toFile();
			AbstractShortcutServices.setConfigurationDirectory(configuration);
			// getDefault returns the instance already made if another test in this JVM created
			// one.
			IShortcutServices services = LinuxShortcutServices.getDefault();

			ShortcutDefinition primary = new ShortcutDefinition();
			primary.setProfileId("profile-1");
			primary.setBlueprintId("com.example.package");
			primary.setExecutablePath("eclipse");
			primary.setType(ShortcutType.PRIMARY);
			primary.setIconPropLastModified(new Date());
			primary.setInstallDir(product);
			primary.setBrandedIconFile(icon);
			primary.setName("My IDE");
			primary.setDescription("The IDE");
			primary.setGroup("Tools");
			ShortcutDefinition uninstall = new ShortcutDefinition();
			uninstall.setName("Uninstall My IDE");
			uninstall.setInstallDir(product);
			// The uninstaller path is absolute and uninstallNeedArgs stays false, so its Exec line
			// is that path alone, quoted.
			uninstall.setExecutablePath(uninstaller.getAbsolutePath());
			uninstall.setGroup("Tools");

			// Its result is not kept; only the undo taken after the first sync is restored.
			services.getUndoShortcutsDefinition("com.example.package", new NullProgressMonitor());
			services.syncShortcuts("com.example.package", List.of(primary), uninstall);

			Path tools = temp.resolve(".local/share/applications/Tools");
			String entry = Files.readString(tools.resolve("My IDE.desktop"));
			assertTrue(entry.startsWith("[Desktop Entry]\nType=Application\nName=My IDE\nComment=The IDE\n"), entry);
			// No arguments are set, so the closing quote ends the Exec line, followed by Path and,
			// as the icon file exists, Icon.
			assertTrue(entry.contains("\nExec=\"" + product.getAbsolutePath() + "/eclipse\"\nPath=" + product.getAbsolutePath()
					+ "\nIcon=" + icon.getAbsolutePath() + "\n"), entry);
			assertTrue(Files.readString(tools.resolve("Uninstall My IDE.desktop")).contains("\nExec=\"" + uninstaller.getAbsolutePath() + "\"\n"));
			String record = Files.readString(new File(configuration, "shortcuts.properties").toPath());
			assertTrue(record.contains("My IDE.desktop") && record.contains("Uninstall My IDE.desktop"), record);

			// another process changed the record: it is read again before the next step
			new File(configuration, "shortcuts.properties").setLastModified(1000);
			// Taken after the first sync, this undo holds the My IDE entries.
			IUndoShortcutsDefinition undo = services.getUndoShortcutsDefinition("com.example.package", new NullProgressMonitor());
			primary.setName("My IDE 2");
			// With no uninstall definition, the uninstall entry is not among the entries to
			// delete, so only the launch entry is replaced.
			services.syncShortcuts("com.example.package", List.of(primary), null);
			assertFalse(Files.exists(tools.resolve("My IDE.desktop")));
			assertTrue(Files.exists(tools.resolve("My IDE 2.desktop")));
			assertTrue(Files.exists(tools.resolve("Uninstall My IDE.desktop")));

			services.restoreShortcutDefinitions(undo, new NullProgressMonitor());
			// The restored entry must equal the text read after the first sync.
			assertEquals(entry, Files.readString(tools.resolve("My IDE.desktop")));
			assertFalse(Files.exists(tools.resolve("My IDE 2.desktop")));
			assertTrue(Files.exists(tools.resolve("Uninstall My IDE.desktop")));
			record = Files.readString(new File(configuration, "shortcuts.properties").toPath());
			assertTrue(record.contains("My IDE.desktop") && !record.contains("My IDE 2.desktop"), record);
		} finally {
			System.setProperty("user.home", home);
			AbstractShortcutServices.setConfigurationDirectory(null);
		}
	}
}
