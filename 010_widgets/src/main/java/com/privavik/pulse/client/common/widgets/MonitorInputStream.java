package com.privavik.pulse.client.common.widgets;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Counts each byte read or skipped as one unit of work on the wrapped monitor.
 */
public class MonitorInputStream extends FilterInputStream {

	private IProgressMonitor monitor;
	private final IDetailsRenderer detailsRenderer;
	
	public MonitorInputStream(InputStream in, IProgressMonitor monitor, int totalWork) {
		super( in );
		this.monitor = monitor;
		this.detailsRenderer = null;
		// beginTask runs here, so callers must not begin the task again; close() ends it.
		monitor.beginTask( "reading stream", totalWork );
	}
	
	public MonitorInputStream( InputStream in, int totalWork, IProgressMonitor monitor, IDetailsRenderer detailsRenderer ) {
		super( in );
		this.monitor = monitor;
		this.detailsRenderer = detailsRenderer;
		monitor.beginTask( "reading stream", totalWork );
	}
	
	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream (-1) is not counted as work.
		if ( b >= 0 ) {
			monitor.worked( 1 );
		}
		
		return b;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		int count = super.read(buffer, byteOffset, byteCount);
		// Both -1 at end of stream and 0 from a zero-length request are left out of the count.
		if (count > 0) {
			monitor.worked(count);
		}
		
		return count;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		int count = super.read(buffer);
		if (count > 0) {
			monitor.worked(count);
		}
		
		return count;
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		long count = super.skip(byteCount);
		if (count > 0) {
			monitor.worked(Long.valueOf(count).intValue());
		}
		
		return count;
	}
	
	@Override
	public void close() throws IOException {
		// done() runs only after the underlying close returns; if close throws, the task is never
		// ended.
		super.close();
		monitor.done();
	}
}
