/*
 * Holds the key and scopes strings shared by the configured model values; each subclass adds its
 * own value field and reports its annotation class.
 */
package com.privavik.pulse.installer.model;

/**
 * A keyed value whose key and scopes are kept as the model wrote them.
 * equals and hashCode use key and scopes only, like MImages.
 */
public abstract class AbstractKeyedValue
	extends MKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	private String key;

	private String scopes;

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getScopes() {
		return scopes;
	}

	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null key or null scopes contributes 0, consistent with equals treating two nulls as a
		// match.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((scopes == null) ? 0 : scopes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an MText and an MImage with equal key and scopes are
		// still not equal.
		if (getClass() != obj.getClass())
			return false;
		AbstractKeyedValue other = (AbstractKeyedValue) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (scopes == null) {
			if (other.scopes != null)
				return false;
		} else if (!scopes.equals(other.scopes))
			return false;
		return true;
	}

}
