package com.privavik.pulse.installer.delegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects whose classes are found through a given class loader (one that sees the
 * processors' bundles) rather than through this class's own.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {

	private ClassLoader loader;

	public ObjectInputStreamWithLoader(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Classes read from now on are found through loader; null goes back to the default lookup.
	 */
	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
		if (loader != null) {
			try {
				return Class.forName(description.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// primitive and array types and the JDK's own classes are resolved by default
			}
		}
		return super.resolveClass(description);
	}
}
