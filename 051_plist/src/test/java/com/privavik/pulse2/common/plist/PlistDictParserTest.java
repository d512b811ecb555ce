package com.privavik.pulse2.common.plist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlistDictParserTest {

	private static final String INFO_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n<dict>\n"
			+ "\t<key>CFBundleExecutable</key>\n\t<string>eclipse</string>\n"
			+ "\t<key>CFBundleIconFile</key>\n\t<string>Eclipse.icns</string>\n"
			+ "\t<key>NSHighResolutionCapable</key>\n\t<true/>\n"
			+ "\t<key>CFBundleDocumentTypes</key>\n\t<array>\n\t\t<dict>\n\t\t\t<key>CFBundleTypeExtensions</key>\n"
			+ "\t\t\t<array>\n\t\t\t\t<string>java</string>\n\t\t\t</array>\n\t\t</dict>\n\t</array>\n"
			+ "\t<key>Eclipse</key>\n\t<array>\n\t\t<string>-showlocation</string>\n"
			+ "\t\t<string>--launcher.ini</string>\n\t\t<string>$APP_PACKAGE/Contents/Old/eclipse.ini</string>\n"
			+ "\t\t<string>-keyring</string>\n\t\t<string>~/.eclipse_keyring &amp; more</string>\n\t</array>\n"
			+ "</dict>\n</plist>\n";

	/**
	 * The full-upgrade edit of a macOS shortcut's Info.plist: the executable, the icon and the
	 * launcher's ini are changed, -showlocation goes, everything else is written back as it was.
	 */
	@Test
	void rewritesInfoPlistOfAnApplicationKeepingWhatItDoesNotChange(@TempDir Path temp) throws Exception {
		File file = temp.resolve("Info.plist").toFile();
		Files.writeString(file.toPath(), INFO_PLIST);

		PlistDict root = new PlistDictParser().parse(file);
		root.findEntry("CFBundleExecutable").getValues().iterator().next().setValue("one-launcher");
		root.findEntry("CFBundleIconFile").getValues().iterator().next().setValue("branded.icns");
		PlistDictEntry eclipse = root.findEntry("Eclipse");
		int index = eclipse.indexOf("--launcher.ini");
		eclipse.getValues().remove(index + 1);
		eclipse.getValues().remove(index);
		eclipse.getValues().remove(eclipse.indexOf("-showlocation"));
		eclipse.addValue(0, "--launcher.ini");
		eclipse.addValue(1, "$APP_PACKAGE/Contents/Profile/eclipse.ini");
		try (PrintWriter out = new PrintWriter(file)) {
			new PlistDictWriter().write(out, root);
		}

		PlistDict again = new PlistDictParser().parse(file);
		assertEquals(5, again.geDictEntries().size());
		assertEquals("one-launcher", again.findEntry("CFBundleExecutable").getValues().get(0).getValue());
		assertFalse(again.findEntry("CFBundleExecutable").isArray());
		assertEquals("branded.icns", again.findEntry("CFBundleIconFile").getValues().get(0).getValue());
		assertEquals("true", again.findEntry("NSHighResolutionCapable").getValues().get(0).getType());
		List<PlistValue> types = again.findEntry("CFBundleDocumentTypes").getValues();
		assertEquals(1, types.size());
		assertEquals("java", types.get(0).getDict().findEntry("CFBundleTypeExtensions").getValues().get(0).getValue());
		assertTrue(again.findEntry("CFBundleDocumentTypes").isArray());
		PlistDictEntry launcher = again.findEntry("Eclipse");
		assertEquals(List.of("--launcher.ini", "$APP_PACKAGE/Contents/Profile/eclipse.ini", "-keyring", "~/.eclipse_keyring & more"),
				launcher.getValues().stream().map(PlistValue::getValue).toList());
	}

	@Test
	void refusesAPropertyListWithoutADict(@TempDir Path temp) throws Exception {
		File file = temp.resolve("Info.plist").toFile();
		Files.writeString(file.toPath(), "<plist version=\"1.0\"><array/></plist>");
		assertThrows(IOException.class, () -> new PlistDictParser().parse(file));
		Files.writeString(file.toPath(), "<plist version=\"1.0\"><dict><key>a</key>");
		assertThrows(IOException.class, () -> new PlistDictParser().parse(file));
	}
}
