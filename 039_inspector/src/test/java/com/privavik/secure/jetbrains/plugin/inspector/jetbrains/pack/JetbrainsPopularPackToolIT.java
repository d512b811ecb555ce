/*
 * Checks the popular pack tool against a plug-in repository served by an HTTP server on loopback.
 * The first test lists two plug-ins for the IDE pack's build, serves one as a jar and one as a
 * zip, runs the tool inside Equinox through reflection, and then inspects the update site, the
 * rewritten pack file and the site index. The second test shows that doBuild returns an error
 * status when no repository host is set. The third test drives the metadata worker directly and
 * expects a plug-in listed for two products to become a single graph node.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.JetbrainsPopularPackTool;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPluginMetadataToolWorker;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * JetbrainsPopularPackTool run as JetbrainsPackToolIT runs the pack tool, against a plug-in
 * repository on loopback (-Didea.plugins.host) that lists two plug-ins for the IDE pack's build
 * and serves one as a jar and one as a zip.
 */
class JetbrainsPopularPackToolIT {

	@Test
	void popularPackToolDownloadsThePluginsAndBuildsTheSite(@TempDir Path dir) throws Exception {
		Path files = dir.resolve("repository");
		// The served files carry only their ids; names, versions and dependencies come from the
		// list below.
		JetbrainsPackToolIT.plugin(files.resolve("core-tools.jar"), "<idea-plugin><id>org.example.core</id></idea-plugin>");
		JetbrainsPackToolIT.plugin(files.resolve("lathe.zip"), "<idea-plugin><id>org.example.lathe</id></idea-plugin>");
		// The list gives core 1.2 and lathe 2.0.1, with lathe depending on core, so the site must
		// carry an exact requirement between them.
		String list = "<plugin-repository><category name='Tools'>"
				+ "<idea-plugin downloads='900' date='1450000000000'><id>org.example.core</id><name>Core Tools</name><version>1.2</version><rating>4.1</rating></idea-plugin>"
				+ "<idea-plugin downloads='300' date='1450000000000'><id>org.example.lathe</id><name>Lathe</name><version>2.0.1</version><rating>3.5</rating>"
				+ "<depends>org.example.core</depends></idea-plugin></category></plugin-repository>";
		// Port 0 picks a free port, and a backlog of 0 leaves the system default.
		HttpServer repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		repository.createContext("/plugins/list/", exchange -> {
			// Only the query build=IC-143.2, built from the product code and build version in
			// writePack, gets the list. Any other query gets a 404 with no body, since -1 means no
			// response body.
			byte[] body = exchange.getRequestURI().getQuery().equals("build=IC-143.2") ? list.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		repository.createContext("/pluginManager/", exchange -> {
			// A query naming the core id gets the jar and anything else gets the zip. The
			// Content-Disposition file name tells the tool which kind it downloaded.
			String name = exchange.getRequestURI().getQuery().contains("id=org.example.core") ? "core-tools.jar" : "lathe.zip";
			byte[] body = Files.readAllBytes(files.resolve(name));
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		repository.start();
		// Points the tool at this server; finally clears it so that later tests do not see it.
		System.setProperty("idea.plugins.host", "http://127.0.0.1:" + repository.getAddress().getPort());

		Path packFile = dir.resolve("ide/pack.xml");
		JetbrainsPackToolIT.writePack(packFile);
		// The popular pack starts with no components and is written under popular/, so its site is
		// expected in popular/updatesite.
		SoftwarePackVersion popular = new SoftwarePackVersion();
		popular.setId("jetbrains-popular-pack");
		popular.setVersion(Version.parseVersion("1.0.0"));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Popular plug-ins");
		popular.setBranding(branding);
		Path popularFile = Files.createDirectories(dir.resolve("popular")).resolve("pack.xml");
		DeliveryMarshaller.getInstance().marshalToFile(popular, popularFile.toFile());

		BundleContext context = JetbrainsPackToolIT.start(dir);
		try {
			Bundle inspector = JetbrainsPackToolIT.bundle(context, "com.privavik.secure.jetbrains.plugin.inspector");
			Class<?> toolClass = inspector.loadClass(JetbrainsPopularPackTool.class.getName());
			// The File, Set and boolean types come from the JDK for every class loader, so these
			// arguments can be passed as they are.
			Object tool = toolClass.getConstructor(File.class, File.class, Set.class, File.class, boolean.class, boolean.class)
					.newInstance(dir.toFile(), popularFile.toFile(), Set.of(packFile.toFile()), dir.resolve("work").toFile(), false, true);
			Class<?> monitorClass = inspector.loadClass("org.eclipse.core.runtime.IProgressMonitor");
			Object monitor = inspector.loadClass("org.eclipse.core.runtime.NullProgressMonitor").getConstructor().newInstance();
			Object status = toolClass.getMethod("doBuild", monitorClass, boolean.class).invoke(tool, monitor, true);
			assertTrue((Boolean) status.getClass().getMethod("isOK").invoke(status), status.toString());
		} finally {
			EclipseStarter.shutdown();
			repository.stop(0);
			System.clearProperty("idea.plugins.host");
		}

		Path site = dir.resolve("popular/updatesite");
		String content = Files.readString(site.resolve("content.xml"));
		// The expected units cover core for Linux at 1.2.0, where the list gives 1.2, as well as
		// lathe for Windows and lathe's meta unit at 2.0.1.
		for (String unit : new String[] { "org.example.core.linux' version='1.2.0'", "org.example.lathe.windows' version='2.0.1'",
				"org.example.lathe.sdcpluginmeta' version='2.0.1'" }) {
			assertTrue(content.contains("<unit id='" + unit), content);
		}
		// Lathe's units must require core at exactly 1.2.0.
		assertTrue(content.contains("<required namespace='org.eclipse.equinox.p2.iu' name='org.example.core' range='[1.2.0,1.2.0]'"), content);
		// The core jar was wrapped, so its artifact is a zip holding core-tools.jar.
		try (ZipFile core = new ZipFile(site.resolve("binary/org.example.core_1.2.0").toFile())) {
			assertTrue(core.getEntry("core-tools.jar") != null);
		}
		// The lathe zip is stored unchanged; a mismatch result of -1 means the two files are
		// identical.
		assertTrue(Files.mismatch(site.resolve("binary/org.example.lathe_2.0.1"), files.resolve("lathe.zip")) == -1);
		String pack = Files.readString(popularFile);
		// The tool rewrites the popular pack file so that it names both plug-ins.
		assertTrue(pack.contains("org.example.core") && pack.contains("org.example.lathe"), pack);
		assertTrue(Files.exists(dir.resolve("site-ius.xml.gz")));
	}

	@Test
	void popularPackToolReturnsAnErrorWhenThePluginListCannotBeLoaded(@TempDir Path dir) throws Exception {
		Path packFile = dir.resolve("ide/pack.xml");
		JetbrainsPackToolIT.writePack(packFile);
		// With no host set the plug-in list cannot be fetched. This test calls the tool directly
		// without OSGi, using a constructor that takes a null and a fresh pack.
		System.clearProperty("idea.plugins.host");
		IStatus status = new JetbrainsPopularPackTool(dir.toFile(), null, new SoftwarePackVersion(), Set.of(packFile.toFile()),
				dir.resolve("work").toFile(), false, true).doBuild(new NullProgressMonitor(), false);
		assertTrue(status.matches(IStatus.ERROR), status.toString());
	}

	@Test
	void pluginListedForTwoProductsIsOneNode() throws Exception {
		// This list is served for any query, so both products below receive the same plug-in.
		byte[] list = ("<plugin-repository><category name='Tools'><idea-plugin downloads='900' date='1450000000000'>"
				+ "<id>org.example.core</id><name>Core Tools</name><version>1.2</version><rating>4.1</rating></idea-plugin>"
				+ "</category></plugin-repository>").getBytes(StandardCharsets.UTF_8);
		HttpServer repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		repository.createContext("/plugins/list/", exchange -> {
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		repository.start();
		System.setProperty("idea.plugins.host", "http://127.0.0.1:" + repository.getAddress().getPort());
		SoftwarePackVersion pack = new SoftwarePackVersion();
		pack.setVersion(Version.parseVersion("1.0.0"));
		pack.setComponents(new SoftwarePackVersionComponents());
		pack.getComponents().setComponents(new TreeSet<SoftwarePackVersionComponent>());
		// Two products with the same build version each query the list and each see core at 1.2.
		for (String code : new String[] { "IC", "IU" }) {
			SoftwarePackVersionComponent component = new SoftwarePackVersionComponent();
			component.setId(code);
			component.setParameter("intellij.product.code", code);
			component.setParameter("intellij.build.version", "143.2");
			pack.getComponents().getComponents().add(component);
		}
		// The metadata worker runs alone here, so no framework or download is involved.
		JetbrainsPopularPluginMetadataToolWorker worker = new JetbrainsPopularPluginMetadataToolWorker(List.of(pack), false);
		try {
			assertTrue(worker.doWork(new NullProgressMonitor()).isOK());
		} finally {
			repository.stop(0);
			System.clearProperty("idea.plugins.host");
		}
		// The plug-in reached from both products must be merged into one node.
		assertEquals(1, worker.getGraphTool().getPlugins().size());
	}
}
