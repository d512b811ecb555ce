package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * The branding of Trans dialogs and popups: the branding of the window they open over, their
 * colors, button labels and the image of each message kind (TransMessageDialog's and
 * TransNotificationPopup's kinds).
 */
public interface ITransDialogBrandingProvider {

	ITransBrandingProvider getParentBranding();

	RGB getContentsBackground();

	RGB getButtonBarBackground();

	Image getButtonBarBackgroundImage();

	int getMinimumButtonWidth();

	String getOKButtonLabel();

	String getCancelButtonLabel();

	String getYesButtonLabel();

	String getNoButtonLabel();

	Image getMessageDialogImage(int kind);
}
