package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse.installer.model.IKeyedValueProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A defaults provider that also exposes entries by relative path, such as meta/sequences.xml.
 */
public interface IDefaultsKeyedValueProvider extends IKeyedValueProvider {
    /**
     * Access the raw stream of data at the given path
     */
    public InputStream getRawInputStream(String path) throws IOException;

}
