/*
 * Resolves model resources against a local base directory. init stores the base, getResourceFile
 * builds a File from it and a relative path, and getResourceInputStream opens that same file as a
 * stream. Call init before any lookup; isDefault always reports false.
 */
package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.model.IKeyedValueProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystemKeyedValueProvider implements IKeyedValueProvider {

    private File resourcesBase;
    
    public void init( File resourcesBase ) {
        this.resourcesBase = resourcesBase;
    }
    
    @Override
    public boolean isDefault() {
        return false;
    }

    public File getResourceFile( String relativePath ) {
        return new File( resourcesBase, relativePath );
    }

    @Override
    public InputStream getResourceInputStream( String relativePath ) throws IOException {
        return new FileInputStream( new File( resourcesBase, relativePath ) );
    }
}
