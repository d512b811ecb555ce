package com.privavik.pulse.installer.model;

/**
 * A further, named shortcut. Shortcuts compare by name only, null first.
 */
public class MShortcut extends MPrimaryShortcut implements Comparable<MShortcut> {

	private static final long serialVersionUID = -8685995083389466117L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int compareTo(MShortcut rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(name, rhs.name);
	}
}
