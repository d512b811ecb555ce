/*
 * Reads server-side properties per scope through static methods backed by two caches that last as
 * long as the class. properties() turns a scope into a request element, uses its serialized form
 * as the cache key and fetches that scope's property and image elements once per key. Every typed
 * getter goes through the String getProperty and falls back to its default when the name is
 * absent. getBinaryProperty looks up an image element the same way, then downloads its data and
 * caches it by signature. Both network paths hold the class lock.
 */
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.UserScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The properties the server keeps per scope, read through the getScopedProperties action (the
 * scope's properties, the system overrides winning) and kept for the run. An image property has a
 * name as its text value and its data, fetched by signature with getBinaryPropertyData. While
 * server access is disabled, every property has its default value.
 */
public class PropertyServices {

	/**
	 * Disabling leaves both caches filled, so enabling again returns earlier results without a new
	 * request.
	 */
	private static boolean serverAccess = true;
	/**
	 * Keyed by the serialized scope element; each value maps a name to its property or image
	 * element.
	 */
	private static final Map<String, Map<String, Element>> scopes = new HashMap<String, Map<String, Element>>();
	private static final Map<String, byte[]> binaries = new HashMap<String, byte[]>();

	private PropertyServices() {
	}

	public static synchronized void enableServerAccess() {
		serverAccess = true;
	}

	public static synchronized void disableServerAccess() {
		serverAccess = false;
	}

	public static String getProperty(String name, PropertyScope scope, String defaultValue) {
		Element property = properties(scope).get(name);
		if (property == null)
			return defaultValue;
		// Image elements give their file attribute as text, while their value attribute holds the
		// signature that getBinaryProperty downloads by.
		return property.getNodeName().equals("image") ? property.getAttribute("file") : property.getAttribute("value");
	}

	public static int getProperty(String name, PropertyScope scope, int defaultValue) {
		String value = getProperty(name, scope, (String) null);
		// Trims first, so " 42 " gives 42; a non-integer value throws NumberFormatException
		// instead of using the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static String getStringProperty(String name, PropertyScope scope, String defaultValue) {
		return getProperty(name, scope, defaultValue);
	}

	public static String getStringProperty(String name, PropertyScope scope) {
		return getProperty(name, scope, (String) null);
	}

	public static boolean getBooleanProperty(String name, PropertyScope scope, boolean defaultValue) {
		String value = getProperty(name, scope, (String) null);
		// Only "true" in any case parses as true, so a stored "yes" gives false even when
		// defaultValue is true.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static Set<String> getPropertyNames(PropertyScope scope) {
		return new TreeSet<String>(properties(scope).keySet());
	}

	public static boolean isImageProperty(String name, PropertyScope scope) {
		Element property = properties(scope).get(name);
		return property != null && property.getNodeName().equals("image");
	}

	public static String getPropertyValueAsString(String name, PropertyScope scope) {
		return getProperty(name, scope, (String) null);
	}

	/** An image property's data; defaultValue for another property or none. */
	public static synchronized byte[] getBinaryProperty(String name, PropertyScope scope, byte[] defaultValue) {
		// Holds the class lock through the lookup and the download; the nested synchronized
		// properties() call re-enters the same monitor.
		Element property = properties(scope).get(name);
		if (property == null || !property.getNodeName().equals("image"))
			return defaultValue;
		String signature = property.getAttribute("value");
		if (!binaries.containsKey(signature)) {
			MaynstallActionRequest request = new MaynstallActionRequest() {
				public Class<?> getResponseClass() {
					return MaynstallBinaryResponse.class;
				}
			};
			request.setAction("getBinaryPropertyData");
			request.getRequestData().setAttribute("neededBinaryData", signature);
			try {
				MaynstallBinaryResponse response = (MaynstallBinaryResponse) MaynstallActionServices.getInstance().getMaynstallClient().execute(request);
				try (ZipInputStream zip = new ZipInputStream(response.getInputStream())) {
					// Every entry in the returned zip is cached under its own name, so one
					// response may also fill the cache for other signatures.
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
						binaries.put(entry.getName(), zip.readAllBytes());
				}
			} catch (IOException | HttpErrorResponse e) {
				throw new IllegalStateException("Unable to read property " + name + " from the server", e);
			}
		}
		byte[] data = binaries.get(signature);
		// When no entry is named after the signature, the default is returned and nothing is
		// cached for it, so the next call asks the server again.
		return data == null ? defaultValue : data;
	}

	/** The properties of the scope by name (property and image elements); none without server access. */
	private static synchronized Map<String, Element> properties(PropertyScope scope) {
		// A fresh empty map, so every getter returns its default and nothing is read from or
		// written to the scope cache.
		if (!serverAccess)
			return new TreeMap<String, Element>();
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getScopedProperties");
		Element scopeElement = MaynstallElements.createElement(request.getRequestData(), "scope");
		// Each request names the scope type; the switch adds the ids that type needs, and types
		// without a case send the type alone.
		scopeElement.setAttribute("type", scope.getType().name());
		switch (scope.getType()) {
		case REALM:
			scopeElement.setAttribute("realm_id", String.valueOf(((RealmScope) scope).getRealm().getId()));
			break;
		case BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf(((RealmBlueprintScope) scope).getBlueprintID()));
			break;
		case MEMBER_BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf(((RealmMemberBlueprintScope) scope).getBlueprintID()));
			break;
		case CUSTOMIZED_BLUEPRINT:
			scopeElement.setAttribute("blueprint_id", String.valueOf(((RealmCustomizedBlueprintScope) scope).getBlueprintID()));
			break;
		case USER:
			scopeElement.setAttribute("userId", String.valueOf(((UserScope) scope).getUser().getId()));
			break;
		case INSTALLER:
			InstallerScope installer = (InstallerScope) scope;
			scopeElement.setAttribute("product", installer.getBrandedInstallerId());
			// The blueprint id is optional, so the same installer with and without a blueprint
			// gives two separate cache keys.
			if (installer.getBlueprint() != null)
				scopeElement.setAttribute("blueprint_id", String.valueOf(installer.getBlueprint().getId()));
			break;
		default:
			break;
		}
		// Built from the request element, so two scope objects with equal type and ids share one
		// server result.
		String key = MaynstallElements.getElementAsString(scopeElement);
		Map<String, Element> result = scopes.get(key);
		if (result == null) {
			result = new TreeMap<String, Element>();
			try {
				Element data = request.execute().getResponseData();
				Element properties = MaynstallElements.findFirstChild(data, "properties");
				for (Element property : MaynstallElements.findChildren(properties, "property"))
					result.put(property.getAttribute("name"), property);
				// Images go in after properties, so an image sharing a property's name replaces
				// it.
				for (Element image : MaynstallElements.findChildren(properties, "image"))
					result.put(image.getAttribute("name"), image);
			} catch (IOException | HttpErrorResponse e) {
				// Nothing is cached on failure, so a later call retries.
				throw new IllegalStateException("Unable to read the properties of scope " + key + " from the server", e);
			}
			scopes.put(key, result);
		}
		return result;
	}
}
