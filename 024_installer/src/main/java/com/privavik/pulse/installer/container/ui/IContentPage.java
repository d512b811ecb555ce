/*
 * Defines one page of the installer's SWT wizard: init hands it its container and Module,
 * createContents builds its controls, the query methods supply the button states and labels, and
 * goForward or goBackward return a SequenceResult.
 */
package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IContentPage 
{
	void init( IGUIContainer container, Module module );
	
	Control createContents( Composite parent );

	boolean canGoBack();

	boolean canCancel();

	boolean isComplete();
	
	String getForwardText();

	String getBackText();

	String getCancelText();

	SequenceResult goForward();

	SequenceResult goBackward();
	
	boolean blocksShellClose();
	
	void cancelAndWait();
	
	void setPaused( boolean paused );
	
	Module getModule();
}
