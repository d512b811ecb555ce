package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Properties a blueprint carries (such as lineup.based for a blueprint made from an external
 * lineup): one element whose attributes are the properties. A blueprint holds one set of them.
 */
public class ClientBlueprintProperties extends ClientBlueprintRequirement {

	static final String ELEMENT = "properties";

	private Map<String, String> properties = new TreeMap<String, String>();

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return ELEMENT;
	}

	@Override
	protected void writeAttributes(Map<String, String> attributes) {
		attributes.putAll(properties);
	}

	@Override
	public void fromXML(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			properties.put(((Attr) attributes.item(i)).getName(), ((Attr) attributes.item(i)).getValue());
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public Object clone() {
		ClientBlueprintProperties copy = (ClientBlueprintProperties) super.clone();
		copy.properties = new TreeMap<String, String>(properties);
		return copy;
	}
}
