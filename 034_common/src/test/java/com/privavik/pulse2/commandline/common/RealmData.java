/*
 * Builds the control server's model XML as strings for the tests. object, value and refs write the
 * object, attribute and ref elements, with class names under P. realm links one realm to its
 * update-site set, a three-level navigation tree ending in a flat catalog, two categories, an
 * icon, three software entries and one blueprint. Its ids are derived from the realm number, so
 * several realms can share one file. site writes a p2 metadata repository with three units and no
 * artifacts, and cache writes the metadata cache the update site points to.
 */
package com.privavik.pulse2.commandline.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Model data for the control server: realms with a software catalog of two categories, three
 * software entries (each requiring a unit of a p2 site) and a blueprint, and that p2 site.
 */
public class RealmData {

	/**
	 * This is the package prefix of every model class; tests also use it to build attribute XML of
	 * their own.
	 */
	static final String P = "com.privavik.pulse2.model.";

	/**
	 * Id is always the first attribute; id is concatenated as text, so both int ids and site URLs
	 * work.
	 */
	static String object(String type, Object id, String attributes) {
		return "<object class=\"" + P + type + "\"><attribute name=\"Id\" value=\"" + id + "\"/>" + attributes + "</object>";
	}

	static String value(String name, Object value) {
		return "<attribute name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/**
	 * Writes one attribute holding a ref per id, in the order given; with no ids the attribute is
	 * empty.
	 */
	static String refs(String name, String type, Object... ids) {
		StringBuilder result = new StringBuilder("<attribute name=\"" + name + "\">");
		for (Object id : ids)
			result.append("<ref class=\"" + P + type + "\" id=\"" + id + "\"/>");
		return result.append("</attribute>").toString();
	}

	/**
	 * The summary is written as escaped XML inside the attribute value, so it survives as the
	 * attribute's text.
	 */
	static String data(String summary) {
		return value("DataXML", "&lt;data&gt;&lt;summary&gt;" + summary + "&lt;/summary&gt;&lt;/data&gt;");
	}

	/** A p2 site (content.xml, artifacts.xml) with the units org.example.editor, .tool and .viewer 1.0.0. */
	public static Path site(Path directory) throws Exception {
		Files.createDirectories(directory);
		StringBuilder units = new StringBuilder();
		// Each unit provides only itself in the p2 IU namespace at 1.0.0, inside the [1.0.0,2.0.0)
		// ranges the software requires.
		for (String unit : new String[] { "org.example.editor", "org.example.tool", "org.example.viewer" })
			units.append("<unit id='" + unit + "' version='1.0.0'><provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + unit
					+ "' version='1.0.0'/></provides></unit>");
		Files.writeString(directory.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?><?metadataRepository version='1.1.0'?>"
				+ "<repository name='example' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ "<units size='3'>" + units + "</units></repository>");
		// The artifact index lists nothing, so the site carries metadata only.
		Files.writeString(directory.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?><?artifactRepository version='1.1.0'?>"
				+ "<repository name='example' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ "<artifacts size='0'/></repository>");
		return directory;
	}

	/** Realm r (RealmId realmId) using the site at that address: ids r, r*10+n. */
	public static String realm(int r, String realmId, String siteId) {
		// Each realm gets different icon bytes, base64-encoded as the Image value.
		String icon = Base64.getEncoder().encodeToString(("icon of realm " + r).getBytes());
		StringBuilder xml = new StringBuilder();
		// Realm r has software r*10+1 to r*10+3, folders r*10+1 to r*10+3 and categories r*10+1
		// and r*10+2. For r=1 the tool is 12 and for r=2 it is 22, so two realms in one file never
		// collide.
		xml.append(object("Realm", r, value("RealmId", realmId) + value("Name", realmId) + refs("UpdateSites", "RealmUpdateSiteSet", r)
				+ refs("Software", "RealmSoftware", r * 10 + 1, r * 10 + 2, r * 10 + 3) + refs("Blueprints", "RealmBlueprint", r)
				+ refs("NavigationRoot", "NavigationFolder", r * 10 + 1)));
		xml.append(object("RealmUpdateSiteSet", r, refs("UpdateSites", "RealmUpdateSite", r)));
		xml.append(object("RealmUpdateSite", r, value("Name", "Example") + value("PubliclyShown", true) + refs("UpdateSite", "UpdateSiteMetaCache", siteId)));
		// The folder chain runs root, then store, then software; only the last links to
		// RealmCatalog r.
		xml.append(object("NavigationFolder", r * 10 + 1, value("Type", "ROOT") + value("FolderId", "root") + refs("Children", "NavigationFolder", r * 10 + 2)));
		xml.append(object("NavigationFolder", r * 10 + 2, value("Type", "BROWSER") + value("FolderId", "store") + value("Name", "Store")
				+ refs("ParentFolder", "NavigationFolder", r * 10 + 1) + refs("Children", "NavigationFolder", r * 10 + 3)));
		xml.append(object("NavigationFolder", r * 10 + 3, value("Type", "CATALOG") + value("FolderId", "software") + value("Name", "Software")
				+ refs("ParentFolder", "NavigationFolder", r * 10 + 2) + refs("Catalog", "RealmCatalog", r)));
		xml.append(object("RealmCatalog", r, value("Type", "SOFTWARE_FLAT") + refs("Parent", "NavigationFolder", r * 10 + 2) + refs("Realm", "Realm", r)
				+ refs("Categories", "RealmCategory", r * 10 + 1, r * 10 + 2)));
		xml.append(object("RealmCategory", r * 10 + 1, value("Title", "Editors") + refs("Catalog", "RealmCatalog", r)));
		xml.append(object("RealmCategory", r * 10 + 2, value("Title", "Tools") + refs("Catalog", "RealmCatalog", r)));
		xml.append(object("RealmIcon", r, value("Name", "example.png") + value("Image", icon)));
		// The third column picks the category: 1 for Editors, 2 for Tools. For example, the tool
		// in realm 1 goes to category 1*10+2=12.
		String[][] software = { { "org.example.editor", "Editor", "1" }, { "org.example.tool", "Tool", "2" }, { "org.example.viewer", "Viewer", "2" } };
		for (int i = 0; i < 3; i++) {
			int id = r * 10 + i + 1;
			xml.append(object("RealmSoftware", id, value("SoftwareId", software[i][0]) + value("Title", software[i][1]) + value("Provider", "Example")
					+ data(software[i][1] + " software") + refs("Icon", "RealmIcon", r) + refs("Realm", "Realm", r)
					+ refs("Categories", "RealmCategory", r * 10 + Integer.parseInt(software[i][2])) + refs("RequiredCapabilities", "RealmSoftwareRequiredCapability", id)));
			// Each software requires the unit sharing its id, in the range [1.0.0,2.0.0).
			xml.append(object("RealmSoftwareRequiredCapability", id, value("Name", software[i][0]) + value("Namespace", "org.eclipse.equinox.p2.iu")
					+ value("Range", "[1.0.0,2.0.0)")));
		}
		// Blueprint starter requires exactly one software, by reference to r*10+2, which is
		// org.example.tool.
		xml.append(object("RealmBlueprint", r, value("CatalogID", "starter") + value("Title", "Starter") + value("Version", "1.0.0") + data("Starter blueprint")
				+ refs("Icon", "RealmIcon", r) + refs("Realm", "Realm", r) + refs("RequiredCapabilities", "RealmBlueprintRequiredCapability", r)));
		xml.append(object("RealmBlueprintRequiredCapability", r, value("Namespace", "com.privavik.pulse2.realmSoftwareNamespace")
				+ refs("RelatedSoftware", "RealmSoftware", r * 10 + 2)));
		return xml.toString();
	}

	/** The site's metadata cache, which the realms' update sites refer to. */
	public static String cache(String siteId) {
		// Id is the site address, matching the ref the realm's update site carries.
		return object("UpdateSiteMetaCache", siteId, value("MetadataRefreshState", 1));
	}
}
