package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The client's blueprint store, in com.privavik.pulse2.client.common.provisioning below the
 * client's configuration directory: blueprints/&lt;id&gt;.xml holds a blueprint as the client has
 * it (its definition, and the definition last applied to its profile under {@code <installed>}),
 * cache/&lt;id&gt;.xml the server's definition as last seen.
 */
public class ClientBlueprintStorage {

	public static final String STORAGE_DIRECTORY = "com.privavik.pulse2.client.common.provisioning";

	private ClientBlueprintStorage() {
	}

	public static File getStorageDirectory() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY);
	}

	/**
	 * Keeps the blueprint the changes make as the server's definition of their primary id.
	 */
	public static void saveCachedServerSnapshot(ClientBlueprintPendingDeltas deltas) throws IOException {
		ClientBlueprintSnapshot snapshot = deltas.getChangedSnapshot();
		write(getFile("cache", snapshot.getPrimaryID()), snapshot, null);
	}

	/**
	 * Stores a blueprint: its definition and the definition last applied (null when none).
	 */
	public static void saveBlueprint(ClientBlueprintSnapshot definition, ClientBlueprintSnapshot installed)
			throws IOException {
		write(getFile("blueprints", definition.getPrimaryID()), definition, installed);
	}

	/**
	 * The definition and the definition last applied of a stored blueprint (the second null when
	 * none), or null when no blueprint of that id is stored.
	 */
	public static ClientBlueprintSnapshot[] loadBlueprint(String id) throws IOException {
		return read(getFile("blueprints", id));
	}

	public static void deleteBlueprint(String id) {
		getFile("blueprints", id).delete();
	}

	/**
	 * The ids of every stored blueprint.
	 */
	public static List<String> getBlueprintIDs() {
		List<String> ids = new ArrayList<String>();
		File[] files = new File(getStorageDirectory(), "blueprints").listFiles();
		if (files != null)
			for (File file : files)
				if (file.getName().endsWith(".xml"))
					ids.add(file.getName().substring(0, file.getName().length() - 4));
		return ids;
	}

	private static File getFile(String folder, String id) {
		if (id == null || id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith("."))
			throw new IllegalArgumentException("Not a blueprint id: " + id);
		return new File(new File(getStorageDirectory(), folder), id + ".xml");
	}

	private static void write(File file, ClientBlueprintSnapshot definition, ClientBlueprintSnapshot installed)
			throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("client-blueprint");
			document.appendChild(root);
			definition.toXML(root);
			if (installed != null) {
				Element installedElement = document.createElement("installed");
				root.appendChild(installedElement);
				installed.toXML(installedElement);
			}
			file.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try (OutputStream out = new FileOutputStream(file)) {
				transformer.transform(new DOMSource(document), new StreamResult(out));
			}
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Unable to write blueprint to " + file, e);
		}
	}

	private static ClientBlueprintSnapshot[] read(File file) throws IOException {
		if (!file.isFile())
			return null;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			ClientBlueprintSnapshot definition = null;
			ClientBlueprintSnapshot installed = null;
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (!(children.item(i) instanceof Element))
					continue;
				Element child = (Element) children.item(i);
				if (ClientBlueprintSnapshot.ELEMENT.equals(child.getTagName()))
					definition = ClientBlueprintSnapshot.fromXML(child);
				else if ("installed".equals(child.getTagName()))
					installed = ClientBlueprintSnapshot
							.fromXML((Element) child.getElementsByTagName(ClientBlueprintSnapshot.ELEMENT).item(0));
			}
			if (definition == null)
				throw new IOException("No blueprint in " + file);
			return new ClientBlueprintSnapshot[] { definition, installed };
		} catch (ParserConfigurationException | SAXException | RuntimeException e) {
			throw new IOException("Unable to read blueprint from " + file, e);
		}
	}
}
