package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Base64;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * How an installed blueprint is named and shown: its title, description, shortcut name, icon and
 * install folder name, and the catalog ids it was defined under. A blueprint has one branding in
 * each scope; the personal one wins.
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	static final String ELEMENT = "branding";

	private String title;
	private String description;
	private String shortcutName;
	private String installDirectoryName;
	private String catalogDefinedID;
	private String catalogDefinedRealmID;
	private byte[] image;

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return ELEMENT;
	}

	@Override
	public boolean isValid() {
		return title != null;
	}

	@Override
	protected void writeAttributes(Map<String, String> attributes) {
		attributes.put("title", title);
		attributes.put("description", description);
		attributes.put("shortcut-name", shortcutName);
		attributes.put("install-directory-name", installDirectoryName);
		attributes.put("catalog-id", catalogDefinedID);
		attributes.put("catalog-realm-id", catalogDefinedRealmID);
		attributes.put("image", image == null ? null : Base64.getEncoder().encodeToString(image));
	}

	@Override
	public void fromXML(Element element) {
		title = attribute(element, "title");
		description = attribute(element, "description");
		shortcutName = attribute(element, "shortcut-name");
		installDirectoryName = attribute(element, "install-directory-name");
		catalogDefinedID = attribute(element, "catalog-id");
		catalogDefinedRealmID = attribute(element, "catalog-realm-id");
		String encoded = attribute(element, "image");
		image = encoded == null ? null : Base64.getDecoder().decode(encoded);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getShortcutName() {
		return shortcutName == null ? title : shortcutName;
	}

	public void setShortcutName(String shortcutName) {
		this.shortcutName = shortcutName;
	}

	/**
	 * The name of the folder the blueprint is installed in: the title unless set apart.
	 */
	public String getInstallDirectoryName() {
		return installDirectoryName == null ? ClientBlueprint.sanitizeBlueprintTitle(title) : installDirectoryName;
	}

	public String getCatalogDefinedID() {
		return catalogDefinedID;
	}

	public String getCatalogDefinedRealmID() {
		return catalogDefinedRealmID;
	}

	/**
	 * This branding with what it leaves unset taken from the branding it overrides (a personal
	 * branding that names the blueprint anew over the shared one).
	 */
	public ClientBlueprintBranding over(ClientBlueprintBranding overridden) {
		ClientBlueprintBranding merged = (ClientBlueprintBranding) clone();
		merged.description = description == null ? overridden.description : description;
		merged.installDirectoryName = installDirectoryName == null ? overridden.installDirectoryName : installDirectoryName;
		merged.catalogDefinedID = catalogDefinedID == null ? overridden.catalogDefinedID : catalogDefinedID;
		merged.catalogDefinedRealmID = catalogDefinedRealmID == null ? overridden.catalogDefinedRealmID : catalogDefinedRealmID;
		merged.image = image == null ? overridden.image : image;
		return merged;
	}

	/**
	 * The icon of the blueprint's shortcut, null when it has none.
	 */
	public byte[] getImage() {
		return image;
	}
}
