package com.privavik.pulse2.tools.brandinstalls.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Brands an unpacked installer: its launcher (and the launcher's .ini) take the product's name,
 * and its icon the product's (Linux: icon.xpm beside the launcher; Windows: the icons inside the
 * .exe; Mac OS X: the application bundle, its executable and its .icns).
 */
public class BrandService {

	private final String launcherName;
	private final String iniName;
	private String os;
	private String name;
	private String root;
	private String icons;

	public BrandService(String launcherName, String iniName) {
		this.launcherName = launcherName;
		this.iniName = iniName;
	}

	public void setOS(String os) {
		this.os = os;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setIcons(String icons) {
		this.icons = icons;
	}

	public void brand() throws Exception {
		File rootDirectory = new File(root);
		if ("macosx".equals(os)) {
			File app = new File(rootDirectory, launcherName + ".app");
			File brandedApp = rename(app, new File(rootDirectory, name + ".app"));
			File contents = new File(brandedApp, "Contents");
			rename(new File(contents, "MacOS/" + launcherName), new File(contents, "MacOS/" + name));
			rename(new File(contents, "MacOS/" + iniName + ".ini"), new File(contents, "MacOS/" + name + ".ini"));
			File plist = new File(contents, "Info.plist");
			if (plist.isFile())
				Files.writeString(plist.toPath(), Files.readString(plist.toPath()).replace(">" + launcherName + "<", ">" + name + "<"));
			if (icons != null)
				Files.copy(new File(icons).toPath(), new File(contents, "Resources/" + name + ".icns").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		String suffix = "win32".equals(os) ? ".exe" : "";
		File launcher = rename(new File(rootDirectory, launcherName + suffix), new File(rootDirectory, name + suffix));
		rename(new File(rootDirectory, iniName + ".ini"), new File(rootDirectory, name + ".ini"));
		if (icons == null)
			return;
		if ("win32".equals(os)) {
			if (launcher.isFile())
				ExecutableIcon.main(new String[] { launcher.getAbsolutePath(), icons });
		} else {
			Files.copy(new File(icons).toPath(), new File(rootDirectory, "icon.xpm").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Moves from to to when from is there; to either way. */
	private static File rename(File from, File to) throws IOException {
		if (from.exists() && !from.equals(to))
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to;
	}
}
