/*
 * Shows undo as a progress bar that drains from full to empty. The page cannot go back, cancel or
 * report completion, and it blocks shell close. Its monitor sets the bar full in beginTask and
 * lowers it by the accumulated work.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;

import org.eclipse.swt.widgets.Composite;

/**
 * CodeAnalyzerIgnore
 *
 */
public class UndoProgressPage extends GenericProgressPage {

  public UndoProgressPage( final TextKey titleMessageID,
		  				   final TextKey subtitleMessageID,
                           final TextKey descriptionMessageID ) {
    super( titleMessageID, subtitleMessageID, descriptionMessageID );
  }

  @Override
  protected GenericProgressMonitor createProgressMonitor() {
    return new UndoProgressMonitor();
  }

  @Override
  protected void createBodyContents( final Composite container ) {
    super.createBodyContents( container );
    // Keeps the bar hidden while maximum and selection are both set to 1000, so it first appears
    // full, matching the countdown the monitor performs.
    progressBar.setVisible( false );
    progressBar.setMaximum( 1000 );
    progressBar.setSelection( 1000 );
    progressBar.setVisible( true );
  }

  @Override
  public boolean canGoBack() {
    return false;
  }

  @Override
  public boolean isComplete() {
    return false;
  }

  @Override
  public boolean blocksShellClose() {
    return true;
  }

  @Override
  public boolean canCancel() {
    return false;
  }

  /**
   * Runs the bar in reverse of the generic monitor. beginTask fills it and each internalWorked
   * call lowers the selection by the total work done so far.
   */
  private final class UndoProgressMonitor extends GenericProgressMonitor {
	    @Override
	    public void beginTask( final String name, final int totalWork ) {
	      // After the display is disposed, asyncExec can no longer post to it, so the call returns
	      // without touching the bar.
	      if( display.isDisposed() ) {
	        return;
	      }
	      display.asyncExec( new Runnable() {
	        @Override
	        public void run() {
	          // Resets the maximum only when it differs from totalWork, then fills the bar to that
	          // maximum.
	          if( progressBar.getMaximum() != totalWork ) {
	            progressBar.setMaximum( totalWork );
	          }
	          progressBar.setSelection( progressBar.getMaximum() );
	        }
	      } );
	    }

	    @Override
	    public synchronized void internalWorked(final double work){
	      if( display.isDisposed() ) {
	        return;
	      }
	      // Worked is summed under the method's lock. The runnable reads the field when it runs,
	      // not when it was posted, so it shows the latest total.
	      worked += work;
	      display.asyncExec(new Runnable() {
	        @Override
	        public void run() {
	          // Remaining work equals the maximum minus the worked total, floored at 0: maximum
	          // 200 and worked 50 gives 150; worked 250 gives 0.
	          progressBar.setSelection(Math.max(0,progressBar.getMaximum()-(int)worked));
	        }
	      });
	    }
  }

}
