// Stand-in for jRegistryKey's RegistryException (ca.beq.util.win32.registry), a native Windows
// registry library that no registry serves; written from its callers in this code base.
package ca.beq.util.win32.registry;

/**
 * A registry operation failed, or the native library could not be used.
 */
public class RegistryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RegistryException() {
		super();
	}

	public RegistryException(String message) {
		super(message);
	}
}
