// Stand-in for jRegistryKey's RegistryValue (ca.beq.util.win32.registry), a native Windows
// registry library that no registry serves; written from its callers in this code base.
package ca.beq.util.win32.registry;

/**
 * A named value of a registry key with its type and data, as RegistryKey.getValue returns it and
 * RegistryKey.setValue takes it.
 */
public class RegistryValue {

	private final String name;

	private final ValueType type;

	private final Object data;

	public RegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public ValueType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public String getStringValue() {
		return data == null ? null : data.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RegistryValue))
			return false;
		RegistryValue other = (RegistryValue) obj;
		return name.equals(other.name) && type == other.type
				&& (data == null ? other.data == null : data.equals(other.data));
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
