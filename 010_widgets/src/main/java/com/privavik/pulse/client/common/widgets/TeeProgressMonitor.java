/*
 * Passes each progress-monitor call to every wrapped monitor in array order, so one job can report
 * to several monitors at once. Cancellation is shared as well: a local flag latches as soon as any
 * wrapped monitor reports being canceled.
 */
package com.privavik.pulse.client.common.widgets;

import org.eclipse.core.runtime.IProgressMonitor;

public class TeeProgressMonitor implements IProgressMonitor {

	private IProgressMonitor[] monitors;
	private boolean canceled;
	
	public TeeProgressMonitor( IProgressMonitor... monitors ) {
		this.monitors = monitors;
	}
	
	public void beginTask( String name, int totalWork ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.beginTask( name, totalWork );
		}
	}

	public void done() {
		for( IProgressMonitor monitor : monitors ) {
			monitor.done();
		}
	}

	public void internalWorked( double work ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.internalWorked( work );
		}
	}

	/**
	 * Polling is what spreads cancellation. The first monitor found canceled causes all the others
	 * to be set canceled and the flag to latch, so later calls return true without asking the
	 * monitors again.
	 */
	public boolean isCanceled() {
		if ( canceled) {
			return true;
		}
		
		for( IProgressMonitor monitor : monitors ) {
			if ( monitor.isCanceled() ) {
				for( IProgressMonitor monitor2 : monitors ) {
					if ( monitor2 != monitor ) {
						monitor2.setCanceled( true );
					}
				}
				canceled = true;
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The flag is set here as well, so setCanceled(false) also clears the latch.
	 */
	public void setCanceled( boolean value ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.setCanceled( value );
		}
		canceled = value;
	}

	public void setTaskName( String name ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.setTaskName( name );
		}
	}

	public void subTask( String name ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.subTask( name );
		}
	}

	public void worked( int work ) {
		for( IProgressMonitor monitor : monitors ) {
			monitor.worked( work );
		}
	}
}
