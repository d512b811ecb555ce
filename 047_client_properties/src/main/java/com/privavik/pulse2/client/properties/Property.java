/*
 * Holds one client property as a mutable bean: its name, a value of type T, the scope type it
 * belongs to and its last change time; the Boolean, Integer and String subclasses only fix T.
 */
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * A named client property: its value, the scope it is set in and when it was last changed.
 */
public abstract class Property<T> {

	private String name;
	private T value;
	private PropertyScopeType type;
	private Date modifiedOn;

	/**
	 * Leaves every field null; a property built this way is filled through the setters.
	 */
	public Property() {
	}

	/**
	 * Stores the arguments as given, without checks; the Date is kept by reference, so later
	 * changes to that object show in getModifiedOn.
	 */
	protected Property(String name, T value, PropertyScopeType type, Date modifiedOn) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.modifiedOn = modifiedOn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public PropertyScopeType getType() {
		return type;
	}

	public void setType(PropertyScopeType type) {
		this.type = type;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}
}
