package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;

/**
 * Callbacks for changing the progress display. GenericProgressPage posts each update to the UI
 * thread, so these may be called from a worker thread.
 */
public interface IProgressRenderer
{
	/**
	 * Updates the progress label in whatever way makes sense.
	 * 
	 * @param labelForProgress the new label for progress
	 */
	void updateProgressLabel(String labelForProgress);

	/**
	 * Hides the notification panel.
	 */
	void hideNotification();

	/**
	 * Updates the notification panel.
	 */
	void showNotification(ImageKey imageKey, TextKey messageKey, ImageKey buttonImageKey, TextKey buttonTooltipKey,
			Runnable runnable, IScopedContextProvider provider);

	/**
	 * Updates the details text.
	 */
	void showDetails(String expandedText);

	/**
	 * Hides the details text.
	 */
	void hideDetails();

	/**
	 * Updates whether the cancel button is blocked.
	 */
	void updateBlockCancel(boolean blockCancel);
}
