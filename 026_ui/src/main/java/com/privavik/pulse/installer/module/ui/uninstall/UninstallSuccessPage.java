/*
 * Builds the page shown after an uninstall without warnings: an optional description row above a
 * centered success image. Both come from UninstallSuccessKeys and follow the branding's flat-theme
 * flag. Back and cancel are disabled, the page is always complete, and its forward button,
 * labelled from configuration, yields a next result.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The success page displayed when an uninstall operation completed.
 * 
 */
public class UninstallSuccessPage extends TitledContentPage {

	public UninstallSuccessPage() {
		super(UninstallSuccessKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		// no vertical spacing between the body rows
		((GridLayout) parent.getLayout()).verticalSpacing = 0;

		// The description key has required = false, so the null check skips layout when the
		// toolkit returns no label for it.
		TransLabel descriptionLabel = getToolkit().createLocalizedMessageLabel(parent, UninstallSuccessKeys.DESCRIPTION, branding.isFlatTheme());
		if (descriptionLabel != null) {
			descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			getToolkit().adjustForFullWidth(descriptionLabel);
		}

		TransLabel imageLabel = getToolkit().createLocalizedImageLabel(parent, UninstallSuccessKeys.IMAGE, branding.isFlatTheme());
		// Grabbing both spare width and spare height lets the image row fill the remaining space
		// and sit centered in it.
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		getToolkit().adjustForFullWidth(imageLabel);
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean canCancel() {
		return false;
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public String getForwardText() {
		// The label is read from configuration each time the button text is requested, not cached.
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		return configurationContext.get(UninstallSuccessKeys.FORWARD);
	}

}
