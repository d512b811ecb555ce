/*
 * Holds one name/value pair as XML attributes. Its order, by name and then by value, decides the
 * order and uniqueness of entries in a sorted set such as the one Parameters holds.
 */
package com.privavik.pulse.common.delivery.model.internal;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One name/value entry of a parameter map, as ParameterXmlAdapter writes it. Ordered by name,
 * then value.
 */
public class Parameter implements Comparable<Parameter> {

	private String name;
	private String value;

	public Parameter() {
	}

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(Parameter other) {
		if (this == other)
			return 0;
		// The value only breaks ties between equal names, so two entries with the same name but
		// different values both stay in a sorted set.
		int result = CompareUtil.nullSafeCompare(name, other.name);
		if (result != 0)
			return result;
		return CompareUtil.nullSafeCompare(value, other.value);
	}
}
