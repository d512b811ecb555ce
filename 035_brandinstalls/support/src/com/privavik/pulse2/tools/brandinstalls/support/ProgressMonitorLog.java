package com.privavik.pulse2.tools.brandinstalls.support;

import java.util.List;

import net.sf.launch4j.Log;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Launch4j's log for BuildBrandedInstaller's .exe build: each line Launch4j reports is the
 * monitor's sub task, one tick each (Launch4j's failures reach the caller as the exception its
 * build throws; the caller's error list is not written). It is packed as resources/support.jar (built against
 * Launch4j's jar, which is loaded beside it from the launch4j directory at run time).
 */
public class ProgressMonitorLog extends Log {

	private final IProgressMonitor monitor;

	public ProgressMonitorLog( List<Exception> errors, IProgressMonitor monitor ) {
		this.monitor = monitor;
	}

	public void clear() {
		// the monitor keeps no lines
	}

	public void append( String line ) {
		monitor.subTask( line );
		monitor.worked( 1 );
	}
}
