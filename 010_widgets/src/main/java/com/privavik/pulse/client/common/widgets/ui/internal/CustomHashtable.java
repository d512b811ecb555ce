/*
 * Maps elements to values by the identity a viewer's comparer gives them instead of the elements'
 * own equals and hashCode. Each operation wraps its argument in a Key, whose hashCode and equals
 * defer to the table's comparer, and hands that Key to a plain HashMap. Two distinct objects that
 * the comparer calls equal, such as two copies of one model object matched by id, therefore find
 * the same entry.
 */
package com.privavik.pulse.client.common.widgets.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IElementComparer;

/**
 * A table whose keys are matched by a viewer's element comparer (equals and hashCode of the
 * elements themselves when it is null), as viewers match their elements.
 */
public class CustomHashtable {

	private final IElementComparer comparer;

	private final Map<Key, Object> entries;

	public CustomHashtable(IElementComparer comparer) {
		this(16, comparer);
	}

	public CustomHashtable(int initialCapacity, IElementComparer comparer) {
		this.comparer = comparer;
		this.entries = new HashMap<Key, Object>(initialCapacity);
	}

	public Object put(Object key, Object value) {
		return entries.put(new Key(key), value);
	}

	public Object get(Object key) {
		return entries.get(new Key(key));
	}

	public boolean containsKey(Object key) {
		return entries.containsKey(new Key(key));
	}

	public Object remove(Object key) {
		return entries.remove(new Key(key));
	}

	public int size() {
		return entries.size();
	}

	/**
	 * An inner class, not static, so that hashCode and equals can read the table's comparer. With
	 * a null comparer, a null key throws NullPointerException from hashCode.
	 */
	private final class Key {

		private final Object element;

		Key(Object element) {
			this.element = element;
		}

		public int hashCode() {
			return comparer == null ? element.hashCode() : comparer.hashCode(element);
		}

		public boolean equals(Object other) {
			if (!(other instanceof Key))
				return false;
			Object o = ((Key) other).element;
			return comparer == null ? element.equals(o) : comparer.equals(element, o);
		}
	}
}
