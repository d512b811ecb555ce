// Stand-in for jRegistryKey's ValueType (ca.beq.util.win32.registry), a native Windows registry
// library that no registry serves; written from its callers in this code base (011, 012).
package ca.beq.util.win32.registry;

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
