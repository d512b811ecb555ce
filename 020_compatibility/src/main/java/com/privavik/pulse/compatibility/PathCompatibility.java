/*
 * Static pass-through that asks an IPath for its form relative to another path.
 */
package com.privavik.pulse.compatibility;

import org.eclipse.core.runtime.IPath;

public class PathCompatibility {

	public static IPath makeRelativeTo(IPath path, IPath first) {
		return path.makeRelativeTo(first);
	}
}
