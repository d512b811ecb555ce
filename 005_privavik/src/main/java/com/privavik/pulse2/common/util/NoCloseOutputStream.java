/*
 * Wraps an output stream so that close only flushes and the underlying stream stays open. Bulk
 * writes go directly to it rather than through FilterOutputStream's byte-by-byte default.
 */
package com.privavik.pulse2.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NoCloseOutputStream extends FilterOutputStream {

    public NoCloseOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void close () throws IOException {
        flush();
    }
    
    @Override
    public void write (byte[] bytes, int offset, int len) throws IOException {
        out.write(bytes, offset, len);
    }
}
