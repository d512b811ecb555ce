/*
 * Runs the default shortcut services with an application location overridden: a first sync makes a
 * redirecting application with the icon and records it, a second sync with the product's launcher
 * and Info.plist in place edits that plist, and a third rewrites a plist whose root is not a dict.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.common.plist.PlistDict;
import com.privavik.pulse2.common.plist.PlistDictParser;
import com.privavik.pulse2.common.plist.PlistValue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutServicesTest {

	/**
	 * A product Info.plist with a nested dict, an escaped ampersand, a boolean and an Eclipse
	 * argument array that holds -showlocation and a launcher.ini path under Contents/Old.
	 */
	private static final String PRODUCT_INFO_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n<dict>\n"
			+ "\t<key>CFBundleExecutable</key>\n\t<string>launcher</string>\n"
			+ "\t<key>CFBundleIconFile</key>\n\t<string>Product.icns</string>\n"
			+ "\t<key>NSHighResolutionCapable</key>\n\t<true/>\n"
			+ "\t<key>CFBundleDocumentTypes</key>\n\t<array>\n\t\t<dict>\n\t\t\t<key>CFBundleTypeName</key>\n"
			+ "\t\t\t<string>Java &amp; more</string>\n\t\t</dict>\n\t</array>\n"
			+ "\t<key>Eclipse</key>\n\t<array>\n\t\t<string>-showlocation</string>\n\t\t<string>--launcher.ini</string>\n"
			+ "\t\t<string>$APP_PACKAGE/Contents/Old/eclipse.ini</string>\n\t\t<string>-keyring</string>\n\t</array>\n"
			+ "</dict>\n</plist>\n";

	/**
	 * The installer's shortcut step as it runs on macOS, where the package's application goes to
	 * an overridden location: the first sync makes an application that redirects to the install;
	 * once the product's own launcher is in the application, its Info.plist is edited in place;
	 * an Info.plist that can not be read is written afresh.
	 */
	@Test
	void makesAnApplicationThenEditsTheProductsInfoPlist(@TempDir Path temp) throws Exception {
		// The record shortcuts.properties is written here; the finally block clears the setting.
		AbstractShortcutServices.setConfigurationDirectory(temp.resolve("configuration").toFile());
		try {
			File app = temp.resolve("Applications/My IDE.app").toFile();
			File install = temp.resolve("install/My IDE.app/Contents/Eclipse").toFile();
			byte[] icon = { 1, 2, 3 };
			ShortcutDefinition definition = new ShortcutDefinition();
			definition.setBlueprintId("package-1");
			definition.setProfileId("profile-1");
			definition.setInstallDir(install);
			// Relative to Contents/Eclipse of the install, the launcher lies in Contents/MacOS.
			definition.setExecutablePath("../MacOS/eclipse");
			definition.setName("My IDE");
			definition.setIconBytes(icon);
			definition.setIconPropLastModified(new Date(1000000));
			// The application goes to Applications/My IDE.app instead of the install.
			definition.setOverriddenShortcutLocation(app);
			// Expected below to drop -showlocation from the Eclipse arguments.
			definition.setMacCleanShowLocation(true);
			IShortcutServices services = ShortcutServices.getDefault();

			services.syncShortcuts("package-1", List.of(definition), null);
			File infoPlist = new File(app, "Contents/Info.plist");
			// Without a launcher inside the application, its executable is the redirect script.
			assertTrue(Files.readString(infoPlist.toPath()).contains("<key>CFBundleExecutable</key><string>redirect-to-install</string>"));
			File redirect = new File(app, "Contents/MacOS/redirect-to-install");
			assertTrue(redirect.canExecute());
			List<String> script = Files.readAllLines(redirect.toPath());
			assertEquals("#!/bin/sh", script.get(0));
			// getAbsolutePath keeps the .. segment, so the script starts with that exact quoted
			// path.
			String launch = "\"" + new File(install, "../MacOS/eclipse").getAbsolutePath() + "\"";
			assertTrue(script.stream().anyMatch(line -> line.startsWith(launch)), script.toString());
			// The icon bytes are copied unchanged to Resources/eclipse-macosx.icns.
			assertArrayEquals(icon, Files.readAllBytes(new File(app, "Contents/Resources/eclipse-macosx.icns").toPath()));
			assertTrue(Files.readString(temp.resolve("configuration/shortcuts.properties")).contains("My IDE.app"));

			// A launcher named eclipse in Contents/MacOS together with the product's own plist
			// makes the next sync edit that plist.
			Files.writeString(new File(app, "Contents/MacOS/eclipse").toPath(), "launcher");
			Files.writeString(infoPlist.toPath(), PRODUCT_INFO_PLIST);
			services.syncShortcuts("package-1", List.of(definition), null);
			PlistDict plist = new PlistDictParser().parse(infoPlist);
			// After editing: the executable is eclipse, the icon is renamed, -showlocation is
			// gone, the ini path moves from Contents/Old to Contents/Profile and -keyring stays.
			assertEquals("eclipse", plist.findEntry("CFBundleExecutable").getValues().get(0).getValue());
			assertEquals("eclipse-macosx.icns", plist.findEntry("CFBundleIconFile").getValues().get(0).getValue());
			assertEquals(List.of("--launcher.ini", "$APP_PACKAGE/Contents/Profile/eclipse.ini", "-keyring"),
					plist.findEntry("Eclipse").getValues().stream().map(PlistValue::getValue).toList());
			// Entries the edit does not touch keep their type, nesting and unescaped text.
			assertEquals("true", plist.findEntry("NSHighResolutionCapable").getValues().get(0).getType());
			assertEquals("Java & more", plist.findEntry("CFBundleDocumentTypes").getValues().get(0).getDict()
					.findEntry("CFBundleTypeName").getValues().get(0).getValue());

			// A plist whose root is an array, not a dict, is replaced with a fresh one.
			Files.writeString(infoPlist.toPath(), "<plist version=\"1.0\"><array/></plist>");
			services.syncShortcuts("package-1", List.of(definition), null);
			String fresh = Files.readString(infoPlist.toPath());
			assertTrue(fresh.contains("<key>CFBundleExecutable</key><string>eclipse</string>"), fresh);
			// The fresh Eclipse array holds only the launcher.ini pair; -keyring, which came from
			// the old plist, is not carried over.
			assertTrue(fresh.contains("<array><string>--launcher.ini</string><string>$APP_PACKAGE/Contents/Profile/eclipse.ini</string></array>"), fresh);
			assertFalse(fresh.contains("<array/>"));
		} finally {
			AbstractShortcutServices.setConfigurationDirectory(null);
		}
	}
}
