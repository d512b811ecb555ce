/*
 * Writes and serves p2 repositories for the tests. site creates a jar per bundle with an OSGi
 * manifest and a repeated about.txt. It then writes content.xml with one unit per bundle, and
 * artifacts.xml with a mapping rule to plugins/id_version.jar and each jar's size. index reads
 * either index back as text, whether it is plain or jarred, and serve with url exposes a directory
 * over http on loopback.
 */
package com.privavik.pulse2.commandline.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * A small p2 site of bundles (plugins/&lt;id&gt;_&lt;version&gt;.jar, content.xml, artifacts.xml).
 */
public class SiteData {

	/** The site with the bundles given as "id_version". */
	public static Path site(Path directory, String... bundles) throws Exception {
		// The plugins folder must exist before the jars are written into it.
		Files.createDirectories(directory.resolve("plugins"));
		StringBuilder units = new StringBuilder();
		StringBuilder artifacts = new StringBuilder();
		for (String bundle : bundles) {
			// The split is at the first underscore, so "org.a_1.0.0" gives id org.a and version
			// 1.0.0; a name without an underscore makes indexOf return -1 and substring throw.
			String id = bundle.substring(0, bundle.indexOf('_'));
			String version = bundle.substring(bundle.indexOf('_') + 1);
			Path jar = directory.resolve("plugins/" + bundle + ".jar");
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
			manifest.getMainAttributes().putValue("Bundle-SymbolicName", id);
			manifest.getMainAttributes().putValue("Bundle-Version", version);
			try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
				out.putNextEntry(new ZipEntry("about.txt"));
				// The text is repeated twenty times, so each jar has a sizable entry.
				out.write(("Bundle " + bundle + " of the example site\n").repeat(20).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
			// Each unit provides itself both as a p2 IU and as an osgi.bundle, and lists one
			// bundle artifact with the OSGi touchpoint.
			units.append("<unit id='" + id + "' version='" + version + "'><provides size='2'><provided namespace='org.eclipse.equinox.p2.iu' name='"
					+ id + "' version='" + version + "'/><provided namespace='osgi.bundle' name='" + id + "' version='" + version
					+ "'/></provides><artifacts size='1'><artifact classifier='osgi.bundle' id='" + id + "' version='" + version
					+ "'/></artifacts><touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit>");
			// Files.size runs after the jar stream is closed, so download.size is the finished
			// file's size.
			artifacts.append("<artifact classifier='osgi.bundle' id='" + id + "' version='" + version + "'><properties size='1'>"
					+ "<property name='download.size' value='" + Files.size(jar) + "'/></properties></artifact>");
		}
		Files.writeString(directory.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?><?metadataRepository version='1.1.0'?>"
				+ "<repository name='example' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ "<units size='" + bundles.length + "'>" + units + "</units></repository>");
		// The mapping rule turns each artifact key into its plugins path; &amp; is the escaped &
		// of the filter.
		Files.writeString(directory.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?><?artifactRepository version='1.1.0'?>"
				+ "<repository name='example' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>"
				+ "<artifacts size='" + bundles.length + "'>" + artifacts + "</artifacts></repository>");
		return directory;
	}

	/** A repository index (content or artifacts) as text, from its .xml or its .jar. */
	public static String index(Path site, String name) throws Exception {
		// The plain .xml wins when both exist; otherwise the first entry of the .jar is read.
		if (Files.exists(site.resolve(name + ".xml")))
			return Files.readString(site.resolve(name + ".xml"));
		try (InputStream in = new ZipInputStream(Files.newInputStream(site.resolve(name + ".jar")))) {
			((ZipInputStream) in).getNextEntry();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Serves the directory's files over http on a free loopback port (404 for others); its address is http://127.0.0.1:port/. */
	public static HttpServer serve(Path directory) throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The leading slash is dropped so the path resolves inside directory.
			Path file = directory.resolve(exchange.getRequestURI().getPath().substring(1));
			boolean found = Files.isRegularFile(file);
			// A length of -1 sends no body, which covers 404s and HEAD requests; otherwise the
			// exact file size is announced before copying.
			exchange.sendResponseHeaders(found ? 200 : 404, found && !exchange.getRequestMethod().equals("HEAD") ? Files.size(file) : -1);
			if (found && !exchange.getRequestMethod().equals("HEAD"))
				Files.copy(file, exchange.getResponseBody());
			// Closing the exchange ends the response for every request, found or not.
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		// The trailing slash lets relative site paths be appended directly.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
