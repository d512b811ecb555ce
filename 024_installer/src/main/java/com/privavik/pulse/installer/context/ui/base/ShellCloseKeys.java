package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts and one image for the dialogs shown when the window is closed while an action is still
 * running, or closed again while already closing.
 */
public interface ShellCloseKeys extends ConsumedKeySet
{
	// This title and these texts are used for the first step
	// when the user is shown that the active action will
	// continue running in background, if the shell is closed
	@KeyMeta( name = "shell.close.confirm.title" )
	TextKey TITLE = new TextKey( );
	
	@KeyMeta( name = "shell.close.confirm.message" )
	TextKey MESSAGE = new TextKey( );
	
	/**
	 * The resume and cancel texts belong to the same first step as the title and message above.
	 */
	@KeyMeta( name = "shell.close.confirm.resume" )
	TextKey RESUME = new TextKey( );
	
	@KeyMeta( name = "shell.close.confirm.cancel" )
	TextKey CANCEL = new TextKey( );
	
	// This title and message are shown if cancelling is disabled
	@KeyMeta( name = "shell.close.cancel.disabled.title" )
	TextKey CANCEL_DISABLED_TITLE = new TextKey( );
	
	@KeyMeta( name = "shell.close.cancel.disabled.message" )
	TextKey CANCEL_DISABLED_MESSAGE = new TextKey( );
	
	// This is part of a message shown to the user when
	// the shell has been closed, but the action continues
	// executing in background
	@KeyMeta( name = "shell.close.in.progress.message" )
	TextKey CLOSE_IN_PROGRESS_MESSAGE = new TextKey( );
	
	// These title and message are shown when a shell that is
	// already in the process of shutting down is closed again
	@KeyMeta( name = "shell.already.closing.title" )
	TextKey ALREADY_CLOSING_TITLE = new TextKey( );
	
	@KeyMeta( name = "shell.already.closing.message" )
	TextKey ALREADY_CLOSING_MESSAGE = new TextKey( );
	
	// This text describes what will happen if the
	// user opts to resume an action in progress
	@KeyMeta( name = "shell.close.resume.description" )
	TextKey RESUME_DESCRIPTION = new TextKey( );
	
	// These concern the option to quit without resuming
	@KeyMeta( name = "shell.close.quit.image" )
	ImageKey QUIT_IMAGE = new ImageKey( );
	
	@KeyMeta( name = "shell.close.quit.label" )
	TextKey QUIT_LABEL = new TextKey( );
	
	// This is the description, if the user opts to quit
	@KeyMeta( name = "shell.close.quit.description" )
	TextKey QUIT_DESCRIPTION = new TextKey( );
}
