package com.privavik.pulse.client.trans.ui;

/**
 * Told the index of the link a notification popup's user clicked.
 */
public interface IPopupButtonListener {

	void clicked(int index);
}
