/*
 * A titled page that shows a description, an image, a bold message and a "launch" checkbox, with
 * forward and back always allowed. The checkbox writes into shouldLaunch through a selection
 * listener. BlueprintLaunchModule reads that value through shouldLaunch() after the container's
 * wait returns. The page cannot be cancelled, and its forward button text comes from
 * configuration.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class BlueprintLaunchPage extends TitledContentPage {

	/**
	 * Starts true to match the checkbox, which is set to selected at the end of
	 * createBodyContents. The programmatic setSelection there fires no selection event, so without
	 * this default the two would disagree until the user clicks.
	 */
	private boolean shouldLaunch = true;
	
	public BlueprintLaunchPage() {
		super(BlueprintLaunchKeys.TITLE);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * The forward label is read from IConfigurationContext each time it is asked for, using the
	 * FORWARD key.
	 */
	@Override
	public String getForwardText() {
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		return configuration.get(BlueprintLaunchKeys.FORWARD);
	}

	@Override
	public void createBodyContents(Composite composite) {
		
		((GridLayout)composite.getLayout()).verticalSpacing = 0;
		
		// The description label may be null, and only then is its layout skipped. The image and
		// message labels are used without a null check.
		TransLabel desc = getToolkit().createLocalizedMessageLabel(composite, BlueprintLaunchKeys.DESCRIPTION, branding.isFlatTheme());
		if (desc != null) {
			desc.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			getToolkit().adjustForFullWidth(desc);
		}
		TransLabel label = getToolkit().createLocalizedImageLabel(composite, BlueprintLaunchKeys.IMAGE, branding.isFlatTheme());
		label.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true));
		getToolkit().adjustForFullWidth(label);
		
		TransLabel message = getToolkit().createLocalizedMessageLabel(composite, BlueprintLaunchKeys.MESSAGE, branding.isFlatTheme());
		
		message.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		message.setDropEffect(!branding.isFlatTitle());
		getToolkit().adjustForFullWidth(message);
		
		// The bold font copies the name and height of the first FontData entry of the label's
		// current font. Only the style changes to bold.
		FontData[] fontData = message.getFont().getFontData();
		final Font boldFont = new Font(message.getDisplay(), fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
		message.setFont(boldFont);
		// The page creates this Font itself, so it is freed when the message label is disposed.
		// Without this listener the native font resource would outlive the page.
		message.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		
		// The selection listener keeps shouldLaunch in step with the checkbox on each user click.
		// The checkbox must be final so the anonymous listener can read it.
		final TransCheckbox button = getToolkit().createLocalizedCheckbox("launch", composite, BlueprintLaunchKeys.LABEL, branding.isFlatTheme());
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				shouldLaunch = button.getSelection();
			}
		});
		
		GridData data = new GridData(SWT.CENTER, SWT.TOP, true, true);
		
		// The gap above the checkbox is 8 pixels on every OS except macOS, where it is 4.
		if (!Platform.getOS().equals(Platform.OS_MACOSX))
			data.verticalIndent = 8;
		else
			data.verticalIndent = 4;
		button.setLayoutData(data);
		button.setSelection(true);
	}

	public boolean shouldLaunch() {
		return shouldLaunch;
	}

	/**
	 * With cancel disabled, the page can be left only by going forward or back.
	 */
	@Override
	public boolean canCancel() {
		return false;
	}
	
	
}
