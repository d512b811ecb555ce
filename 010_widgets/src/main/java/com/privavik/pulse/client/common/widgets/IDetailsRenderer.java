/*
 * Callback contract for displaying and clearing a free-text details string.
 */
package com.privavik.pulse.client.common.widgets;

public interface IDetailsRenderer {
	void showDetails(String details);
	void hideDetails();
}
