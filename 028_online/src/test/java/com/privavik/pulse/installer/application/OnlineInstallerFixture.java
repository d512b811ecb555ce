/*
 * Sets up, on disk and on loopback HTTP, what the online installer tests need: a two-bundle p2
 * site, control server data that points at that site, and installer settings made by running the
 * installer builder in-process and unzipping its archive. The constructor has to run first,
 * because it starts the site server, and that server's port fixes siteURL, which the blueprint and
 * the plug-in settings embed. Every settings builder funnels into one private buildSettings that
 * fills DEFINITION's placeholders. The plug-in and hybrid variants then rewrite the unzipped
 * content.xml and artifacts.xml by text replacement on CONTENT and ARTIFACTS. close stops the site
 * server.
 */
package com.privavik.pulse.installer.application;

import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * What an online install needs, on this machine: a p2 site of two bundles (example.one requires
 * example.two) served on loopback, the control server's data (user alice, password secret; the
 * realm blueprint rb-1 drawing example.one from the site; invitation inv-1 to it for alice), and
 * an online installer's settings built by the installer builder, registered with the delivery
 * server at serverURL, the server the installer reaches.
 */
class OnlineInstallerFixture implements AutoCloseable {

	/**
	 * Holds control/blueprints, not the control directory itself; controlDirectory returns its
	 * parent.
	 */
	final Path controlData;
	/**
	 * The site's jar folder; buildPluginSettings and buildHybridSettings read bundle bytes from
	 * here to fill their artifact bins.
	 */
	final Path plugins;
	final HttpServer site;
	final String siteURL;

	OnlineInstallerFixture(Path dir) throws Exception {
		plugins = Files.createDirectories(dir.resolve("site/plugins"));
		// The Require-Bundle header here matches the requires element of example.one's unit in
		// CONTENT.
		bundle(plugins.resolve("example.one_1.0.0.jar"), "example.one", "1.0.0", "Require-Bundle", "example.two");
		bundle(plugins.resolve("example.two_1.0.0.jar"), "example.two", "1.0.0", null, null);
		Files.writeString(dir.resolve("site/content.xml"), CONTENT);
		Files.writeString(dir.resolve("site/artifacts.xml"), ARTIFACTS);
		// The server has to be started before siteURL and the blueprint are written, since both
		// need its port.
		site = serve(dir.resolve("site"));
		siteURL = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		controlData = Files.createDirectories(dir.resolve("control/blueprints"));
		Files.writeString(dir.resolve("control/users.xml"), "<users><user name=\"alice\" password=\"secret\" realms=\"1\"/></users>");
		// BLUEPRINT has two %s slots, the site element and the requirement's site attribute, so
		// siteURL is passed twice.
		Files.writeString(controlData.resolve("rb-1.xml"), BLUEPRINT.formatted(siteURL, siteURL));
		Files.writeString(dir.resolve("control/invitations.xml"), "<invitations><invitation id=\"inv-1\" blueprint_id=\"rb-1\""
				+ " inviter_display_name=\"Bob\" invitee_name=\"Alice\"><invitee email=\"alice\"/></invitation></invitations>");
	}

	/** Serves the files of root on a loopback port. */
	static HttpServer serve(Path root) throws Exception {
		return serve(root, null, null);
	}

	/** Serves the files of root on a loopback port, to HTTP basic credentials user, password when given. */
	static HttpServer serve(Path root, String user, String password) throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		HttpContext context = server.createContext("/", exchange -> {
			// The request path, with its leading slash dropped, is resolved against root and
			// normalized. Any path that normalizes outside root fails the startsWith test below
			// and gets a 404.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			// A length of -1 sends no body; a found file is sent with its exact size as a fixed
			// length.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
			// Closing here also ends 404 exchanges, where no body stream was opened.
			exchange.close();
		});
		// With user null the context answers any request; otherwise basic authentication in realm
		// "site" must match both name and password exactly.
		if (user != null) {
			context.setAuthenticator(new BasicAuthenticator("site") {
				@Override
				public boolean checkCredentials(String name, String given) {
					return user.equals(name) && password.equals(given);
				}
			});
		}
		server.start();
		return server;
	}

	/** The control server's data directory. */
	Path controlDirectory() {
		// The parent is the control directory, which holds users.xml and invitations.xml beside
		// blueprints.
		return controlData.getParent();
	}

	/**
	 * The settings of an online installer whose unattended run is the sequence given (its window's:
	 * online.accept); the delivery server at serverURL registers it.
	 */
	static Path buildSettings(Path dir, String serverURL, String sequence) throws Exception {
		// The window sequence defaults to online.accept, and the given sequence becomes the
		// unattended one.
		return buildSettings(dir, serverURL, "online.accept", sequence);
	}

	/** The settings of an online installer whose window runs the sequence attended. */
	static Path buildSettings(Path dir, String serverURL, String attended, String sequence) throws Exception {
		// PROFILE makes the install definition a blueprint-from-installer of rb-1 with guid
		// example-online.
		return buildSettings(dir, serverURL, attended, sequence, PROFILE);
	}

	/**
	 * The settings of an external lineup's installer (guid example-online) whose window runs attended
	 * (unattended: unattended.online.lineup).
	 */
	static Path buildLineupSettings(Path dir, String serverURL, String attended) throws Exception {
		// Swaps the profile for an external-lineup element whose uninstaller runs the uninstall
		// sequence.
		return buildSettings(dir, serverURL, attended, "unattended.online.lineup",
				"<external-lineup><uninstaller sequence=\"uninstall\"/></external-lineup>");
	}

	/**
	 * The settings of an online plug-in installer (online.plugin.install; unattended:
	 * unattended.online.plugin.install) whose eclipse-target draws example.one from the site: it
	 * carries that unit (plugin-3.35.xml) and its artifact, in the artifact bin it gives (example.two
	 * comes from the site).
	 */
	Path buildPluginSettings(Path dir, String serverURL, Path bin) throws Exception {
		// This is an instance method because the plug-in definition is formatted with this
		// fixture's siteURL.
		Path settings = buildSettings(dir, serverURL, "online.plugin.install", "unattended.online.plugin.install",
				InstallerFixture.PLUGIN.formatted(siteURL));
		// Dropping example.two's unit relies on unit() producing exactly the text CONTENT was
		// built with; the size attribute is then lowered from 2 to 1 to match.
		Files.writeString(settings.resolve("plugin-3.35.xml"), CONTENT.replace(unit("example.two", "1.0.0"), "").replace("units size='2'", "units size='1'"));
		byte[] jar = Files.readAllBytes(plugins.resolve("example.one_1.0.0.jar"));
		// The entry name 1-example.one pairs with pulse.artifact.id 1 in artifacts.xml below, and
		// pulse.storage.length is the jar's byte count.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bin))) {
			zip.putNextEntry(new ZipEntry("1-example.one"));
			zip.write(jar);
		}
		// Three replacements in order: the artifact count goes from 2 to 1, example.two's line is
		// removed, and example.one's self-closing artifact becomes one carrying the two bin
		// properties.
		Files.writeString(settings.resolve("artifacts.xml"), ARTIFACTS.replace("artifacts size='2'", "artifacts size='1'")
				.replace("<artifact classifier='osgi.bundle' id='example.two' version='1.0.0'/>\n", "")
				.replace("id='example.one' version='1.0.0'/>", "id='example.one' version='1.0.0'><properties size='2'>"
						+ "<property name='pulse.artifact.id' value='1'/><property name='pulse.storage.length' value='" + jar.length
						+ "'/></properties></artifact>"));
		return settings;
	}

	/**
	 * The settings of a hybrid installer (window: online.hybrid.install) that carries example.two:
	 * its unit in content.xml, its artifact in artifacts.xml and in the artifact bin (artifacts.bin
	 * in dir), as 046's builder writes an installer's own units (a build that needs p2 running).
	 */
	Path buildHybridSettings(Path dir, String serverURL) throws Exception {
		Path settings = buildSettings(dir, serverURL, "online.hybrid.install", "unattended.online.install");
		byte[] jar = Files.readAllBytes(plugins.resolve("example.two_1.0.0.jar"));
		// The bin is written to dir/artifacts.bin, beside the settings folder, which is where the
		// tests read it and hash it.
		try (ZipOutputStream bin = new ZipOutputStream(new FileOutputStream(dir.resolve("artifacts.bin").toFile()))) {
			bin.putNextEntry(new ZipEntry("1-example.two"));
			bin.write(jar);
		}
		// The (?s) flag lets . span newlines, so the greedy match replaces the whole units block
		// with example.two's unit alone.
		Files.writeString(settings.resolve("content.xml"), CONTENT.replaceAll("(?s)<units size='2'>.*</units>",
				"<units size='1'>\n" + unit("example.two", "1.0.0") + "  </units>"));
		Files.writeString(settings.resolve("artifacts.xml"), ARTIFACTS.replaceAll("(?s)<artifacts size='2'>.*</artifacts>",
				"<artifacts size='1'><artifact classifier='osgi.bundle' id='example.two' version='1.0.0'><properties size='2'>"
						+ "<property name='pulse.artifact.id' value='1'/><property name='pulse.storage.length' value='" + jar.length
						+ "'/></properties></artifact></artifacts>"));
		return settings;
	}

	/**
	 * The settings of the blueprint's newer build (internal.version 2.0.0): an online installer
	 * (online.install) whose blueprint rb-1 requires example.one [2.0.0,3.0.0) from the site given.
	 */
	static Path buildUpgradeSettings(Path dir, String serverURL, String siteURL) throws Exception {
		// Replacing the self-closing end of blueprint-from-installer opens it to hold a software
		// element that requires example.one in [2.0.0,3.0.0) from the given site; the last
		// argument sets internal.version to 2.0.0.
		return buildSettings(dir, serverURL, "online.install", "unattended.online.install", PROFILE.replace("title=\"%product.name\"/>",
				"title=\"%product.name\"><software><requirement namespace=\"org.eclipse.equinox.p2.iu\" name=\"example.one\""
						+ " range=\"[2.0.0,3.0.0)\"/><updatesite url=\"" + siteURL + "\"/></software></blueprint-from-installer>"), "2.0.0");
	}

	private static Path buildSettings(Path dir, String serverURL, String attended, String sequence, String installDefinition) throws Exception {
		// Every build other than the upgrade one uses internal.version 1.0.0.
		return buildSettings(dir, serverURL, attended, sequence, installDefinition, "1.0.0");
	}

	private static Path buildSettings(Path dir, String serverURL, String attended, String sequence, String installDefinition,
			String internalVersion) throws Exception {
		// The meta files are read relative to the working directory. Files.copy fails on an
		// existing target, so each call needs a directory not used before.
		Files.createDirectories(dir);
		for (String name : new String[] { "sequences.xml", "configuration.xml" }) {
			Files.copy(Path.of("053_installer_meta/meta", name), dir.resolve(name));
		}
		// The five slots are filled in order: pulse-server url, window sequence, unattended
		// sequence, install-definition body, internal.version.
		Files.writeString(dir.resolve("installer.xml"), DEFINITION.formatted(serverURL, attended, sequence, installDefinition, internalVersion));
		MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(dir.resolve("installer.xml").toFile());
		Path zipped = dir.resolve("settings.zip");
		// The builder is configured through static setters, so holding this lock keeps the setup
		// and the build together against other callers that lock the same class.
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			// Clears any extra content provider a previous build may have left set.
			SettingsGenerator.setExtraContentProvider(null);
			// Builds only the linux target into dir/out and packages the archive as
			// dir/settings.zip.
			InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Collections.singleton("linux"), dir.resolve("out").toFile(), false, zipped.toFile(),
					PackagingStrategy.CREATE_ARCHIVE, new NullProgressMonitor());
			// Only the first build result is checked; an ERROR status throws with that status's
			// text.
			if (result.getBuildResults().get(0).getResult().matches(IStatus.ERROR)) {
				throw new IllegalStateException(result.getBuildResults().get(0).getResult().toString());
			}
		}
		Path settings = Files.createDirectories(dir.resolve("settings"));
		// Every archive entry is written under dir/settings, with parent folders created as
		// needed.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipped.toFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				Path target = settings.resolve(entry.getName());
				Files.createDirectories(target.getParent());
				Files.write(target, zip.getInputStream(entry).readAllBytes());
			}
		}
		return settings;
	}

	/**
	 * Adds the blueprint's newer build to the site at root: example.one (requiring example.two) and
	 * example.two of version, their units and artifacts.
	 */
	static void addBuild(Path root, String version) throws Exception {
		// The jar names follow plugins/id_version.jar, the layout the mapping rule in ARTIFACTS
		// expects.
		bundle(root.resolve("plugins/example.one_" + version + ".jar"), "example.one", version, "Require-Bundle", "example.two");
		bundle(root.resolve("plugins/example.two_" + version + ".jar"), "example.two", version, null, null);
		// The literal "<units size='2'>\n" matches only a site still holding the two original
		// units. Adding version 2.0.0 to such a site yields four units, two at 1.0.0 and two at
		// 2.0.0, and artifacts.xml is edited the same way.
		Files.writeString(root.resolve("content.xml"), Files.readString(root.resolve("content.xml")).replace("<units size='2'>\n",
				"<units size='4'>\n" + UNIT.formatted("example.one", "<requires size=\"1\"><required namespace=\"osgi.bundle\" name=\"example.two\" range=\"0.0.0\"/></requires>", version)
						+ unit("example.two", version)));
		Files.writeString(root.resolve("artifacts.xml"), Files.readString(root.resolve("artifacts.xml")).replace("<artifacts size='2'>\n",
				"<artifacts size='4'>\n    <artifact classifier='osgi.bundle' id='example.one' version='" + version + "'/>\n"
						+ "    <artifact classifier='osgi.bundle' id='example.two' version='" + version + "'/>\n"));
	}

	/**
	 * Writes a jar that contains only its manifest. When header is non-null, one extra main
	 * attribute, header: value, is added.
	 */
	private static void bundle(Path jar, String name, String version, String header, String value) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		attributes.putValue("Bundle-Version", version);
		if (header != null) {
			attributes.putValue(header, value);
		}
		new JarOutputStream(new FileOutputStream(jar.toFile()), manifest).close();
	}

	/** A site unit of id and version (an osgi bundle, requiring nothing). */
	static String unit(String id, String version) {
		// An empty second argument leaves a blank line where the requires element would go.
		return UNIT.formatted(id, "", version);
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		site.stop(0);
	}

	/**
	 * The five %s slots are filled positionally by the private buildSettings.
	 */
	private static final String DEFINITION = """
			<installer-definition>
			  <include src="sequences.xml"/>
			  <include src="configuration.xml"/>
			  <runtime-settings><pulse-server url="%s"/><install-directory name="Example"/><locator name=".example-location"/></runtime-settings>
			  <installer-target name="linux" sequence="%s" undo-sequence="undo" container="pulse.gui">
			    <unattended container="pulse.gui" sequence="%s" undo-sequence="unattended.error"/>
			  </installer-target>
			  <install-definition>%s</install-definition>
			  <configuration><applicability><global/></applicability>
			    <text key="product.name">Example Online</text>
			    <text key="public.version">1.0</text>
			    <text key="internal.version">%s</text>
			  </configuration>
			</installer-definition>
			""";

	/**
	 * PROFILE is passed into DEFINITION as a format argument and is never formatted itself, so
	 * %product.name stays literal in the definition.
	 */
	private static final String PROFILE = """
			<profile>
			  <blueprint>
			    <blueprint-from-installer guid="example-online" blueprint="rb-1" title="%product.name"/>
			  </blueprint>
			  <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms>
			</profile>""";

	/** An external lineup of installer guid example-online: example.one from the site given. */
	static final String LINEUP = """
			<lineup compatibility="1" guid="example-online" public-version="1.0" internal-version="1.0.0">
			  <branding title="Example Lineup" description="The lineup example" install-directory-name="example-lineup"/>
			  <site url="%1$s" artifacts="true" metadata="true"/>
			  <requirement namespace="org.eclipse.equinox.p2.iu" name="example.one" range="[1.0.0,2.0.0)" site="%1$s"/>
			  <platforms><linux arch="x86_64"/><linux arch="aarch64"/></platforms>
			</lineup>
			""";

	/**
	 * user -1 marks the shared blueprint. An install by alice stores a copy with user "1", which
	 * the tests look for.
	 */
	private static final String BLUEPRINT = """
			<blueprint id="rb-1" version="1.0.0" user="-1" realm="1" orphaned="false">
			  <scope name="SHARED">
			    <branding title="Example Online" description="The online example" install-directory-name="example-online"/>
			    <site url="%s" artifacts="true" metadata="true"/>
			    <requirement namespace="org.eclipse.equinox.p2.iu" name="example.one" range="[1.0.0,2.0.0)" site="%s"/>
			  </scope>
			  <scope name="PERSONAL"/>
			</blueprint>
			""";

	/**
	 * Arguments: 1 is the id, 2 is a requires element or empty, 3 is the version. &#xA; encodes
	 * the newlines of the manifest instruction in XML.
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
			      <touchpointData size="1"><instructions size="1">
			        <instruction key="manifest">Bundle-SymbolicName: %1$s&#xA;Bundle-Version: %3$s&#xA;</instruction>
			      </instructions></touchpointData>
			    </unit>
			""";

	/**
	 * Other methods edit this text by exact substring match, such as "units size='2'" and unit()
	 * output, so any change here must keep those substrings.
	 */
	private static final String CONTENT = "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
			+ "<repository name='example' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
			+ "  <units size='2'>\n"
			+ UNIT.formatted("example.one", "<requires size=\"1\"><required namespace=\"osgi.bundle\" name=\"example.two\" range=\"0.0.0\"/></requires>", "1.0.0")
			+ UNIT.formatted("example.two", "", "1.0.0")
			+ "  </units>\n</repository>\n";

	/**
	 * The mapping rule places each bundle artifact at plugins/id_version.jar under the repository
	 * URL, which is where the constructor and addBuild write the jars.
	 */
	private static final String ARTIFACTS = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
			+ "<repository name='example' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
			+ "  <mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>\n"
			+ "  <artifacts size='2'>\n"
			+ "    <artifact classifier='osgi.bundle' id='example.one' version='1.0.0'/>\n"
			+ "    <artifact classifier='osgi.bundle' id='example.two' version='1.0.0'/>\n"
			+ "  </artifacts>\n</repository>\n";
}
