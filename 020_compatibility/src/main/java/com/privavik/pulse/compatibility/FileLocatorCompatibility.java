/*
 * Static pass-through to FileLocator that returns the File for an OSGi bundle and lets any
 * IOException reach the caller.
 */
package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class FileLocatorCompatibility {

	public static File getBundleFile(Bundle bundle) throws IOException {
		return FileLocator.getBundleFile(bundle);
	}
}
