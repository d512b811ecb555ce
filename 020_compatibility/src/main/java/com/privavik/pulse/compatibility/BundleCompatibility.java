/*
 * Static accessor that returns an OSGi bundle's version by asking the bundle directly.
 */
package com.privavik.pulse.compatibility;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class BundleCompatibility {

    public static Version getVersion(Bundle bundle)
    {
        return bundle.getVersion();
    }
}
