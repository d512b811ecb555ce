/*
 * Writes a small p2 software pack to disk. It has two generated OSGi bundle jars and a zipped
 * launcher script in updatesite/, with hand-built content.xml and artifacts.xml, plus pack.xml, an
 * installer definition and pack.build.xml. write collects three XML fragments (units, artifacts,
 * group requirements) in one loop over BUNDLES, then adds the launcher and group units, so the
 * size attributes it writes must agree with those counts. writeRuntimeSites fills a server data
 * folder with the runtime sites. writeInstaller packs a written pack folder into one installer
 * file with fixed-width offsets.
 */
package com.privavik.delivery.anttasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small software pack as the README says to make one: two plain bundles and a launcher (a
 * script the native touchpoint unzips, named by setLauncherName) in a p2 site (updatesite/), the
 * group "demo.feature.group" that installs them, the pack.xml that requires
 * the group, the installer definition its package installers are built from and the pack.build.xml
 * of a pack build; and the pack installer (.run) that sdcinstallpack takes.
 */
class TestPack {

	/**
	 * The size attributes of content.xml, artifacts.xml and the group's requires are computed from
	 * this array's length, so they follow any change to it.
	 */
	static final String[] BUNDLES = { "com.example.demo.a", "com.example.demo.b" };

	/**
	 * The pack's contents in dir, at the given version.
	 */
	static Path write(Path dir, String id, String version) throws Exception {
		// A null platform writes no platform unit and no feature line in pack.xml.
		return write(dir, id, version, null);
	}

	/**
	 * The same, based on the Eclipse platform of the given version (or none): its site holds the
	 * group demo.platform.feature.group of that version, which the pack requires as a feature.
	 */
	static Path write(Path dir, String id, String version, String platform) throws Exception {
		Path site = dir.resolve("updatesite");
		// Each bundle adds to all three builders: its installable unit to units, its artifact
		// entry to artifacts, and an exact-version requirement to requires, which the group unit
		// uses at the end.
		StringBuilder units = new StringBuilder();
		StringBuilder artifacts = new StringBuilder();
		StringBuilder requires = new StringBuilder();
		for (String bundle : BUNDLES) {
			// The file name follows the osgi.bundle mapping rule written to artifacts.xml,
			// plugins/${id}_${version}.jar, so the repository resolves the artifact to this jar.
			File jar = site.resolve("plugins/" + bundle + "_" + version + ".jar").toFile();
			writeBundle(jar, bundle, version);
			units.append("<unit id='").append(bundle).append("' version='").append(version).append("'>")
					.append("<provides size='2'><provided namespace='org.eclipse.equinox.p2.iu' name='").append(bundle)
					.append("' version='").append(version).append("'/><provided namespace='osgi.bundle' name='")
					.append(bundle).append("' version='").append(version).append("'/></provides>")
					.append("<artifacts size='1'><artifact classifier='osgi.bundle' id='").append(bundle)
					.append("' version='").append(version).append("'/></artifacts>")
					.append("<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit>\n");
			// download.size is the length of the jar just written, so writeBundle has to run
			// first; File.length gives 0 for a missing file.
			artifacts.append("<artifact classifier='osgi.bundle' id='").append(bundle).append("' version='")
					.append(version).append("'><properties size='1'><property name='download.size' value='")
					.append(jar.length()).append("'/></properties></artifact>\n");
			// The range [v,v] pins the group to exactly this version of each bundle, e.g.
			// [1.0.0,1.0.0].
			requires.append("<required namespace='org.eclipse.equinox.p2.iu' name='").append(bundle)
					.append("' range='[").append(version).append(',').append(version).append("]'/>");
		}
		// the launcher: a script that notes its start beside itself, which the native touchpoint
		// unzips into the installation, and the unit that names it (setLauncherName)
		File launcher = site.resolve("binary/demo.launcher_" + version).toFile();
		launcher.getParentFile().mkdirs();
		// The zip holds one entry, demo. The install instruction unzips it into the install
		// folder, configure sets it to 755, and setLauncherName uses the same name.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(launcher))) {
			zip.putNextEntry(new ZipEntry("demo"));
			// The script leaves a file named launched beside itself and then keeps running for 20
			// seconds, so a launch can be seen while the process still runs.
			zip.write("#!/bin/sh\ntouch \"$(dirname \"$0\")/launched\"\nsleep 20\n".getBytes(StandardCharsets.UTF_8));
		}
		units.append("<unit id='demo.launcher' version='" + version + "'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' "
				+ "name='demo.launcher' version='" + version + "'/></provides><artifacts size='1'><artifact classifier='binary' "
				+ "id='demo.launcher' version='" + version + "'/></artifacts><touchpoint id='org.eclipse.equinox.p2.native' version='1.0.0'/>"
				+ "<touchpointData size='1'><instructions size='2'><instruction key='install'>unzip(source:@artifact, target:${installFolder});</instruction>"
				+ "<instruction key='configure'>chmod(targetDir:${installFolder},targetFile:demo,permissions:755);</instruction>"
				+ "</instructions></touchpointData></unit>\n");
		// A second unit with no artifact whose only instruction is the configure-time
		// setLauncherName.
		units.append("<unit id='demo.launcher.name' version='" + version + "'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' "
				+ "name='demo.launcher.name' version='" + version + "'/></provides><touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>"
				+ "<touchpointData size='1'><instructions size='1'><instruction key='configure'>setLauncherName(name:demo);</instruction>"
				+ "</instructions></touchpointData></unit>\n");
		// The launcher's single binary artifact, listed without a download.size property.
		artifacts.append("<artifact classifier='binary' id='demo.launcher' version='" + version + "'/>\n");
		// Both launcher units join the group's requirements, which is why the group's requires
		// size is BUNDLES.length + 2, i.e. 4 for two bundles.
		for (String unit : new String[] { "demo.launcher", "demo.launcher.name" })
			requires.append("<required namespace='org.eclipse.equinox.p2.iu' name='" + unit + "' range='[" + version + "," + version + "]'/>");
		// Marked as a group through type.group, so it can be installed by name and pulls in every
		// unit collected in requires.
		units.append("<unit id='demo.feature.group' version='").append(version).append("'>")
				.append("<properties size='2'><property name='org.eclipse.equinox.p2.name' value='Demo tools'/>")
				.append("<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>")
				.append("<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.feature.group' version='")
				.append(version).append("'/></provides><requires size='").append(BUNDLES.length + 2).append("'>")
				.append(requires).append("</requires><touchpoint id='null' version='0.0.0'/></unit>\n");
		// The platform group provides only itself, with no requirements and no artifact.
		if (platform != null)
			units.append("<unit id='demo.platform.feature.group' version='" + platform + "'><properties size='1'>"
					+ "<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties><provides size='1'><provided "
					+ "namespace='org.eclipse.equinox.p2.iu' name='demo.platform.feature.group' version='" + platform + "'/></provides>"
					+ "<touchpoint id='null' version='0.0.0'/></unit>\n");
		// The unit count is the bundles plus launcher, launcher name and feature group, so
		// BUNDLES.length + 3, with one more for the platform unit. Two bundles with a platform
		// gives 6.
		write(site.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='" + id + "' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<units size='" + (BUNDLES.length + (platform != null ? 4 : 3)) + "'>\n" + units + "</units>\n</repository>\n");
		// There is one artifact per bundle jar plus the launcher zip, so BUNDLES.length + 1. The
		// platform group has no artifact, so its presence does not change this count.
		write(site.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='" + id + "' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<mappings size='2'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/>"
				+ "<rule filter='(&amp; (classifier=binary))' output='${repoUrl}/binary/${id}_${version}'/></mappings>\n"
				+ "<artifacts size='" + (BUNDLES.length + 1) + "'>\n" + artifacts + "</artifacts>\n</repository>\n");

		// pack.xml requires the group at exactly this version. Only with a platform does it also
		// name the feature demo.platform, whose group unit is written above as
		// demo.platform.feature.group.
		write(dir.resolve("pack.xml"), "<pack id='" + id + "' version='" + version + "'>\n"
				+ "  <branding title='Demo' version='" + version + "'/>\n"
				+ "  <bindings><details id='ide'/></bindings>\n"
				+ "  <architectures><target os='linux' ws='gtk' arch='x86_64'/></architectures>\n"
				+ "  <requirements>\n"
				+ "    <capability namespace='org.eclipse.equinox.p2.iu' id='demo.feature.group' range='[" + version + "," + version + "]'/>\n"
				+ (platform != null ? "    <feature id='demo.platform' version='" + platform + "'/>\n" : "")
				+ "  </requirements>\n</pack>\n");
		// Most values that start with % (shortcut.description, uninstall.title,
		// uninstall.description, shortcut.icon) refer to text and image keys in the configuration
		// section of the same file.
		write(dir.resolve("extensions/installer/installer.xml"), "<installer-definition>\n"
				+ "  <build-settings><resource-root path='.'/></build-settings>\n"
				+ "  <installer-target name='linux' sequence='install' undo-sequence='undo' container='pulse.gui'>"
				+ "<unattended container='pulse.gui' sequence='unattended.install' undo-sequence='unattended.error'/><installer-build/></installer-target>\n"
				+ "  <install-definition><profile><blueprint><blueprint-from-installer title='Demo'>"
				+ "<footprint><contents src='%export'/></footprint>"
				+ "<shortcut-primary description='%shortcut.description'><icon os='linux' src='%shortcut.icon'/></shortcut-primary>"
				+ "</blueprint-from-installer></blueprint>"
				+ "<uninstaller sequence='uninstall'><unattended sequence='unattended.uninstall'/><shortcut name='%uninstall.title' description='%uninstall.description'>"
				+ "<icon os='linux' src='%shortcut.icon'/></shortcut></uninstaller></profile></install-definition>\n"
				+ "  <configuration><applicability><global/></applicability><text key='shortcut.description'>Demo tools</text>"
				+ "<text key='uninstall.title'>Uninstall Demo</text><text key='uninstall.description'>Removes Demo tools</text>"
				+ "<image key='shortcut.icon' src='demo.xpm'/></configuration>\n"
				+ "</installer-definition>\n");
		// The image the shortcut.icon key names, written beside installer.xml because its src is
		// relative.
		write(dir.resolve("extensions/installer/demo.xpm"), "/* XPM */\nstatic char *demo[] = { \"1 1 1 1\", \"a c #000000\", \"a\" };\n");
		// One build target named linux, the same name as the installer-target in installer.xml.
		write(dir.resolve("pack.build.xml"), "<pack-build><targets><target>linux</target></targets></pack-build>\n");
		// Returns dir so a caller can pass it straight on, e.g. to writeInstaller.
		return dir;
	}

	/**
	 * The sites a server keeps in core/sites that every package's resolution reads: the package
	 * runtime (the client that each package gets, here only its group) and the runtime's auxiliary
	 * site for the Eclipse version a package names (runtime.eclipse.version.override), here empty.
	 */
	static void writeRuntimeSites(Path dataDir, String runtimeVersion) throws Exception {
		// Both sites live under core/sites of the server data folder given by dataDir.
		Path runtime = dataDir.resolve("core/sites/package-runtime");
		// The runtime site's content holds a single group unit with no requirements, and its
		// artifact repository is empty.
		write(runtime.resolve("content.xml"), repository("package-runtime", "<units size='1'>"
				+ "<unit id='com.privavik.pulse.client.delivery.package.runtime.group' version='1.0.0'>"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='com.privavik.pulse.client.delivery.package.runtime.group' version='1.0.0'/></provides>"
				+ "<touchpoint id='null' version='0.0.0'/></unit></units>"));
		write(runtime.resolve("artifacts.xml"), artifacts("package-runtime"));
		Path auxiliary = dataDir.resolve("core/sites/runtime-auxiliary");
		// Metadata sits in a folder named v plus the version, e.g. v2.0/content.xml for "2.0". The
		// artifact repository sits apart in artifacts/.
		write(auxiliary.resolve("v" + runtimeVersion + "/content.xml"), repository("runtime-auxiliary", "<units size='0'/>"));
		write(auxiliary.resolve("artifacts/artifacts.xml"), artifacts("runtime-auxiliary"));
	}

	/**
	 * Wraps a units fragment, which the caller passes with its own size attribute, in a metadata
	 * repository document.
	 */
	private static String repository(String name, String units) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n<repository name='" + name
				+ "' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>" + units
				+ "</repository>\n";
	}

	/**
	 * Always an artifact repository with no artifacts.
	 */
	private static String artifacts(String name) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n<repository name='" + name
				+ "' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'><artifacts size='0'/></repository>\n";
	}

	/**
	 * The pack installer: a shell header whose "propspad=" line gives the offset of the
	 * properties, which give the offset and length of the zipped pack contents that follow.
	 */
	static File writeInstaller(Path pack, File installer) throws Exception {
		// The zip is built in memory first because its byte size must go into the properties
		// before the zip bytes are written.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped); Stream<Path> files = Files.walk(pack)) {
			// Only regular files become entries, and folders appear through the entry paths. Names
			// use '/' whatever the platform separator is.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(pack.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		// %08d gives the offset a fixed width of eight digits, so the header's length does not
		// depend on the value that fills it.
		String header = "#!/bin/sh\n# pack installer\npropspad=%08d\nexit 0\n";
		// Measured with 0, the header is 10 + 17 + 18 + 7 = 52 characters, and this equals its
		// length with the real offset.
		int propsOffset = String.format(header, 0).length();
		// Both values are ten digits wide, so the properties are 37 + 37 = 74 characters whatever
		// they hold.
		String properties = "pulse.artifact.bin.offset=%010d\npulse.artifact.bin.length=%010d\n";
		// The zip starts right after header and properties, e.g. 52 + 74 = 126.
		int binOffset = propsOffset + String.format(properties, 0, 0).length();
		try (OutputStream out = new FileOutputStream(installer)) {
			// US-ASCII makes each character one byte, so the character counts above are the byte
			// offsets. The header's exit 0 ends a shell that runs the file before it reaches the
			// data.
			out.write(String.format(header, propsOffset).getBytes(StandardCharsets.US_ASCII));
			out.write(String.format(properties, binOffset, zipped.size()).getBytes(StandardCharsets.US_ASCII));
			// The zip bytes follow the properties directly, at binOffset, with the length recorded
			// there.
			zipped.writeTo(out);
		}
		return installer;
	}

	/**
	 * Minimal OSGi manifest: Bundle-ManifestVersion 2 with the symbolic name and version that the
	 * unit in content.xml declares, plus one readme entry as content.
	 */
	private static void writeBundle(File jar, String symbolicName, String version) throws Exception {
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolicName);
		main.putValue("Bundle-Version", version);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(("The " + symbolicName + " bundle").getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
	}

	/**
	 * Creates any missing parent folders first, and replaces an existing file.
	 */
	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
