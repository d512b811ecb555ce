/*
 * Builds the fixture on disk in a fixed order, because each step feeds the next. The bundles are
 * written first. They are then zipped with the launcher into the artifact bin, whose entry lengths
 * and MD5 are recorded. Next the definition is filled from templates and passed to the installer
 * builder. The resulting settings archive is unpacked and topped up with the shared file and the
 * p2 metadata, which need the version and the recorded lengths. eclipse stands apart and only lays
 * out an IDE directory.
 */
package com.privavik.pulse.installer.application;

import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A delivery package's installer as the installer builder makes it: a p2 site of two bundles
 * (example.one requires example.two), a definition that includes the installer's defaults, names
 * a primary shortcut and an uninstaller with its shortcut, and carries the site's metadata as its
 * bundled profile resolution (example.one also requires the launcher of the primary shortcut: a
 * script that writes "launched" beside itself, which the native touchpoint unzips into the
 * profile directory, and the unit that names it, setLauncherName), registered with the server at serverURL. Gives the settings
 * directory (with a shared file in its Common folder) and the artifact bin (the site, zipped).
 */
public class InstallerFixture {

	/**
	 * Directory holding the unpacked settings archive, the shared Common file, content.xml,
	 * artifacts.xml and, with plugin, plugin-3.35.xml.
	 */
	final Path settings;
	/**
	 * The zipped artifact bin, with one entry per artifact.
	 */
	final Path artifacts;
	/** The artifact bin's MD5, as the installer's launcher hands it on (pulse.integrity.digest.artifacts). */
	final String digest;

	/**
	 * The fixture built in work/name, registered with a delivery server started on work's data for
	 * the build.
	 */
	static InstallerFixture build(Path work, String name, String version, boolean plugin, String blueprint) throws Exception {
		// The delivery server runs only while the fixture is being built and is closed when build
		// returns. Its root URL stays written into the definition.
		try (DeliveryServerProcess server = new DeliveryServerProcess(work.resolve("data"), work.resolve("server.log"))) {
			// Files.createDirectories returns the directory it made, so work/name becomes the
			// fixture's directory.
			return new InstallerFixture(Files.createDirectories(work.resolve(name)), server.getURL("/"), version, plugin, blueprint);
		}
	}

	/**
	 * Defaults: version 1.0.0, no plug-in offer, and blueprint id example.
	 */
	InstallerFixture(Path dir, String serverURL) throws Exception {
		this(dir, serverURL, "1.0.0", false, "example");
	}

	/**
	 * The package's build of the version given (its bundles' and its internal version), whose
	 * installer's blueprint has the id given (its title stays Example). With plugin, the installer
	 * offers the package as a plug-in of an existing IDE too: its targets start plugin.or.ide
	 * (unattended.plugin.or.ide), its install-definition has an eclipse-plugin whose eclipse-target
	 * is the core.runtime version ECLIPSE lays out, and its settings hold that target's units
	 * (plugin-3.35.xml: example.one and example.two).
	 */
	InstallerFixture(Path dir, String serverURL, String version, boolean plugin, String blueprint) throws Exception {
		// The site root is site.getParent(); with plugin it is the update site written into the
		// eclipse-plugin fragment.
		Path site = Files.createDirectories(dir.resolve("site/plugins"));
		// Require-Bundle makes example.one depend on example.two. example.two gets no extra
		// header.
		bundle(site.resolve("example.one_" + version + ".jar"), "example.one", version, "Require-Bundle", "example.two");
		bundle(site.resolve("example.two_" + version + ".jar"), "example.two", version, null, null);
		// the artifact bin holds each artifact under the number its descriptor's pulse.artifact.id gives
		artifacts = dir.resolve("artifacts.bin");
		// Index 0 holds the length of example.one, index 1 that of example.two and index 2 that of
		// the launcher zip. They fill %2$d, %3$d and %4$d of ARTIFACTS in that order.
		long[] lengths = new long[3];
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(artifacts.toFile()))) {
			String[] names = { "example.one", "example.two" };
			for (int i = 0; i < names.length; i++) {
				byte[] jar = Files.readAllBytes(site.resolve(names[i] + "_" + version + ".jar"));
				lengths[i] = jar.length;
				// Entries are named 1-example.one and 2-example.two; the number is i + 1, which
				// matches pulse.artifact.id 1 and 2 in ARTIFACTS. The launcher follows as 3.
				zip.putNextEntry(new ZipEntry((i + 1) + "-" + names[i]));
				zip.write(jar);
			}
			// The launcher artifact is itself a zip, built in memory, holding one shell script
			// named example. The launcher unit's install instruction unzips it into the install
			// folder, and its configure instruction makes it executable with mode 755.
			java.io.ByteArrayOutputStream launcher = new java.io.ByteArrayOutputStream();
			try (ZipOutputStream script = new ZipOutputStream(launcher)) {
				script.putNextEntry(new ZipEntry("example"));
				script.write("#!/bin/sh\ntouch \"$(dirname \"$0\")/launched\"\n".getBytes(StandardCharsets.UTF_8));
			}
			// The size is read only after the inner stream is closed, because closing writes the
			// end of the zip. Read earlier, the length would be short of what the bin holds.
			lengths[2] = launcher.size();
			zip.putNextEntry(new ZipEntry("3-example.launcher"));
			zip.write(launcher.toByteArray());
		}
		// The digest is taken after the outer try has closed the zip, so it covers the finished
		// file. HexFormat yields lowercase hex.
		digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(artifacts)));
		// the definition includes the installer's defaults, which lie beside it
		for (String name : new String[] { "sequences.xml", "configuration.xml" }) {
			// The defaults are copied from 053_installer_meta/meta, relative to the working
			// directory. Files.copy fails if the target exists, so dir must not already hold them.
			Files.copy(Path.of("053_installer_meta/meta", name), dir.resolve(name));
		}
		// The plain %s takes the server URL. %2$s is the version, %3$s and %4$s are the
		// interactive and unattended sequences, %5$s is the plug-in fragment or nothing, and %6$s
		// is the blueprint id. %% becomes a single %, so title="%%product.name" is written as
		// %product.name.
		Files.writeString(dir.resolve("installer.xml"), DEFINITION.formatted(serverURL, version,
				plugin ? "plugin.or.ide" : "install", plugin ? "unattended.plugin.or.ide" : "unattended.install",
				plugin ? PLUGIN.formatted(site.getParent().toUri()) : "", blueprint));
		// The written definition goes through the validating unmarshaller, so a template that
		// breaks the model fails here, before any build.
		MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(dir.resolve("installer.xml").toFile());
		Path zipped = dir.resolve("settings.zip");
		// The authorization checks and the extra content provider are set through static setters.
		// Holding the lock on SettingsGenerator.class keeps fixtures built in parallel in this JVM
		// from mixing those settings.
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			SettingsGenerator.setExtraContentProvider(null);
			InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Collections.singleton("linux"), dir.resolve("out").toFile(), false, zipped.toFile(),
					PackagingStrategy.CREATE_ARCHIVE, new NullProgressMonitor());
			// Only the first build result is checked; a status of ERROR severity stops the fixture
			// and carries the status text.
			if (result.getBuildResults().get(0).getResult().matches(IStatus.ERROR)) {
				throw new IllegalStateException(result.getBuildResults().get(0).getResult().toString());
			}
		}
		settings = Files.createDirectories(dir.resolve("settings"));
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipped.toFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Each archive entry is written as a file under settings, with its parent
				// directories created first. Each entry is read fully into memory.
				Path target = settings.resolve(entry.getName());
				Files.createDirectories(target.getParent());
				Files.write(target, zip.getInputStream(entry).readAllBytes());
			}
		}
		// shared files the installer copies into a new client system's common directory
		Files.writeString(Files.createDirectories(settings.resolve("Common/configuration")).resolve("example.ini"), "example=shared\n");
		// content.xml and artifacts.xml are written after unpacking, so they replace any files of
		// the same name from the archive.
		Files.writeString(settings.resolve("content.xml"), CONTENT.formatted(version));
		// The lengths go in the order example.one, example.two, launcher, matching the artifact
		// ids 1, 2 and 3.
		Files.writeString(settings.resolve("artifacts.xml"), ARTIFACTS.formatted(version, lengths[0], lengths[1], lengths[2]));
		if (plugin) {
			// The target's metadata reuses the header of CONTENT up to its units. It then lists
			// only example.one, which requires example.two, and example.two, without the launcher
			// units.
			Files.writeString(settings.resolve("plugin-3.35.xml"), CONTENT.substring(0, CONTENT.indexOf("<units")).formatted(version)
					+ "  <units size='2'>\n" + UNIT.formatted("example.one", "<requires size=\"1\"><required namespace=\"osgi.bundle\" "
					+ "name=\"example.two\" range=\"0.0.0\"/></requires>", version) + UNIT.formatted("example.two", "", version)
					+ "  </units>\n</repository>\n");
		}
	}

	/**
	 * An IDE installation as p2 leaves it (.eclipseproduct, configuration/config.ini naming its p2
	 * area and profile, the profile SDKProfile in p2/org.eclipse.equinox.p2.engine/profileRegistry
	 * holding org.eclipse.core.runtime 3.35.100 for this machine's platform, and that bundle in
	 * plugins/); without p2, its config.ini names no profile and it has no p2 area.
	 */
	public static Path eclipse(Path dir, boolean p2) throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		// The core.runtime jar is taken from target/installer/plugins relative to the working
		// directory and stored under its versioned name 3.35.100.
		Files.copy(Path.of("target/installer/plugins/org.eclipse.core.runtime.jar"), dir.resolve("plugins/org.eclipse.core.runtime_3.35.100.jar"));
		Files.writeString(dir.resolve(".eclipseproduct"), "name=Eclipse Platform\nid=org.eclipse.platform\nversion=4.35.0\n");
		Files.createDirectories(dir.resolve("configuration"));
		// With p2, the data area @config.dir/../p2 resolves to dir/p2, which is where the profile
		// registry is written below.
		Files.writeString(dir.resolve("configuration/config.ini"), "osgi.framework=file\\:plugins/org.eclipse.osgi.jar\n"
				+ (p2 ? "eclipse.p2.profile=SDKProfile\neclipse.p2.data.area=@config.dir/../p2\n" : ""));
		if (p2) {
			Path profile = Files.createDirectories(dir.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/SDKProfile.profile"));
			// amd64 is renamed x86_64 for the profile's osgi.arch. Any other value, such as
			// aarch64, is used unchanged.
			String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
			// The file name carries the same timestamp as the profile's timestamp attribute. %1$s
			// is dir, used as both install folder and cache, and %2$s is the architecture.
			Files.writeString(profile.resolve("1700000000000.profile"), ECLIPSE.formatted(dir, arch));
		}
		return dir;
	}

	/**
	 * Writes a jar that contains only a manifest. header and value are either both given or both
	 * null.
	 */
	private static void bundle(Path jar, String name, String version, String header, String value) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 marks an OSGi R4 manifest, which Bundle-SymbolicName requires.
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		attributes.putValue("Bundle-Version", version);
		if (header != null) {
			attributes.putValue(header, value);
		}
		// The constructor writes the manifest as the jar's first entry, and closing at once leaves
		// no other entries.
		new JarOutputStream(new FileOutputStream(jar.toFile()), manifest).close();
	}

	/**
	 * Each %% stays in the output as a single %, so the configuration keys keep their % prefix
	 * once formatted.
	 */
	private static final String DEFINITION = """
			<installer-definition>
			  <include src="sequences.xml"/>
			  <include src="configuration.xml"/>
			  <runtime-settings><pulse-server url="%s"/><install-directory name="Example"/><locator name=".example-location"/></runtime-settings>
			  <installer-target name="linux" sequence="%3$s" undo-sequence="undo" container="pulse.gui">
			    <unattended container="pulse.gui" sequence="%4$s" undo-sequence="unattended.error"/>
			  </installer-target>
			  <install-definition>
			    <profile>
			      <blueprint>
			        <blueprint-from-installer guid="example-guid" blueprint="%6$s" title="%%product.name">
			          <shortcut-primary description="%%example.shortcut.description"><icon os="linux" src="%%example.preset.image"/></shortcut-primary>
			          <software>
			            <requirement namespace="org.eclipse.equinox.p2.iu" name="example.one" range="[1.0.0,2.0.0)"/>
			          </software>
			        </blueprint-from-installer>
			      </blueprint>
			      <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms>
			      <uninstaller name="Uninstall Example" sequence="uninstall"><unattended sequence="unattended.uninstall"/>
			        <shortcut name="%%uninstall.shortcut.name" description="%%uninstall.shortcut.description"><icon os="linux" src="%%example.preset.image"/></shortcut>
			      </uninstaller>
			    </profile>
			    %5$s
			  </install-definition>
			  <optional-software id="example" default-preset="standard">
			    <preset id="standard" title="Standard" description="Example alone" icon="%%example.preset.image"/>
			    <preset id="complete" title="Complete" description="Example with all it offers" icon="%%example.preset.image"/>
			  </optional-software>
			  <configuration><applicability><global/></applicability>
			    <text key="product.name">Example</text>
			    <text key="license.value">Example may be used as you like.</text>
			    <text key="example.shortcut.description">Starts Example</text>
			    <text key="uninstall.shortcut.name">Uninstall {0}</text>
			    <text key="uninstall.shortcut.description">Removes Example</text>
			    <image key="example.preset.image" src="icon:success"/>
			    <text key="public.version">1.0</text>
			    <text key="internal.version">%2$s</text>
			  </configuration>
			</installer-definition>
			""";

	/** An eclipse-plugin whose eclipse-target 3.35 requires example.one, its update site the one given. */
	static final String PLUGIN = """
			<eclipse-plugin>
			      <eclipse-target version="3.35"><plugin-from-installer><software>
			        <requirement namespace="org.eclipse.equinox.p2.iu" name="example.one" range="[1.0.0,2.0.0)"/>
			        <updatesite url="%s"/>
			      </software></plugin-from-installer></eclipse-target>
			      <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms>
			    </eclipse-plugin>""";

	/**
	 * Only %1$s (the IDE directory) and %2$s (the architecture) are filled; the single unit is the
	 * core.runtime bundle that the eclipse-target 3.35 matches.
	 */
	private static final String ECLIPSE = """
			<?xml version='1.0' encoding='UTF-8'?>
			<?profile version='1.0.0'?>
			<profile id='SDKProfile' timestamp='1700000000000'>
			  <properties size='3'>
			    <property name='org.eclipse.equinox.p2.installFolder' value='%1$s'/>
			    <property name='org.eclipse.equinox.p2.cache' value='%1$s'/>
			    <property name='org.eclipse.equinox.p2.environments' value='osgi.nl=en_US,osgi.ws=gtk,osgi.arch=%2$s,osgi.os=linux'/>
			  </properties>
			  <units size='1'>
			    <unit id='org.eclipse.core.runtime' version='3.35.100'>
			      <provides size='2'>
			        <provided namespace='org.eclipse.equinox.p2.iu' name='org.eclipse.core.runtime' version='3.35.100'/>
			        <provided namespace='osgi.bundle' name='org.eclipse.core.runtime' version='3.35.100'/>
			      </provides>
			      <artifacts size='1'><artifact classifier='osgi.bundle' id='org.eclipse.core.runtime' version='3.35.100'/></artifacts>
			      <touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>
			    </unit>
			  </units>
			  <iusProperties size='1'>
			    <iuProperties id='org.eclipse.core.runtime' version='3.35.100'>
			      <properties size='1'><property name='org.eclipse.equinox.p2.internal.inclusion.rules' value='STRICT'/></properties>
			    </iuProperties>
			  </iusProperties>
			</profile>
			""";

	/**
	 * %1$s is the unit id, %2$s is a requires fragment (possibly empty) and %3$s is the version.
	 * &#xA; puts line breaks into the manifest instruction.
	 */
	private static final String UNIT = """
			    <unit id="%1$s" version="%3$s">
			      <provides size="2">
			        <provided namespace="org.eclipse.equinox.p2.iu" name="%1$s" version="%3$s"/>
			        <provided namespace="osgi.bundle" name="%1$s" version="%3$s"/>
			      </provides>
			      %2$s
			      <artifacts size="1"><artifact classifier="osgi.bundle" id="%1$s" version="%3$s"/></artifacts>
			      <touchpoint id="org.eclipse.equinox.p2.osgi" version="1.0.0"/>
			      <touchpointData size="1"><instructions size="3">
			        <instruction key="install">installBundle(bundle:${artifact});</instruction>
			        <instruction key="uninstall">uninstallBundle(bundle:${artifact});</instruction>
			        <instruction key="manifest">Bundle-SymbolicName: %1$s&#xA;Bundle-Version: %3$s&#xA;</instruction>
			      </instructions></touchpointData>
			    </unit>
			""";

	/**
	 * UNIT is filled here with %1$s as the version, so that placeholder survives until
	 * formatted(version) is called. Five units are listed. The last, org.eclipse.core.runtime,
	 * satisfies the requirement of example.launcher.name.
	 */
	private static final String CONTENT = "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
			+ "<repository name='example' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
			+ "  <units size='5'>\n"
			+ UNIT.formatted("example.one", "<requires size=\"3\"><required namespace=\"osgi.bundle\" name=\"example.two\" range=\"0.0.0\"/>"
					+ "<required namespace=\"org.eclipse.equinox.p2.iu\" name=\"example.launcher\" range=\"0.0.0\"/>"
					+ "<required namespace=\"org.eclipse.equinox.p2.iu\" name=\"example.launcher.name\" range=\"0.0.0\"/></requires>", "%1$s")
			+ UNIT.formatted("example.two", "", "%1$s")
			+ "    <unit id='example.launcher' version='%1$s'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='example.launcher' version='%1$s'/></provides>"
			+ "<artifacts size='1'><artifact classifier='binary' id='example.launcher' version='%1$s'/></artifacts><touchpoint id='org.eclipse.equinox.p2.native' version='1.0.0'/>"
			+ "<touchpointData size='1'><instructions size='2'><instruction key='install'>unzip(source:@artifact, target:${installFolder});</instruction>"
			+ "<instruction key='configure'>chmod(targetDir:${installFolder},targetFile:example,permissions:755);</instruction></instructions></touchpointData></unit>\n"
			+ "    <unit id='example.launcher.name' version='%1$s'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='example.launcher.name' version='%1$s'/></provides>"
			+ "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='org.eclipse.core.runtime' range='0.0.0'/></requires>"
			+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/><touchpointData size='1'><instructions size='1'>"
			+ "<instruction key='configure'>setLauncherName(name:example);</instruction></instructions></touchpointData></unit>\n"
			+ "    <unit id='org.eclipse.core.runtime' version='3.35.100'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='org.eclipse.core.runtime' version='3.35.100'/></provides></unit>\n"
			+ "  </units>\n</repository>\n";

	/**
	 * Two mapping rules place osgi.bundle artifacts under plugins/ and binary ones under binary/.
	 * Each artifact's pulse.artifact.id names its numbered zip entry, and pulse.storage.length
	 * gives the entry's recorded byte length.
	 */
	private static final String ARTIFACTS = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
			+ "<repository name='example' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
			+ "  <mappings size='2'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/>"
			+ "<rule filter='(&amp; (classifier=binary))' output='${repoUrl}/binary/${id}_${version}'/></mappings>\n"
			+ "  <artifacts size='3'>\n"
			+ "    <artifact classifier='osgi.bundle' id='example.one' version='%1$s'><properties size='2'>"
			+ "<property name='pulse.artifact.id' value='1'/><property name='pulse.storage.length' value='%2$d'/></properties></artifact>\n"
			+ "    <artifact classifier='osgi.bundle' id='example.two' version='%1$s'><properties size='2'>"
			+ "<property name='pulse.artifact.id' value='2'/><property name='pulse.storage.length' value='%3$d'/></properties></artifact>\n"
			+ "    <artifact classifier='binary' id='example.launcher' version='%1$s'><properties size='2'>"
			+ "<property name='pulse.artifact.id' value='3'/><property name='pulse.storage.length' value='%4$d'/></properties></artifact>\n"
			+ "  </artifacts>\n</repository>\n";
}
