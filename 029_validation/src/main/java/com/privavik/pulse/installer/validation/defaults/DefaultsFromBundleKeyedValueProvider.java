/*
 * Reads default resources out of an OSGi bundle: paths are looked up as bundle entries, and
 * resource ids are first placed under the meta/resources folder before the same lookup.
 */
package com.privavik.pulse.installer.validation.defaults;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

public class DefaultsFromBundleKeyedValueProvider implements
        IDefaultsKeyedValueProvider {

    private Bundle resourcesBundle;

    public DefaultsFromBundleKeyedValueProvider(Bundle bundle) {
        this.resourcesBundle = bundle;
    }

    public boolean isDefault() {
        return true;
    }

    public InputStream getRawInputStream(String path) throws IOException {
        // Bundle.getEntry gives null for an absent entry, and that is turned into
        // FileNotFoundException, so a missing resource fails here the same way as in the
        // file-based provider.
        URL entry = resourcesBundle.getEntry(path);
        if (entry == null) {
            throw new FileNotFoundException(path);
        }
        return entry.openStream();
    }

    public InputStream getResourceInputStream(String resourceId)
            throws IOException {
        return getRawInputStream("meta/resources/" + resourceId);
    }

}
