package com.privavik.pulse2.common.plist;

import java.util.ArrayList;
import java.util.List;

/**
 * A dict of a property list (such as a macOS application's Info.plist): its entries in order.
 */
public class PlistDict {

	private final List<PlistDictEntry> entries = new ArrayList<PlistDictEntry>();

	/**
	 * @return the entries themselves: changing the list changes the dict
	 */
	public List<PlistDictEntry> geDictEntries() {
		return entries;
	}

	/**
	 * @return the entry of the key, or null
	 */
	public PlistDictEntry findEntry(String key) {
		for (PlistDictEntry entry : entries) {
			if (key.equals(entry.getKey()))
				return entry;
		}
		return null;
	}
}
