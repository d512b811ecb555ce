package com.privavik.pulse.client.common.winregistry;

/**
 * A named value of a Windows registry key, with its registry type and data (a String for the
 * text types, an Integer for REG_DWORD).
 */
public class WindowsRegistryValue {

	/**
	 * The registry's value types.
	 */
	public enum ValueType {
		REG_NONE,
		REG_SZ,
		REG_EXPAND_SZ,
		REG_BINARY,
		REG_DWORD,
		REG_DWORD_BIG_ENDIAN,
		REG_DWORD_LITTLE_ENDIAN,
		REG_LINK,
		REG_MULTI_SZ,
		REG_RESOURCE_LIST,
		REG_FULL_RESOURCE_DESCRIPTOR,
		REG_RESOURCE_REQUIREMENTS_LIST,
		REG_QWORD
	}

	private String name;

	private ValueType type;

	private Object data;

	public WindowsRegistryValue() {
	}

	public WindowsRegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @return the data as text, or null when there is none
	 */
	public String getStringValue() {
		return data == null ? null : data.toString();
	}
}
