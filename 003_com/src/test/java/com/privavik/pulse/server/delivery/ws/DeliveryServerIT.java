package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.internal.DeliveryServlets;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryServerIT {

	@Test
	void pingAndMappingPathsAnswer(@TempDir Path dataDir) throws Exception {
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, Path.of("target/delivery-server-it.log"))) {
			assertEquals("I'm alive", server.get("/ws/user/installer/ping"));
			assertEquals("", server.get("/ws/user/ping"));
			for (WSType type : WSType.values()) {
				if (type != WSType.HELPEND) {
					assertEquals(type.name(), server.get(DeliveryServlets.mapping(type)), type.name());
				}
			}
			assertEquals(404, server.status("/ws/user/mapping/wsadmin"));
		}
	}

	/**
	 * The admin console build whose installer's eclipse-plugin names an http update site (the
	 * console's site of one bundle, served here on loopback) makes its Linux installer, with the
	 * plug-in's unit in its settings (plugin-3.35.xml).
	 */
	@Test
	void adminConsoleBuildReadsAnHttpUpdateSite(@TempDir Path dataDir) throws Exception {
		Path site = Files.createDirectories(dataDir.resolve("core/sites/admin-console/plugins")).getParent();
		Manifest manifest = new Manifest(new ByteArrayInputStream(
				"Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: com.example.console\nBundle-Version: 1.0.0\n\n"
						.getBytes(StandardCharsets.UTF_8)));
		new JarOutputStream(new FileOutputStream(site.resolve("plugins/com.example.console_1.0.0.jar").toFile()), manifest).close();
		Files.writeString(site.resolve("content.xml"), SITE_CONTENT);
		Files.writeString(site.resolve("artifacts.xml"), SITE_ARTIFACTS);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			boolean found = Files.isRegularFile(file), head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(found ? 200 : 404, found && !head ? Files.size(file) : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found && !head)
					Files.copy(file, out);
			}
		});
		http.start();
		Path console = Files.createDirectories(dataDir.resolve("core/installers/admin-console/installer"));
		Files.writeString(console.resolveSibling("admin-console.xml"), CONSOLE.formatted(""));
		for (String name : new String[] { "sequences.xml", "configuration.xml" })
			Files.copy(Path.of("053_installer_meta/meta", name), console.resolve(name));
		Files.writeString(console.resolve("installer.xml"), CONSOLE.formatted(CONSOLE_INSTALLER.formatted(http.getAddress().getPort())));
		Path run = dataDir.resolve("artifacts/admin-console/installers/linux-linux.run");
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, Path.of("target/delivery-server-console-it.log"))) {
			for (int i = 0; i < 240 && !Files.isRegularFile(run); i++)
				Thread.sleep(500);
		} finally {
			http.stop(0);
		}
		byte[] bytes = Files.readAllBytes(run);
		Matcher payload = Pattern.compile("payload=\\$\\(\\(\\s*(\\d+)\\)\\)").matcher(new String(bytes, 0, 1000, StandardCharsets.ISO_8859_1));
		assertTrue(payload.find());
		int offset = Integer.parseInt(payload.group(1));
		String plugin = null;
		try (TarInputStream tar = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset)))) {
			for (TarEntry entry; (entry = tar.getNextEntry()) != null;)
				if (entry.getName().endsWith("settings/plugin-3.35.xml"))
					plugin = new String(tar.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(plugin != null && plugin.contains("<unit id='com.example.console' version='1.0.0'>"), plugin);
	}

	/** The console's definition, or its installer's with what is given: its Linux target, whose site is the console's. */
	private static final String CONSOLE = """
			<installer-definition>
			  %s
			  <installer-target name="linux" sequence="install" undo-sequence="undo" container="pulse.gui">
			    <unattended container="pulse.gui" sequence="unattended.install" undo-sequence="unattended.error"/>
			    <installer-build><extensions>
			      <requirement namespace="org.eclipse.equinox.p2.iu" name="com.example.console" range="0.0.0"/>
			      <updatesite url="http://console.invalid/site"/>
			    </extensions></installer-build>
			  </installer-target>
			  <parameters><param name="public.version">1.0</param></parameters>
			  <configuration><applicability><global/></applicability><text key="product.name">Console</text>
			    <text key="public.version">1.0</text><text key="internal.version">1.0.0</text></configuration>
			</installer-definition>
			""";

	/** The console installer's blueprint, and its eclipse-plugin from the site on the given loopback port. */
	private static final String CONSOLE_INSTALLER = """
			<include src="sequences.xml"/>
			  <include src="configuration.xml"/>
			  <runtime-settings><install-directory name="Console"/><locator name=".console-location"/></runtime-settings>
			  <install-definition><profile>
			    <blueprint><blueprint-from-installer guid="console-guid" blueprint="console" title="Console"><software>
			      <requirement namespace="org.eclipse.equinox.p2.iu" name="com.example.console" range="0.0.0"/>
			    </software></blueprint-from-installer></blueprint>
			    <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms>
			  </profile>
			  <eclipse-plugin><eclipse-target version="3.35"><plugin-from-installer><software>
			    <requirement namespace="org.eclipse.equinox.p2.iu" name="com.example.console" range="0.0.0"/>
			    <updatesite url="http://127.0.0.1:%d/"/></software></plugin-from-installer></eclipse-target>
			    <supported-platforms><linux arch="x86_64"/><linux arch="aarch64"/></supported-platforms></eclipse-plugin>
			  </install-definition>""";

	private static final String SITE_CONTENT = """
			<?xml version='1.0' encoding='UTF-8'?>
			<?metadataRepository version='1.1.0'?>
			<repository name='console' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>
			  <units size='1'><unit id='com.example.console' version='1.0.0'><provides size='2'>
			    <provided namespace='org.eclipse.equinox.p2.iu' name='com.example.console' version='1.0.0'/>
			    <provided namespace='osgi.bundle' name='com.example.console' version='1.0.0'/></provides>
			    <artifacts size='1'><artifact classifier='osgi.bundle' id='com.example.console' version='1.0.0'/></artifacts>
			    <touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit></units>
			</repository>
			""";

	private static final String SITE_ARTIFACTS = """
			<?xml version='1.0' encoding='UTF-8'?>
			<?artifactRepository version='1.1.0'?>
			<repository name='console' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>
			  <mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>
			  <artifacts size='1'><artifact classifier='osgi.bundle' id='com.example.console' version='1.0.0'/></artifacts>
			</repository>
			""";
}
