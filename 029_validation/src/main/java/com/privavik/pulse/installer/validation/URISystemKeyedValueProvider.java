/*
 * Resolves model resources against a base URI. init stores the base, and getResourceInputStream
 * appends the relative path with URIUtil and opens the result as a URL stream. Call init before
 * any lookup; isDefault always reports false.
 */
package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.model.IKeyedValueProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.runtime.URIUtil;

public class URISystemKeyedValueProvider implements IKeyedValueProvider {

    private URI resourcesBase;
    
    public void init( URI resourcesBase ) {
        this.resourcesBase = resourcesBase;
    }
    
    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public InputStream getResourceInputStream( String relativePath ) throws IOException {
        URI path = URIUtil.append( resourcesBase, relativePath );
        return path.toURL().openStream();
    }
}
