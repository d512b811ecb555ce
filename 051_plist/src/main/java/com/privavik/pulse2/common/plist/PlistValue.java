package com.privavik.pulse2.common.plist;

import java.util.List;

/**
 * One value of a property list: a simple value (string, integer, real, date, data, true, false)
 * with its text, a dict, or an array of values.
 */
public class PlistValue {

	private String type;

	private String value;

	private PlistDict dict;

	private List<PlistValue> values;

	/**
	 * @param type the element that holds the value, such as "string" or "true"
	 */
	public PlistValue(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public PlistValue(PlistDict dict) {
		this.type = "dict";
		this.dict = dict;
	}

	public PlistValue(List<PlistValue> values) {
		this.type = "array";
		this.values = values;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the text of a simple value, null for a dict or an array
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Makes this a string holding the text.
	 */
	public void setValue(String value) {
		this.type = "string";
		this.value = value;
		this.dict = null;
		this.values = null;
	}

	/**
	 * @return the dict this value is, or null
	 */
	public PlistDict getDict() {
		return dict;
	}

	/**
	 * @return the values of the array this value is, or null
	 */
	public List<PlistValue> getValues() {
		return values;
	}
}
