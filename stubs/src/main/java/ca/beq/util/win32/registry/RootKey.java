// Stand-in for jRegistryKey's RootKey (ca.beq.util.win32.registry), a native Windows registry
// library that no registry serves; written from its callers in this code base (001_ca, 011, 012).
package ca.beq.util.win32.registry;

/**
 * The registry hives a RegistryKey lies under.
 */
public enum RootKey {
	HKEY_CURRENT_USER,
	HKEY_LOCAL_MACHINE
}
