package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * One element of a blueprint: its branding, a piece of software it requires, a site it draws
 * from. A requirement is written as one XML element whose attributes are its values; two
 * requirements of the same kind with the same key claim the same thing and so conflict.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement>, Cloneable {

	/**
	 * The XML element name of this kind of requirement.
	 */
	protected abstract String getElementName();

	/**
	 * What the requirement claims; two of the same kind with the same key conflict.
	 */
	protected abstract String getKey();

	/**
	 * The values as XML attributes, null values left out.
	 */
	protected abstract void writeAttributes(Map<String, String> attributes);

	/**
	 * Reads the values back from the attributes of the element.
	 */
	public abstract void fromXML(Element element);

	/**
	 * Adds this requirement's element to parent.
	 */
	public void toXML(Element parent) {
		Element element = parent.getOwnerDocument().createElement(getElementName());
		for (Map.Entry<String, String> attribute : attributes().entrySet())
			element.setAttribute(attribute.getKey(), attribute.getValue());
		parent.appendChild(element);
	}

	private Map<String, String> attributes() {
		Map<String, String> attributes = new TreeMap<String, String>();
		writeAttributes(attributes);
		attributes.values().removeIf(v -> v == null);
		return attributes;
	}

	/**
	 * True when both claim the same thing: the same kind and key, whatever their other values.
	 */
	public boolean conflictsWith(ClientBlueprintRequirement other) {
		return other != null && getElementName().equals(other.getElementName())
				&& String.valueOf(getKey()).equals(String.valueOf(other.getKey()));
	}

	/**
	 * A requirement is valid when it names what it claims.
	 */
	public boolean isValid() {
		return getKey() != null && getKey().length() > 0;
	}

	/**
	 * Reads the requirement an element of a blueprint stands for; null for an element no
	 * requirement is written as.
	 */
	public static ClientBlueprintRequirement createFromXML(Element element) {
		ClientBlueprintRequirement requirement;
		switch (element.getTagName()) {
		case ClientBlueprintBranding.ELEMENT:
			requirement = new ClientBlueprintBranding();
			break;
		case ClientBlueprintRequiredCapability.ELEMENT:
			requirement = new ClientBlueprintRequiredCapability();
			break;
		case ClientBlueprintUpdateSite.ELEMENT:
			requirement = new ClientBlueprintUpdateSite();
			break;
		case ClientBlueprintRequiredSoftware.ELEMENT:
			requirement = new ClientBlueprintRequiredSoftware();
			break;
		case ClientBlueprintRelatedSoftware.ELEMENT:
			requirement = new ClientBlueprintRelatedSoftware();
			break;
		case ClientBlueprintProperties.ELEMENT:
			requirement = new ClientBlueprintProperties();
			break;
		case ClientBlueprintTouchpointData.ELEMENT:
			requirement = new ClientBlueprintTouchpointData();
			break;
		case ClientBlueprintWorkspaceConfiguration.ELEMENT:
			requirement = new ClientBlueprintWorkspaceConfiguration();
			break;
		default:
			return null;
		}
		requirement.fromXML(element);
		return requirement;
	}

	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	@Override
	public int compareTo(ClientBlueprintRequirement other) {
		int result = getElementName().compareTo(other.getElementName());
		if (result == 0)
			result = String.valueOf(getKey()).compareTo(String.valueOf(other.getKey()));
		if (result == 0)
			result = attributes().toString().compareTo(other.attributes().toString());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClientBlueprintRequirement && compareTo((ClientBlueprintRequirement) other) == 0;
	}

	@Override
	public int hashCode() {
		return attributes().hashCode() ^ getElementName().hashCode();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getElementName() + attributes();
	}
}
