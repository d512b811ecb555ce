/*
 * Holds a set of keyed values with an applicability that marks the set as global or tied to a
 * locale. Callers read the values grouped by key and split by whether each has a scope, filter
 * them by concrete type, trim them to chosen keys, or merge in another configuration whose entries
 * win over equal ones. compareTo puts global configurations ahead of locale ones.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class MConfiguration implements Comparable<MConfiguration>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MApplicability applicability;

	private SortedSet<MKeyedValue> values;

	/**
	 * Without an applicability the configuration counts as neither global nor locale.
	 */
	public boolean isGlobal() {
		if (applicability == null) {
			return false;
		}
		return applicability.isGlobal();
	}

	public boolean isLocale() {
		if (applicability == null) {
			return false;
		}
		return applicability.isLocale();
	}

	/**
	 * Returns null unless a locale applicability is present; otherwise the locale's own string
	 * form.
	 */
	public String getLocaleString() {
		if (applicability == null || !isLocale()) {
			return null;
		}
		return applicability.getLocale().getLocaleString();
	}

	/**
	 * Hands the same provider to each value in turn; with no values set nothing happens.
	 */
	public void init(IKeyedValueProvider keyedValueProvider) {
		if (values != null) {
			for (MKeyedValue value : values) {
				value.init(keyedValueProvider);
			}
		}
	}

	/**
	 * Only unscoped values whose key equals the argument are collected; a null key or no values
	 * yields an empty set, never null.
	 */
	public Set<MKeyedValue> getUnscopedKeyedValues(String key) {
		Set<MKeyedValue> results = new HashSet<MKeyedValue>();

		if (key == null)
			return results;

		if (values != null) {
			for (MKeyedValue value : values) {
				if (!value.hasScope()) {
					if (key.equals(value.getKey())) {
						results.add(value);
					}
				}
			}
		}

		return results;
	}

	/**
	 * Groups unscoped values by key, creating each key's set on first use: values a:x, a:y and b:z
	 * give {a=[x,y], b=[z]}, keys in sorted order.
	 */
	public SortedMap<String, Set<MKeyedValue>> getAllUnscopedKeyedValues() {
		SortedMap<String, Set<MKeyedValue>> results = new TreeMap<String, Set<MKeyedValue>>();
		if (values != null) {
			for (MKeyedValue value : values) {
				if (!value.hasScope()) {
					String key = value.getKey();
					Set<MKeyedValue> collection = results.get(key);
					if (collection == null) {
						collection = new HashSet<MKeyedValue>();
						results.put(key, collection);
					}
					collection.add(value);
				}
			}
		}
		return results;
	}

	/**
	 * Same grouping as the unscoped variant, keeping only values that report a scope.
	 */
	public SortedMap<String, Set<MKeyedValue>> getAllScopedKeyedValues() {
		SortedMap<String, Set<MKeyedValue>> results = new TreeMap<String, Set<MKeyedValue>>();
		if (values != null) {
			for (MKeyedValue value : values) {
				if (value.hasScope()) {
					String key = value.getKey();
					Set<MKeyedValue> collection = results.get(key);
					if (collection == null) {
						collection = new HashSet<MKeyedValue>();
						results.put(key, collection);
					}
					collection.add(value);
				}
			}
		}
		return results;
	}

	/**
	 * Scoped and unscoped values both count here, unlike the lookups above.
	 */
	public boolean containsKeyedValue(String key) {
		if (values == null)
			return false;
		for (MKeyedValue kv : values) {
			if (kv.getKey().equals(key))
				return true;
		}
		return false;
	}

	/**
	 * Entries from mm replace equal ones here; if this configuration had no values or an empty
	 * set, it takes over mm's set object itself.
	 */
	public void mergeWith (MConfiguration mm) {
		values = mergeList (values, mm.getValues());
		
	}
	
	/**
	 * Removing before adding makes the incoming element win, since add keeps an existing equal
	 * member: self {a1, b} merged with {a2}, where a1 equals a2, becomes {a2, b} rather than
	 * staying {a1, b}.
	 */
	private <E> SortedSet<E> mergeList (SortedSet<E> self, SortedSet<E> other)
	{
		if (self==null || (self.isEmpty() && other!=null)) self = other;
		else if (other!=null && other.size()!=0){
			self.removeAll(other);
			self.addAll(other);
		}
		return self;
	}
	
	/**
	 * Each typed getter returns a new sorted set of the values of that type, or null when no
	 * values were set at all.
	 */
	public SortedSet<MRectangle> getRectangles() {
		if (values == null)
			return null;
		SortedSet<MRectangle> value = new TreeSet<MRectangle>();
		for (MKeyedValue val : values) {
			if (val instanceof MRectangle) {
				value.add((MRectangle) val);
			}
		}
		return value;
	}

	public SortedSet<MText> getTexts() {
		if (values == null)
			return null;
		SortedSet<MText> value = new TreeSet<MText>();
		for (MKeyedValue val : values) {
			if (val instanceof MText) {
				value.add((MText) val);
			}
		}
		return value;
	}

	public SortedSet<MBoolean> getBooleans() {
		if (values == null)
			return null;
		SortedSet<MBoolean> value = new TreeSet<MBoolean>();
		for (MKeyedValue val : values) {
			if (val instanceof MBoolean) {
				value.add((MBoolean) val);
			}
		}
		return value;
	}

	public SortedSet<MInteger> getIntegers() {
		if (values == null)
			return null;
		SortedSet<MInteger> value = new TreeSet<MInteger>();
		for (MKeyedValue val : values) {
			if (val instanceof MInteger) {
				value.add((MInteger) val);
			}
		}
		return value;
	}

	public SortedSet<MImage> getImages() {
		if (values == null)
			return null;
		SortedSet<MImage> value = new TreeSet<MImage>();
		for (MKeyedValue val : values) {
			if (val instanceof MImage) {
				value.add((MImage) val);
			}
		}
		return value;
	}

	public SortedSet<MImages> getImageSets() {
		if (values == null)
			return null;
		SortedSet<MImages> value = new TreeSet<MImages>();
		for (MKeyedValue val : values) {
			if (val instanceof MImages) {
				value.add((MImages) val);
			}
		}
		return value;
	}

	public SortedSet<MPath> getPaths() {
		if (values == null)
			return null;
		SortedSet<MPath> value = new TreeSet<MPath>();
		for (MKeyedValue val : values) {
			if (val instanceof MPath) {
				value.add((MPath) val);
			}
		}
		return value;
	}

	public SortedSet<MKeyedValue> getValues() {
		return values;
	}

	public void setValues(SortedSet<MKeyedValue> values) {
		this.values = values;
	}

	/**
	 * Two global configurations compare as 0 and a global one sorts before any other; otherwise
	 * the locales decide. Applicability must be set on both.
	 */
	public int compareTo(MConfiguration rhs) {
		if (getApplicability().isGlobal() && rhs.getApplicability().isGlobal())
			return 0;

		if (getApplicability().isGlobal())
			return -1;

		if (rhs.getApplicability().isGlobal())
			return 1;

		return getApplicability().getLocale().compareTo(
				rhs.getApplicability().getLocale());
	}

	public MApplicability getApplicability() {
		return applicability;
	}

	public void setApplicability(MApplicability applicability) {
		this.applicability = applicability;
	}
	
	public void retainKeys(Set<String> keysToKeep) {
		retainKeysInSet(values, keysToKeep);
	}
	
	/**
	 * Removes through the iterator so the set can shrink while it is walked; a key absent from
	 * keysToKeep drops every value with that key.
	 */
	private void retainKeysInSet(SortedSet<? extends MKeyedValue> monitors, Set<String> keysToKeep) {
		if (monitors == null)
			return;
		Iterator<? extends MKeyedValue> monitorsIter = monitors.iterator();
		while (monitorsIter.hasNext()) {
			MKeyedValue value = monitorsIter.next();
			String key = value.getKey();
			if (!keysToKeep.contains(key)) {
				monitorsIter.remove();
			}
		}
	}
	
	

}
