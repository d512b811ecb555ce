// Stand-in for the Maynstall control server (see ControlServer): the actions the command-line
// tools send.
package org.eclipse.maynstall.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.w3c.dom.Element;

/**
 * getPublicKey, model (sign-in, and model objects read, searched, queried and stored),
 * getUsedUpdateSites, getScopedProperties and getBinaryPropertyData.
 */
public class CoreActions {

	static final String AUTHENTICATION_FAILED = "com.privavik.pulse2.server.AuthenticationException";

	static void registerAll(ControlServer server) {
		server.register("getPublicKey", CoreActions::getPublicKey);
		server.register("model", CoreActions::model);
		server.register("getUsedUpdateSites", CoreActions::getUsedUpdateSites);
		server.register("getScopedProperties", CoreActions::getScopedProperties);
		server.register("getBinaryPropertyData", CoreActions::getBinaryPropertyData);
	}

	/** public_key="&lt;modulus hex&gt;:&lt;exponent hex&gt;" of the key passwords are encrypted with. */
	static void getPublicKey(ActionCall call) {
		RSAPublicKey key = (RSAPublicKey) call.getServer().getKeyPair().getPublic();
		call.getResponse().setAttribute("public_key", key.getModulus().toString(16) + ":" + key.getPublicExponent().toString(16));
	}

	/** The password of a sign-in: RSA (PKCS#1) encrypted and Base64 encoded, unless skipPasswordEncoding. */
	static String decodePassword(ActionCall call, Element request) throws ActionFault {
		String password = request.getAttribute("password");
		if ("true".equals(request.getAttribute("skipPasswordEncoding")))
			return password;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, call.getServer().getKeyPair().getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ActionFault(AUTHENTICATION_FAILED, "The password could not be decoded");
		}
	}

	static void model(ActionCall call) throws Exception {
		Element request = call.getRequest();
		if ("true".equals(request.getAttribute("_authenticate"))) {
			String name = request.getAttribute("username");
			String password = decodePassword(call, request);
			Element user = call.getServer().getStore().getUser(name);
			if (user == null || !user.getAttribute("password").equals(password))
				throw new ActionFault(AUTHENTICATION_FAILED, "Invalid username or password");
			call.getServer().openSession(name, call);
			call.getResponse().setAttribute("username", name);
			return;
		}
		call.requireUser();
		DataStore store = call.getServer().getStore();
		for (Element operation : DataStore.children(request, null)) {
			String type = operation.getAttribute("class");
			List<Element> roots = new ArrayList<Element>();
			switch (operation.getNodeName()) {
			case "get":
				Element object = store.get(type, operation.getAttribute("id"));
				if (object != null)
					roots.add(object);
				break;
			case "search":
				roots.addAll(store.all(type));
				break;
			case "execute":
				List<String> args = new ArrayList<String>();
				for (Element arg : DataStore.children(operation, "arg"))
					args.add(arg.getAttribute("value"));
				roots.addAll(Queries.run(call, type, operation.getAttribute("method"), args));
				break;
			case "persist":
				Map<String, String> assigned = store.store(DataStore.children(operation, "object"));
				for (Map.Entry<String, String> entry : assigned.entrySet()) {
					Element id = call.addResponseChild("assigned");
					id.setAttribute("id", entry.getKey());
					id.setAttribute("value", entry.getValue());
				}
				continue;
			default:
				throw new ActionFault("org.eclipse.maynstall.server.UnknownOperationException", "No model operation " + operation.getNodeName());
			}
			writeObjects(call, roots);
		}
	}

	/** {@code <root class id/>} for each root, then every object they reach. */
	static void writeObjects(ActionCall call, List<Element> roots) {
		for (Element root : roots) {
			Element ref = call.addResponseChild("root");
			ref.setAttribute("class", root.getAttribute("class"));
			ref.setAttribute("id", DataStore.attribute(root, "Id"));
		}
		for (Element object : call.getServer().getStore().closure(roots))
			call.getResponse().appendChild(call.getResponse().getOwnerDocument().importNode(object, true));
	}

	/** The sites the realms use (each RealmUpdateSite's site), as writeUTF strings ended by "". */
	static void getUsedUpdateSites(ActionCall call) throws Exception {
		call.requireUser();
		DataStore store = call.getServer().getStore();
		TreeSet<String> sites = new TreeSet<String>();
		for (Element realmSite : store.all("com.privavik.pulse2.model.RealmUpdateSite")) {
			for (Element site : store.references(realmSite, "UpdateSite"))
				sites.add(DataStore.attribute(site, "Id"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String site : sites)
			out.writeUTF(site);
		out.writeUTF("");
		out.flush();
		call.setBinary(bytes.toByteArray());
	}

	/** The file name of a scope's properties: its type, and the id that scope is sent with. */
	static String scopeName(Element scope) {
		String type = scope.getAttribute("type");
		for (String id : new String[] { "realm_id", "blueprint_id", "userId", "product" }) {
			if (scope.hasAttribute(id) && !("INSTALLER".equals(type) && "blueprint_id".equals(id)))
				return type + "-" + scope.getAttribute(id);
		}
		return type;
	}

	/**
	 * A scope's properties over which the system overrides win:
	 * {@code <properties><property name value/>...<image name value="signature" file/></properties>}.
	 */
	static void getScopedProperties(ActionCall call) throws Exception {
		Element scope = ActionCall.first(call.getRequest(), "scope");
		if (scope == null)
			throw new ActionFault("java.lang.IllegalArgumentException", "No scope given");
		DataStore store = call.getServer().getStore();
		Map<String, String> merged = new TreeMap<String, String>();
		putAll(merged, store.getProperties(scopeName(scope)));
		putAll(merged, store.getProperties("SYSTEM_OVERRIDE"));
		Element properties = call.addResponseChild("properties");
		for (Map.Entry<String, String> entry : merged.entrySet()) {
			Element property;
			if (entry.getValue().startsWith("@")) {
				String file = entry.getValue().substring(1);
				property = properties.getOwnerDocument().createElement("image");
				property.setAttribute("value", signature(store.getPropertyFile(file)));
				property.setAttribute("file", file.substring(file.lastIndexOf('/') + 1));
			} else {
				property = properties.getOwnerDocument().createElement("property");
				property.setAttribute("value", entry.getValue());
			}
			property.setAttribute("name", entry.getKey());
			properties.appendChild(property);
		}
	}

	private static void putAll(Map<String, String> target, Properties properties) {
		for (String name : properties.stringPropertyNames())
			target.put(name, properties.getProperty(name));
	}

	/** MD5 (hex) of the data, "-", its length. */
	static String signature(byte[] data) throws Exception {
		String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
		while (md5.length() < 32)
			md5 = "0" + md5;
		return md5 + "-" + data.length;
	}

	/** A zip of the image data with the signatures asked for (neededBinaryData), each entry named by its signature. */
	static void getBinaryPropertyData(ActionCall call) throws Exception {
		List<String> needed = Arrays.asList(call.getRequest().getAttribute("neededBinaryData").split(","));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.io.File[] files = new java.io.File(call.getServer().getStore().getDirectory(), "properties").listFiles();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			TreeSet<String> written = new TreeSet<String>();
			for (java.io.File file : files == null ? new java.io.File[0] : files) {
				if (!file.isFile() || file.getName().endsWith(".properties"))
					continue;
				byte[] data = call.getServer().getStore().getPropertyFile(file.getName());
				String signature = signature(data);
				if (needed.contains(signature) && written.add(signature)) {
					zip.putNextEntry(new ZipEntry(signature));
					zip.write(data);
					zip.closeEntry();
				}
			}
		}
		call.setBinary(bytes.toByteArray());
	}
}
