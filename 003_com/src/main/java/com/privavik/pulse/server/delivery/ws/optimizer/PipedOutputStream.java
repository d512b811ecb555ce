/*
 * Writing end of a pipe into this package's PipedInputStream: writes are handed to the sink's
 * receive methods, flush wakes threads waiting on the sink's monitor, and close calls
 * receivedLast. The pipe is connected either in the constructor or later through connect, and
 * writing before that throws IOException.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counterpart of java.io.PipedOutputStream that writes into this package's
 * PipedInputStream.
 */

public class PipedOutputStream extends OutputStream {

    private PipedInputStream sink;

    public PipedOutputStream(PipedInputStream sink) throws IOException {
        connect(sink);
    }

    public PipedOutputStream() {
    }

    public synchronized void connect(PipedInputStream source)
            throws IOException {
        if (source == null)
            throw new NullPointerException();

        // A second connect, or a sink already marked connected, is refused rather than rewired.
        if (sink != null || source.connected)
            throw new IOException("Already connected");

        sink = source;
        source.in = -1;
        source.out = 0;
        source.connected = true;
    }

    public void write(int ib) throws IOException {
        if (sink == null)
            throw new IOException("Pipe not connected");

        sink.receive(ib);
    }

    public void write(byte[] cbuf, int off, int len) throws IOException {
        if (sink == null)
            throw new IOException("Pipe not connected");

        if (cbuf == null)
            throw new NullPointerException();
        else if ((off < 0) || (off > cbuf.length) || (len < 0)
                || ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0)
            return;

        sink.receive(cbuf, off, len);
    }

    public synchronized void flush() throws IOException {
        if (sink != null) {
            synchronized (sink) {
                sink.notifyAll();
            }
        }
    }

    public void close() throws IOException {
        if (sink != null)
            sink.receivedLast();
    }

}
