// Stand-in for the Maynstall control server (see ControlServer): its data directory.
package org.eclipse.maynstall.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The server's data directory:
 * <ul>
 * <li>users.xml: {@code <users><user name="..." password="..." realms="1 2"/></users>}, the
 * users that may sign in and the realms (ids) each sees;</li>
 * <li>model/*.xml: model objects, {@code <objects><object class="..."><attribute name="Id"
 * value="1"/>...</object></objects>}; an attribute holds a value, {@code <ref class id/>}
 * elements (other objects), {@code <item value/>} elements (a list of text) or
 * {@code <entry key value/>} elements (a map). Objects the tools store go back into the file they
 * came from, new ones into model/&lt;class&gt;.xml;</li>
 * <li>properties/&lt;scope&gt;.properties: the properties of a scope (SYSTEM_OVERRIDE,
 * INSTALLER-&lt;product&gt;, REALM-&lt;id&gt;, BLUEPRINT-&lt;id&gt;, ...); a value "@file" is an image,
 * file under properties/.</li>
 * <li>the online installer's users, blueprints, invitations and support bundles (InstallerActions).</li>
 * </ul>
 */
public class DataStore {

	private final File directory;
	private final Map<File, Document> files = new LinkedHashMap<File, Document>();
	private final Map<String, Element> objects = new LinkedHashMap<String, Element>();

	public DataStore(File directory) throws IOException {
		this.directory = directory;
		File[] modelFiles = new File(directory, "model").listFiles((dir, name) -> name.endsWith(".xml"));
		if (modelFiles != null) {
			Arrays.sort(modelFiles);
			for (File file : modelFiles) {
				Document document = parse(file);
				files.put(file, document);
				for (Element object : children(document.getDocumentElement(), "object"))
					objects.put(key(object), object);
			}
		}
	}

	public File getDirectory() {
		return directory;
	}

	static Document parse(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unable to read " + file + ": " + e.getMessage(), e);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || child.getNodeName().equals(name)))
				result.add((Element) child);
		}
		return result;
	}

	static String key(Element object) {
		return key(object.getAttribute("class"), attribute(object, "Id"));
	}

	static String key(String type, String id) {
		return type + "#" + id;
	}

	/** The value of an object's attribute, or null. */
	public static String attribute(Element object, String name) {
		Element attribute = attributeElement(object, name);
		return attribute == null || !attribute.hasAttribute("value") ? null : attribute.getAttribute("value");
	}

	static Element attributeElement(Element object, String name) {
		for (Element attribute : children(object, "attribute")) {
			if (attribute.getAttribute("name").equals(name))
				return attribute;
		}
		return null;
	}

	/** Sets a value attribute of a stored object (kept at the next save). */
	public synchronized void setAttribute(Element object, String name, String value) {
		Element attribute = attributeElement(object, name);
		if (value == null) {
			if (attribute != null)
				object.removeChild(attribute);
			return;
		}
		if (attribute == null) {
			attribute = object.getOwnerDocument().createElement("attribute");
			attribute.setAttribute("name", name);
			object.appendChild(attribute);
		}
		attribute.setAttribute("value", value);
	}

	/** The objects an attribute refers to. */
	public synchronized List<Element> references(Element object, String name) {
		List<Element> result = new ArrayList<Element>();
		Element attribute = attributeElement(object, name);
		if (attribute != null) {
			for (Element ref : children(attribute, "ref")) {
				Element target = objects.get(key(ref.getAttribute("class"), ref.getAttribute("id")));
				if (target != null)
					result.add(target);
			}
		}
		return result;
	}

	public synchronized Element get(String type, String id) {
		return objects.get(key(type, id));
	}

	/** Every object of the class. */
	public synchronized List<Element> all(String type) {
		List<Element> result = new ArrayList<Element>();
		for (Element object : objects.values()) {
			if (object.getAttribute("class").equals(type))
				result.add(object);
		}
		return result;
	}

	/** The objects and every object they refer to, directly or not, each once. */
	public synchronized List<Element> closure(List<Element> roots) {
		Set<Element> result = new LinkedHashSet<Element>();
		List<Element> pending = new ArrayList<Element>(roots);
		while (!pending.isEmpty()) {
			Element object = pending.remove(0);
			if (!result.add(object))
				continue;
			NodeList refs = object.getElementsByTagName("ref");
			for (int i = 0; i < refs.getLength(); i++) {
				Element ref = (Element) refs.item(i);
				Element target = objects.get(key(ref.getAttribute("class"), ref.getAttribute("id")));
				if (target != null)
					pending.add(target);
			}
		}
		return new ArrayList<Element>(result);
	}

	/**
	 * Stores objects sent by a client: each replaces the stored object of its class and id, or is
	 * added. An id "new:N" is a new object's: it gets the next number of its class, and refs to it
	 * follow. Returns the ids given (new:N to id). The files are written at once.
	 */
	public synchronized Map<String, String> store(List<Element> incoming) throws IOException {
		Map<String, String> assigned = new HashMap<String, String>();
		for (Element object : incoming) {
			String id = attribute(object, "Id");
			if (id != null && id.startsWith("new:"))
				assigned.put(key(object.getAttribute("class"), id), String.valueOf(nextId(object.getAttribute("class"), assigned)));
		}
		Set<File> touched = new LinkedHashSet<File>();
		for (Element object : incoming) {
			NodeList refs = object.getElementsByTagName("ref");
			for (int i = 0; i < refs.getLength(); i++) {
				Element ref = (Element) refs.item(i);
				String newId = assigned.get(key(ref.getAttribute("class"), ref.getAttribute("id")));
				if (newId != null)
					ref.setAttribute("id", newId);
			}
			String id = attribute(object, "Id");
			String newId = assigned.get(key(object.getAttribute("class"), id));
			Element existing = objects.get(key(object.getAttribute("class"), newId != null ? newId : id));
			File file = existing != null ? fileOf(existing) : new File(directory, "model/" + object.getAttribute("class") + ".xml");
			Document document = files.get(file);
			if (document == null) {
				try {
					document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				} catch (Exception e) {
					throw new IOException(e);
				}
				document.appendChild(document.createElement("objects"));
				files.put(file, document);
			}
			Element copy = (Element) document.importNode(object, true);
			if (newId != null)
				attributeElement(copy, "Id").setAttribute("value", newId);
			if (existing != null)
				existing.getParentNode().replaceChild(copy, existing);
			else
				document.getDocumentElement().appendChild(copy);
			objects.put(key(copy), copy);
			touched.add(file);
		}
		for (File file : touched)
			save(file);
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : assigned.entrySet())
			result.put(entry.getKey().substring(entry.getKey().indexOf('#') + 1), entry.getValue());
		return result;
	}

	/** Writes the file a stored object is kept in. */
	public synchronized void save(Element object) throws IOException {
		save(fileOf(object));
	}

	private File fileOf(Element object) {
		for (Map.Entry<File, Document> entry : files.entrySet()) {
			if (entry.getValue() == object.getOwnerDocument())
				return entry.getKey();
		}
		throw new IllegalStateException("Not a stored object");
	}

	private void save(File file) throws IOException {
		write(file, files.get(file));
	}

	private int nextId(String type, Map<String, String> assigned) {
		int max = 0;
		for (Element object : all(type)) {
			try {
				max = Math.max(max, Integer.parseInt(attribute(object, "Id")));
			} catch (NumberFormatException e) {
				// ids that are no numbers (URIs) take no part
			}
		}
		for (Map.Entry<String, String> entry : assigned.entrySet()) {
			if (entry.getKey().startsWith(type + "#"))
				max = Math.max(max, Integer.parseInt(entry.getValue()));
		}
		return max + 1;
	}

	/** The user's users.xml element, or null. */
	public synchronized Element getUser(String name) throws IOException {
		for (Element user : children(getUsers().getDocumentElement(), "user")) {
			if (user.getAttribute("name").equals(name))
				return user;
		}
		return null;
	}

	/** users.xml as it is now ({@code <users/>} when there is none). */
	synchronized Document getUsers() throws IOException {
		return parseOrEmpty(new File(directory, "users.xml"), "users");
	}

	/** Adds a user to users.xml; it sees no realm. */
	synchronized void addUser(String name, String password, String displayName) throws IOException {
		Document users = getUsers();
		Element user = users.createElement("user");
		user.setAttribute("name", name);
		user.setAttribute("password", password);
		user.setAttribute("display_name", displayName);
		users.getDocumentElement().appendChild(user);
		write(new File(directory, "users.xml"), users);
	}

	private Document invitations;

	/** The invitation of that id in invitations.xml, or null. */
	synchronized Element getInvitation(String id) throws IOException {
		if (invitations == null)
			invitations = parseOrEmpty(new File(directory, "invitations.xml"), "invitations");
		for (Element invitation : children(invitations.getDocumentElement(), "invitation")) {
			if (invitation.getAttribute("id").equals(id))
				return invitation;
		}
		return null;
	}

	synchronized void saveInvitations() throws IOException {
		write(new File(directory, "invitations.xml"), invitations);
	}

	/** The external lineup of that installer guid in lineups.xml, or null. */
	synchronized Element getLineup(String guid) throws IOException {
		for (Element lineup : children(parseOrEmpty(new File(directory, "lineups.xml"), "lineups").getDocumentElement(), "lineup")) {
			if (lineup.getAttribute("guid").equals(guid))
				return lineup;
		}
		return null;
	}

	/** The blueprint kept in blueprints/&lt;id&gt;.xml, or null. */
	synchronized Element getBlueprint(String id) throws IOException {
		File file = new File(directory, "blueprints/" + id + ".xml");
		if (id.isEmpty() || id.contains("/") || id.startsWith(".") || !file.isFile())
			return null;
		return parse(file).getDocumentElement();
	}

	/** Every blueprint kept in blueprints/. */
	synchronized List<Element> getBlueprints() throws IOException {
		List<Element> result = new ArrayList<Element>();
		File[] blueprintFiles = new File(directory, "blueprints").listFiles((dir, name) -> name.endsWith(".xml"));
		if (blueprintFiles != null) {
			Arrays.sort(blueprintFiles);
			for (File file : blueprintFiles)
				result.add(parse(file).getDocumentElement());
		}
		return result;
	}

	/** Keeps a blueprint as blueprints/&lt;its id&gt;.xml. */
	synchronized void saveBlueprint(Element blueprint) throws IOException {
		// a copy of another blueprint stands in its document's place
		if (blueprint.getOwnerDocument().getDocumentElement() != blueprint)
			blueprint.getOwnerDocument().replaceChild(blueprint, blueprint.getOwnerDocument().getDocumentElement());
		write(new File(directory, "blueprints/" + blueprint.getAttribute("id") + ".xml"), blueprint.getOwnerDocument());
	}

	/** A new folder support/&lt;n&gt; for an uploaded support bundle. */
	synchronized File newSupportFolder() throws IOException {
		File support = new File(directory, "support");
		int n = 1;
		while (new File(support, String.valueOf(n)).exists())
			n++;
		File folder = new File(support, String.valueOf(n));
		if (!folder.mkdirs())
			throw new IOException("Unable to create " + folder);
		return folder;
	}

	private static Document parseOrEmpty(File file, String root) throws IOException {
		if (file.isFile())
			return parse(file);
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement(root));
			return document;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void write(File file, Document document) throws IOException {
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), ControlServer.toBytes(document));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The properties of a scope (its file's name without .properties); empty when it has none. */
	public Properties getProperties(String scope) throws IOException {
		Properties properties = new Properties();
		File file = new File(directory, "properties/" + scope + ".properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** A file below properties/ (an image property's data). */
	public byte[] getPropertyFile(String name) throws IOException {
		File file = new File(directory, "properties/" + name).getCanonicalFile();
		if (!file.getPath().startsWith(new File(directory, "properties").getCanonicalPath() + File.separator))
			throw new IOException("Not in properties/: " + name);
		return Files.readAllBytes(file.toPath());
	}
}
