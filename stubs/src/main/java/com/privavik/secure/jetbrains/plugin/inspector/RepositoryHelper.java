// Stand-in for the IDE's plug-in repository client (RepositoryHelper), which the popular-plugins
// pack tool of 039_inspector calls and no registry serves; written from its callers here. It talks
// HTTP to the plug-in repository named by the system property idea.plugins.host.
package com.privavik.secure.jetbrains.plugin.inspector;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in repository: GET {@code <host>/plugins/list/?build=<product>-<build>} answers
 * {@code <plugin-repository><category name><idea-plugin downloads date><id/><name/><version/>
 * <rating/><depends/></idea-plugin></category></plugin-repository>}, the plug-ins that work with
 * that build; GET {@code <host>/pluginManager/?action=download&id=<id>&build=<build>} answers a
 * plug-in's jar or zip, named by its Content-Disposition.
 */
public class RepositoryHelper {

	/**
	 * The repository's address, e.g. http://127.0.0.1:18100.
	 */
	public static final String HOST_PROPERTY = "idea.plugins.host";

	public static List<IdeaPluginDescriptor> loadPluginsFromRepository(String build) throws Exception {
		HttpURLConnection connection = open("/plugins/list/?build=" + encode(build));
		List<IdeaPluginDescriptor> plugins = new ArrayList<IdeaPluginDescriptor>();
		try (InputStream in = connection.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList elements = factory.newDocumentBuilder().parse(in).getElementsByTagName("idea-plugin");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				PluginNode plugin = new PluginNode(new PluginId(text(element, "id")));
				plugin.setName(text(element, "name"));
				plugin.setVersion(text(element, "version"));
				plugin.setRating(text(element, "rating"));
				plugin.setDownloads(element.getAttribute("downloads"));
				String date = element.getAttribute("date");
				plugin.setDate(date.isEmpty() ? 0 : Long.parseLong(date));
				if (element.getParentNode() instanceof Element) {
					plugin.setCategory(((Element) element.getParentNode()).getAttribute("name"));
				}
				NodeList depends = element.getElementsByTagName("depends");
				for (int d = 0; d < depends.getLength(); d++) {
					plugin.getDepends().add(depends.item(d).getTextContent().trim());
				}
				plugins.add(plugin);
			}
		}
		return plugins;
	}

	/**
	 * Saves the plug-in of the node, as the repository has it for the build, into targetDir.
	 * 
	 * @return false when the repository has no such plug-in
	 */
	public static boolean downloadPluginDescriptor(File targetDir, String buildVersion, JetbrainsPopularPackNode node)
			throws Exception {
		String id = node.getPlugin().getPluginId().getIdString();
		HttpURLConnection connection = open(
				"/pluginManager/?action=download&id=" + encode(id) + "&build=" + encode(buildVersion));
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return false;
		}
		String name = id + ".zip";
		String disposition = connection.getHeaderField("Content-Disposition");
		if (disposition != null && disposition.contains("filename=")) {
			name = new File(disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim()).getName();
		}
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, new File(targetDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}

	private static HttpURLConnection open(String path) throws IOException {
		String host = System.getProperty(HOST_PROPERTY);
		if (host == null) {
			throw new IllegalStateException("No plug-in repository: set -D" + HOST_PROPERTY);
		}
		return (HttpURLConnection) new URL(host.replaceAll("/+$", "") + path).openConnection();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
