/*
 * Base for values identified by a key and optional comma-separated scopes, sorted by key and then
 * scope string. Each value starts with a provider that fails every resource lookup, and init swaps
 * in a real one.
 */
package com.privavik.pulse.installer.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class MKeyedValue implements Comparable<MKeyedValue>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * Default provider: every getResourceInputStream call throws FileNotFoundException with the
	 * requested location, so a value that was never given a provider fails on its first read.
	 */
	private static final class NullKeyedValueProvider implements IKeyedValueProvider {
		public boolean isDefault() {
			return false;
		}
		public InputStream getResourceInputStream(String location) throws IOException {
			throw new FileNotFoundException(location);
		}
	}

	private static final IKeyedValueProvider NULL_KEYED_VALUE_PROVIDER = new NullKeyedValueProvider();
	
	/**
	 * Transient, so it is not serialized; a deserialized value has no provider until init is
	 * called again.
	 */
	private transient IKeyedValueProvider provider = NULL_KEYED_VALUE_PROVIDER;
	
	public abstract String getKey();

	public abstract String getScopes();

	public abstract Class<?> getAnnotationClass();
	
	public void init(IKeyedValueProvider provider) {
		this.provider = provider;
	}
	
	public IKeyedValueProvider getProvider() {
		return provider;
	}

	/**
	 * Splits on commas and trims each part. Example: " a, b " gives ["a", "b"]. A null or blank
	 * scope string gives an empty array, while ",a" keeps an empty first entry.
	 */
	public String[] getScopesArray() {
		String def = getScopes();
		if(def == null || def.trim().length() == 0) return new String[0];
		
		String result[] = def.split(",");
		for(int i = 0; i < result.length; i++) {
			result[i] = result[i].trim();
		}
		
		return result;
	}

	public boolean hasScope() {
		String def = getScopes();
		
		if(def == null || def.trim().length() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Orders by key, then by scope string with null treated as "". Example: key "x" with null
	 * scopes sorts before key "x" with scopes "a". The key must be non-null.
	 */
	public int compareTo( MKeyedValue o ) {
		if(this == o) return 0;
		
		int nameRank = getKey().compareTo(o.getKey());
		if(nameRank != 0) return nameRank;
		
		String ours = getScopes();
		if(ours == null) ours = "";
		
		String theirs = o.getScopes();
		if(theirs == null) theirs = "";
		
		return ours.compareTo(theirs);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[").append(getKey()).append(" as ").append(getClass().getSimpleName()).append("]");
		return b.toString();
	}
}
