/*
 * Builds the success page: an optional description, an image, a bold message and, while the module
 * still has common processors, a launch checkbox whose state drives shouldLaunch. The page is
 * complete at once, offers neither back nor cancel, and its forward step yields a plain next
 * result under the configured forward label. InstallSuccessModule reads shouldLaunch after the
 * page returns to decide whether to run the processors.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.delivery.IInstallSuccessModuleAugmentorContext;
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

public class InstallSuccessPage extends AbstractInstallSuccessPage {

	/**
	 * Starts true, matching the checkbox's initial ticked state; without a checkbox it stays true.
	 */
	protected boolean shouldLaunch = true;

	public InstallSuccessPage() {
		super(InstallSuccessKeys.TITLE);
	}

	public boolean canGoBack() {
		return false;
	}

	public boolean isComplete() {
		return true;
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	/** Returns the configured forward label. */
	@Override
	public String getForwardText() {
		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);
		return config.get(InstallSuccessKeys.FORWARD);
	}

	@Override
	public void createBodyContents(Composite area) {
		((GridLayout) area.getLayout()).verticalSpacing = 0;
		TransLabel duration = this.getToolkit()
				.createLocalizedMessageLabel(area,
						InstallSuccessKeys.DESCRIPTION, branding.isFlatTheme());
		// A null label is skipped, which matches DESCRIPTION being the only optional key in the
		// set.
		if (duration != null) {
			duration.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			this.getToolkit().adjustForFullWidth(duration);
		}

		TransLabel imageLabel = this.getToolkit()
				.createLocalizedImageLabel(area, InstallSuccessKeys.IMAGE, branding.isFlatTheme());
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true));
		this.getToolkit().adjustForFullWidth(imageLabel);

		TransLabel messageLabel = this.getToolkit()
				.createLocalizedMessageLabel(area, InstallSuccessKeys.MESSAGE, branding.isFlatTheme());
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		messageLabel.setLayoutData(gridData);
		messageLabel.setDropEffect(true);
		FontData[] fd = messageLabel.getFont().getFontData();
		// Derives a bold font from the label's first FontData entry. SWT fonts must be disposed
		// explicitly, so the dispose listener on the area frees the font when the page goes away.
		final Font boldFont = new Font(messageLabel.getDisplay(), fd[0]
				.getName(), fd[0].getHeight(), SWT.BOLD);
		messageLabel.setFont(boldFont);
		area.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		this.getToolkit().adjustForFullWidth(messageLabel);

		IInstallSuccessModuleAugmentorContext moduleAugmentor = getContextProvider()
				.getContext(IInstallSuccessModuleAugmentorContext.class);
		// When the augmentor asks to skip processors, the module's processor list is cleared in
		// place. The checkbox below is then not shown, and the module's run loop finds nothing to
		// run.
		if (moduleAugmentor != null && moduleAugmentor.isSkipProcessors()) {
			getModule().getCommonProcessors().clear();
		}

		if (!getModule().getCommonProcessors().isEmpty()) {
			final TransCheckbox launch = getToolkit()
					.createLocalizedCheckbox("launch", area,
							InstallSuccessKeys.LAUNCH, branding.isFlatTheme());
			if (launch != null) {
				GridData data = new GridData(SWT.CENTER, SWT.TOP, true, true);
				// The checkbox sits 4 pixels lower on Mac and 8 pixels lower elsewhere.
				if (Platform.getOS().equals(Platform.OS_MACOSX)) {
					data.verticalIndent = 4;
				} else {
					data.verticalIndent = 8;
				}
				launch.setLayoutData(data);
				launch.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Each click copies the checkbox state into shouldLaunch, which the module
						// reads once the page finishes.
						shouldLaunch = launch.getSelection();
					}
				});
				launch.setSelection(true);
			} else {
				// leave align top
				gridData.verticalAlignment = SWT.TOP;
				gridData.grabExcessVerticalSpace = true;
			}
		} else {
			// leave align top
			gridData.verticalAlignment = SWT.TOP;
			gridData.grabExcessVerticalSpace = true;
		}
	}

	@Override
	public boolean shouldLaunch() {
		return shouldLaunch;
	}

	public boolean canCancel() {
		return false;
	}

}
