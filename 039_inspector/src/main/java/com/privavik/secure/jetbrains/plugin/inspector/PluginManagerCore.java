package com.privavik.secure.jetbrains.plugin.inspector;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.graph.Graph;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the descriptors of the plug-ins an IDE holds (its plugins/ folder): each plug-in is a jar
 * with META-INF/plugin.xml, or a folder with META-INF/plugin.xml or with such a jar in lib/.
 */
public class PluginManagerCore {

	private static final String PLUGIN_XML = "META-INF/plugin.xml";

	/**
	 * Adds the descriptor of each plug-in in pluginsDir to result; an entry that is no plug-in, or
	 * whose plugin.xml cannot be read, is logged and left out.
	 */
	public static void loadDescriptors(File pluginsDir, List<IdeaPluginDescriptor> result) {
		File[] entries = pluginsDir.listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			try {
				PluginNode descriptor = loadDescriptor(entry);
				if (descriptor != null) {
					result.add(descriptor);
				}
			} catch (Exception e) {
				Logger.getLogger(PluginManagerCore.class.getName()).log(Level.WARNING, "Cannot read the plug-in descriptor of " + entry, e);
			}
		}
	}

	private static PluginNode loadDescriptor(File plugin) throws Exception {
		if (plugin.isFile() && plugin.getName().endsWith(".jar")) {
			try (ZipFile jar = new ZipFile(plugin)) {
				ZipEntry entry = jar.getEntry(PLUGIN_XML);
				if (entry == null) {
					return null;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					return readDescriptor(in, plugin);
				}
			}
		}
		if (plugin.isDirectory()) {
			File xml = new File(plugin, PLUGIN_XML);
			if (xml.isFile()) {
				try (InputStream in = Files.newInputStream(xml.toPath())) {
					return readDescriptor(in, plugin);
				}
			}
			File[] jars = new File(plugin, "lib").listFiles();
			if (jars != null) {
				for (File jar : jars) {
					PluginNode descriptor = jar.getName().endsWith(".jar") ? loadDescriptor(jar) : null;
					if (descriptor != null) {
						descriptor.setPath(plugin);
						return descriptor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The descriptor's id is its <id>, else its <name>.
	 */
	private static PluginNode readDescriptor(InputStream in, File path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(in);
		Element root = document.getDocumentElement();
		String name = text(root, "name");
		String id = text(root, "id");
		if (id == null) {
			id = name;
		}
		if (id == null) {
			throw new IOException("The descriptor names no plug-in");
		}
		PluginNode descriptor = new PluginNode(new com.privavik.secure.jetbrains.plugin.inspector.model.PluginId(id));
		descriptor.setName(name);
		descriptor.setVersion(text(root, "version"));
		descriptor.setCategory(text(root, "category"));
		NodeList depends = root.getElementsByTagName("depends");
		for (int i = 0; i < depends.getLength(); i++) {
			descriptor.getDepends().add(depends.item(i).getTextContent().trim());
		}
		descriptor.setPath(path);
		return descriptor;
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * The plug-ins of the map with their dependencies: getIn(id) are the plug-ins that id depends
	 * on and that the map holds.
	 */
	public static Graph<PluginId> createPluginIdGraph(final Map<PluginId, IdeaPluginDescriptor> descriptors) {
		final Map<PluginId, List<PluginId>> dependencies = new HashMap<PluginId, List<PluginId>>();
		for (Map.Entry<PluginId, IdeaPluginDescriptor> entry : descriptors.entrySet()) {
			List<PluginId> in = new ArrayList<PluginId>();
			for (PluginId dependency : entry.getValue().getDependentPluginIds()) {
				if (descriptors.containsKey(dependency)) {
					in.add(dependency);
				}
			}
			dependencies.put(entry.getKey(), in);
		}
		return new Graph<PluginId>() {
			@Override
			public Iterator<PluginId> getIn(PluginId node) {
				List<PluginId> in = dependencies.get(node);
				return in == null ? Collections.<PluginId>emptyIterator() : in.iterator();
			}
		};
	}
}
