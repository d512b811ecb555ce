/*
 * Stream helpers: a shared OutputStream that discards everything, reading a whole file into
 * memory, chunked copying with optional progress reporting, and reading an exact number of bytes.
 * The copy overloads all delegate to the four-argument form, supplying a new 32 KB buffer, a null
 * monitor or both. None of the copy methods close the streams they are given.
 */
package com.privavik.pulse2.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class StreamServices {

    /**
     * The write overrides do nothing, and flush and close are OutputStream's empty defaults, so
     * one shared instance serves every caller.
     */
    public static final OutputStream DEV_NULL_OUTPUTSTREAM = new OutputStream() {
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // do Nothing
        }
        @Override
        public void write(byte[] b) throws IOException {
            // do Nothing
        }
        @Override
        public void write(int b) throws IOException {
            // do Nothing
        }
    };
    
    /**
     * The whole file is held in memory, and the input is closed even when copying fails.
     */
    public static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(is, baos);
        } finally {
            is.close();
        }
        return baos.toByteArray();
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        copy(is, os, new byte[32768], null);
    }

    public static void copy(InputStream is, OutputStream os, IProgressMonitor monitor) throws IOException {
        copy(is, os, new byte[32768], monitor);
    }

    public static void copy(InputStream is, OutputStream os, byte[] copyBuffer) throws IOException {
        copy(is, os, copyBuffer, null);
    }
    
    /**
     * Copies until read returns -1. monitor.worked receives each chunk's byte count, so progress
     * totals are in bytes; with a null monitor none is reported.
     */
    public static void copy(InputStream is, OutputStream os, byte[] copyBuffer, IProgressMonitor monitor) throws IOException {
        int n = -1;
        while ((n = is.read(copyBuffer)) >= 0) {
            os.write(copyBuffer, 0, n);
            if (monitor != null) {
                monitor.worked(n);
            }
        }
    }

    /**
     * Reads until the buffer is completely full, stopping as soon as read returns 0 or -1. With a
     * 16-byte buffer and a stream holding 10 bytes, filled ends at 10 and the IOException reports
     * "Could not read 16 bytes.".
     */
    public static void fill(InputStream is, byte[] buffer) throws IOException {
        int filled=0;
        int n;
        while( (n = is.read( buffer, filled, buffer.length - filled)) > 0) {
            filled += n;
            if( filled >= buffer.length) {
                // a buffer is filled
                break;
            }
        }
        if( filled < buffer.length) {
            throw new IOException( "Could not read " + buffer.length + " bytes.");
        }
    }
}
