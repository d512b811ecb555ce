/*
 * Callback that receives a File to open, registered on an IGUIContainer.
 */
package com.privavik.pulse.installer.container.ui;

import java.io.File;

public interface IOpenFileListener 
{
	public void openFile( File file );
}
