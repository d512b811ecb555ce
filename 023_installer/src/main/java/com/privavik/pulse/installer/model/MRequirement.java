/*
 * A mutable holder of three strings, compared field by field so that sorted collections order
 * requirements the same way each time.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A p2 requirement: namespace, name and version range as written. Ordered by namespace, name,
 * then range, null first.
 */
public class MRequirement implements Comparable<MRequirement>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String namespace;
	private String name;
	private String range;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public int compareTo(MRequirement rhs) {
		if (this == rhs)
			return 0;
		// A later field decides only on a tie: with equal namespace and name, ranges "[1,2)" and
		// "[2,3)" are ordered by the range strings alone.
		int result = CompareUtil.nullSafeCompare(namespace, rhs.namespace);
		if (result != 0)
			return result;
		result = CompareUtil.nullSafeCompare(name, rhs.name);
		if (result != 0)
			return result;
		// The range is compared as text, not as a parsed version range.
		return CompareUtil.nullSafeCompare(range, rhs.range);
	}
}
