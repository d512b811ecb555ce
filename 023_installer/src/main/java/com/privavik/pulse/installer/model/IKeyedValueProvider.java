/*
 * Contract reporting whether it is the default provider and opening named resources as streams.
 */
package com.privavik.pulse.installer.model;

import java.io.IOException;
import java.io.InputStream;

public interface IKeyedValueProvider {
    public boolean isDefault();
    InputStream getResourceInputStream(String resource) throws IOException;
}
