package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * The branding a Trans widget draws with: the background behind it, the indent between its parts
 * and the images of radio buttons and checkboxes in each state.
 */
public interface ITransBrandingProvider {

	Image getBackgroundImage();

	int getCommonIndent();

	Image getRadioButtonImage(boolean selected, boolean focus);

	Image getCheckboxImage(boolean selected, boolean focus);
}
