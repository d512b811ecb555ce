package com.privavik.pulse2.common.plist;

import java.util.ArrayList;
import java.util.List;

/**
 * A key of a property list's dict and its value. An array value is kept as the entry's list of
 * values; any other value is the list's one element.
 */
public class PlistDictEntry {

	private String key;

	private final List<PlistValue> values = new ArrayList<PlistValue>();

	private boolean array;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the values themselves: changing the list changes the entry
	 */
	public List<PlistValue> getValues() {
		return values;
	}

	/**
	 * @return whether the value is an array; so is one of other than exactly one value
	 */
	public boolean isArray() {
		return array || values.size() != 1;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	/**
	 * @return the index of the first value whose text is value, -1 if none
	 */
	public int indexOf(String value) {
		for (int i = 0; i < values.size(); i++) {
			if (value.equals(values.get(i).getValue()))
				return i;
		}
		return -1;
	}

	public boolean containsValue(String value) {
		return indexOf(value) >= 0;
	}

	/**
	 * Inserts a string value at the index.
	 */
	public void addValue(int index, String value) {
		values.add(index, new PlistValue("string", value));
	}
}
