/*
 * Runs the IDE pack tool inside a real Equinox framework and checks the update site it writes. The
 * test lays out linux, macosx and win32 IDE folders under artifacts, with the plug-in jars only in
 * the linux one, and marshals a pack file. It then reaches the tool's classes only through the
 * inspector bundle's class loader, builds them by reflection, runs doBuild and finally reads
 * content.xml, artifacts.xml and the linux binary from disk. The static helpers start, writePack,
 * plugin and bundle are shared with JetbrainsPopularPackToolIT.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IURequiredCapability;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentRequirements;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * JetbrainsPackTool run as its host runs it: on Equinox with the server's bundles (target/server,
 * built by mvn package), on an IDE pack whose contents hold two plug-in jars.
 */
class JetbrainsPackToolIT {

	@Test
	void packToolBuildsTheIdePacksSite(@TempDir Path dir) throws Exception {
		// This path matches the intellij.linux.bin parameter "linux/ide" that writePack sets,
		// relative to the artifacts folder passed to the builder.
		Path contents = dir.resolve("artifacts/linux/ide");
		plugin(contents.resolve("plugins/core-tools.jar"), "<idea-plugin><id>org.example.core</id><name>Core Tools</name><version>1.2</version></idea-plugin>");
		// Lathe declares a dependency on the core plug-in's id.
		plugin(contents.resolve("plugins/lathe.jar"), "<idea-plugin><id>org.example.lathe</id><name>Lathe</name><version>2.0.1</version>"
				+ "<depends>org.example.core</depends></idea-plugin>");
		// The launcher sits at the path registered as the linux executable below, and the final
		// check expects it in the linux binary.
		Files.writeString(Files.createDirectories(contents.resolve("bin")).resolve("idea.sh"), "#!/bin/sh\n");
		for (String os : new String[] { "macosx", "win32" }) {
			// The other OS folders only get a bin/idea file whose content is the OS name, enough
			// for their units to be built.
			Files.createDirectories(dir.resolve("artifacts/" + os + "/ide/bin"));
			Files.writeString(dir.resolve("artifacts/" + os + "/ide/bin/idea"), os);
		}
		// The site is expected beside this file in pack/updatesite.
		Path packFile = dir.resolve("pack/pack.xml");
		writePack(packFile);

		BundleContext context = start(dir);
		try {
			Bundle inspector = bundle(context, "com.privavik.secure.jetbrains.plugin.inspector");
			// The test's own copies of these classes come from a different class loader than the
			// bundle's, so everything passed to the tool is created reflectively from the bundle.
			Object builder = inspector.loadClass(JetbrainsPackBuilder.class.getName()).getConstructor(File.class)
					.newInstance(dir.resolve("artifacts").toFile());
			Set<Object> executables = new HashSet<Object>();
			executables.add(inspector.loadClass(JetbrainsPackComponentExecutable.class.getName())
					.getConstructor(String.class, String.class).newInstance("linux", "bin/idea.sh"));
			@SuppressWarnings("unchecked")
			Map<String, Set<Object>> targets = (Map<String, Set<Object>>) builder.getClass().getMethod("getTargets").invoke(builder);
			targets.put("ide-ic", executables);
			Class<?> toolClass = inspector.loadClass(JetbrainsPackTool.class.getName());
			Object tool = toolClass.getConstructor(File.class, builder.getClass()).newInstance(packFile.toFile(), builder);
			// The monitor type is loaded from the bundle so that getMethod finds doBuild with the
			// exact parameter type the tool declares.
			Class<?> monitorClass = inspector.loadClass("org.eclipse.core.runtime.IProgressMonitor");
			Object monitor = inspector.loadClass("org.eclipse.core.runtime.NullProgressMonitor").getConstructor().newInstance();
			Method doBuild = toolClass.getMethod("doBuild", monitorClass);
			Object status = doBuild.invoke(tool, monitor);
			// On failure the status text becomes the assertion message.
			assertTrue((Boolean) status.getClass().getMethod("isOK").invoke(status), status.toString());
		} finally {
			// Shutting down in finally keeps a failed build from leaving a framework running for
			// later tests in the same JVM.
			EclipseStarter.shutdown();
		}

		Path site = dir.resolve("pack/updatesite");
		String content = Files.readString(site.resolve("content.xml"));
		// Each OS needs both an IDE unit and a configuration unit, named after the required
		// capability com.example.ide and its exact version 1.0.0.
		for (String os : new String[] { "linux", "macosx", "win32" }) {
			assertTrue(content.contains("<unit id='com.example.ide." + os + "' version='1.0.0'")
					&& content.contains("<unit id='com.example.ide.configuration." + os + "' version='1.0.0'"), content);
		}
		assertTrue(Files.readString(site.resolve("artifacts.xml")).contains("<artifact classifier='binary' id='com.example.ide.linux' version='1.0.0'"));
		// The linux binary must hold the linux folder's plugins and launcher at their relative
		// paths.
		try (JarFile linux = new JarFile(site.resolve("binary/com.example.ide.linux_1.0.0").toFile())) {
			assertTrue(linux.getEntry("plugins/core-tools.jar") != null && linux.getEntry("plugins/lathe.jar") != null
					&& linux.getEntry("bin/idea.sh") != null);
		}
	}

	/**
	 * Equinox with the server's bundles, its areas under dir.
	 */
	static BundleContext start(Path dir) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		// Configuration, p2 data and bundle storage all live under the temporary directory, and
		// osgi.clean discards cached state from earlier starts.
		properties.put("osgi.configuration.area", dir.resolve("configuration").toUri().toString());
		properties.put("osgi.bundles", bundles());
		properties.put("osgi.clean", "true");
		// No application is launched, and osgi.noShutdown keeps the framework running after
		// startup returns so that the test can use it.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		// Boot delegation lets bundles load the JDK's XML parser and DOM packages from the boot
		// class path.
		properties.put("org.osgi.framework.bootdelegation", "org.xml.sax,org.xml.sax.*,org.w3c.dom,org.w3c.dom.*,javax.xml.parsers,javax.xml.transform,javax.xml.transform.*");
		properties.put("osgi.compatibility.bootdelegation", "true");
		properties.put("eclipse.p2.data.area", dir.resolve("p2").toUri().toString());
		// a framework started before in this JVM leaves its storage here
		System.clearProperty("org.osgi.framework.storage");
		EclipseStarter.setInitialProperties(properties);
		// The returned context belongs to the system bundle and lists every installed bundle.
		return EclipseStarter.startup(new String[0], null);
	}

	static void writePack(Path packFile) throws Exception {
		SoftwarePackVersion pack = new SoftwarePackVersion();
		pack.setId("ide-pack");
		pack.setVersion(Version.parseVersion("1.0.0"));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Stand IDE");
		pack.setBranding(branding);
		SoftwarePackVersionComponent component = new SoftwarePackVersionComponent();
		component.setId("ide-ic");
		SoftwarePackVersionBranding componentBranding = new SoftwarePackVersionBranding();
		componentBranding.setTitle("Stand IDE Community");
		component.setBranding(componentBranding);
		// The product code IC and build 143.2 are the values the popular test's repository expects
		// as build=IC-143.2.
		component.setParameter("intellij.product.code", "IC");
		component.setParameter("intellij.build.version", "143.2");
		component.setParameter("product.name", "Stand IDE");
		// Each OS's IDE folder is given relative to the artifacts directory.
		component.setParameter("intellij.linux.bin", "linux/ide");
		component.setParameter("intellij.macosx.bin", "macosx/ide");
		component.setParameter("intellij.win32.bin", "win32/ide");
		SoftwarePackVersionComponentRequirements requirements = new SoftwarePackVersionComponentRequirements();
		// The component requires com.example.ide at exactly 1.0.0, and the IDE units in the site
		// are expected to carry that name and version.
		requirements.setCapabilities(new TreeSet<IURequiredCapability>(java.util.Set.of(
				new IURequiredCapability("com.example.ide", new VersionRange("[1.0.0,1.0.0]")))));
		component.setRequirements(requirements);
		SoftwarePackVersionComponents components = new SoftwarePackVersionComponents();
		components.setComponents(new TreeSet<SoftwarePackVersionComponent>(java.util.Set.of(component)));
		pack.setComponents(components);
		Files.createDirectories(packFile.getParent());
		DeliveryMarshaller.getInstance().marshalToFile(pack, packFile.toFile());
	}

	static void plugin(Path jar, String descriptor) throws Exception {
		Files.createDirectories(jar.getParent());
		// The jar holds only META-INF/plugin.xml; the try closes the zip and then the file stream.
		try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("META-INF/plugin.xml"));
			zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	/**
	 * The server's bundles by their absolute places, none started but the runtime's own.
	 */
	private static String bundles() throws Exception {
		Properties config = new Properties();
		// Reads the bundle list from the configuration that the packaged server carries.
		try (InputStream in = new FileInputStream("target/server/configuration/config.ini")) {
			config.load(in);
		}
		StringBuilder bundles = new StringBuilder();
		for (String entry : config.getProperty("osgi.bundles").split(",")) {
			// Dropping the file prefix leaves a path relative to target/server/plugins, which is
			// then made absolute.
			String bundle = entry.trim().replace("reference:file:", "");
			// This one bundle keeps its entry but loses its start marker, so it is installed
			// without being started.
			if (bundle.contains("server.delivery.ws.jar")) {
				bundle = bundle.replace("@start", "");
			}
			// Entries are joined by commas, each written as "reference:" followed by the absolute
			// file URI.
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:")
					.append(new File("target/server/plugins", bundle).getAbsoluteFile().toURI());
		}
		// Restores the '@' that follows a jar name wherever the URI shows it encoded as %40, so
		// that a start-level marker is read as such and not as part of the file name.
		return bundles.toString().replace(".jar%40", ".jar@");
	}

	static Bundle bundle(BundleContext context, String name) {
		// Returns the first bundle with the symbolic name, or throws if none is installed.
		for (Bundle bundle : context.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException(name + " is not installed");
	}

}
