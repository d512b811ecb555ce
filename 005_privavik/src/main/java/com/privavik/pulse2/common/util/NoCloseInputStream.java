/*
 * Wraps an input stream so that close does nothing, which lets code that closes its input leave
 * the underlying stream open for the caller. Bulk reads go straight to the wrapped stream.
 */
package com.privavik.pulse2.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NoCloseInputStream extends FilterInputStream {

    public NoCloseInputStream(InputStream stream) {
        super(stream);
    }

    @Override
    public void close() throws IOException {
       //ignore the close call 
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

}
