/*
 * Counts bytes read through the wrapped stream, scaled by a multiplier, and reports them to a
 * progress monitor in units of 1024. Each read adds to a running remainder, whole units go to
 * worked, and close reports any leftover fraction through internalWorked.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressReportingInputStream extends FilterInputStream {
	protected final long multiplier;

	protected IProgressMonitor monitor;

	private long leftToCount = 0;

	public ProgressReportingInputStream(InputStream in,
			IProgressMonitor monitor, long multiplier) {
		super(in);
		this.monitor = monitor;
		this.multiplier = multiplier;
	}

	@Override
	public int read() throws IOException {
		int value = in.read();
		if (value >= 0)
			worked(multiplier);
		return value;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		if (count > 0)
			worked(count * multiplier);
		return count;
	}

	// reports progress to the monitor in units of 1024
	private void worked(long incr) {
		leftToCount += incr;
		// A remainder of 2500 gives 2 units and leaves 452 carried into the next read.
		int unitsForMonitor = (int) (leftToCount / 1024);
		leftToCount -= (unitsForMonitor * 1024L);
		if (unitsForMonitor > 0)
			monitor.worked(unitsForMonitor);
	}

	@Override
	public void close() throws IOException {
		in.close();
		if (leftToCount > 0)
			monitor.internalWorked((double) leftToCount / 1024.0);
	}
}
