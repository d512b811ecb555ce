package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A reference to another model object by its id, written as an id attribute.
 */
public class IDValue extends ModelObject implements Comparable<IDValue> {
	public IDValue() {

	}

	public IDValue(String id) {
		this.id = id;
	}

	private String id;
	private Object parent;

	/**
	 * Ordering uses only id, through CompareUtil.nullSafeCompare.
	 */
	@Override
	public int compareTo(IDValue other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	@XmlTransient
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/**
	 * Equal when the ids are, matching compareTo, so sets of ids compare and hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof IDValue && compareTo((IDValue) obj) == 0;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}

}
