package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * A to-do row: shown with its image, texts, count and the runnable its click runs.
 */
public interface ITransToDoItem {

	void show(Image image, String message, String submessage, String tooltip, int number,
			Runnable onClick);

	void hide();
}
