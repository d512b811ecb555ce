/*
 * Immutable value pairing an OS name with a relative path. Equality and hashing cover both fields
 * and tolerate nulls, so duplicates collapse inside the sets that JetbrainsPackBuilder maps per
 * component.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

public class JetbrainsPackComponentExecutable {
	
	private final String os;
	private final String relativePath;

	public JetbrainsPackComponentExecutable(final String os, final String relativePath) {
		this.os = os;
		this.relativePath = relativePath;
	}

	public String getOs() {
		return os;
	}

	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public int hashCode() {
		// Computes 31 * (31 + hash(os)) + hash(relativePath) with null hashing to 0, so an
		// instance with both fields null hashes to 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((os == null) ? 0 : os.hashCode());
		result = prime * result + ((relativePath == null) ? 0 : relativePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an instance of a subclass is never equal to an instance of
		// this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		JetbrainsPackComponentExecutable other = (JetbrainsPackComponentExecutable) obj;
		if (os == null) {
			if (other.os != null) {
				return false;
			}
		} else if (!os.equals(other.os)) {
			return false;
		}
		if (relativePath == null) {
			if (other.relativePath != null) {
				return false;
			}
		} else if (!relativePath.equals(other.relativePath)) {
			return false;
		}
		return true;
	}
	
}
