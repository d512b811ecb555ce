/*
 * Display target for progress output: a notification and a details text, each with its own show
 * and hide call, plus a progress label replaced by string.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;

public interface IProgressVisualization {
	
	public void showNotification(ImageKey iconKey, TextKey textKey, ImageKey actionIconKey, TextKey actionTextKey, Runnable actionRunnable, IScopedContextProvider scopedContextProvider);
	
	public void hideNotification();
	
	public void showDetails(String details);
	
	public void hideDetails();

	public void updateProgressLabel(String label);

}
