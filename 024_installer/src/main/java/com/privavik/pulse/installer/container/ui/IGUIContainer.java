/*
 * Extends IContainer with the SWT host that shows IContentPage instances. It covers moving back,
 * forward or cancelling, refreshing buttons and title, and waiting for a module's SequenceResult.
 * It also gives access to the Display and Shell, and keeps a collection of open files with
 * IOpenFileListener registration.
 */
package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.File;
import java.util.Collection;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface IGUIContainer extends IContainer
{
	public void showPage( IContentPage page );
	
	public void goBack( );
	
	public void goForward( );
	
	public void cancel( );
	
	public void updateButtons( );
	
	public void updateTitle( );
	
	public SequenceResult waitForModule( );
	
	public Display getContainerDisplay( );
	
	public Shell getShell( );
	
	public Collection<File> getOpenFiles( );
	
	public void addOpenFileListener( IOpenFileListener listener );
	
	public void removeOpenFileListener( IOpenFileListener listener );
	
	public boolean isBranched( );

}
