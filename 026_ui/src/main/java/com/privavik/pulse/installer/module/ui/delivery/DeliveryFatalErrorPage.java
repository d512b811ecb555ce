/*
 * Fatal error page built on GenericErrorPage with two options, one that opens the support bundle
 * and one that quits. The options are added before the base class builds the body. Selecting the
 * support bundle option starts a new thread that runs OpenSupportBundleRunnable with this page's
 * context provider, container and toolkit.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;
import com.privavik.pulse.installer.module.ui.result.OpenSupportBundleRunnable;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

public class DeliveryFatalErrorPage extends GenericErrorPage {

	@Override
	public void createBodyContents(Composite parent) {
		// Options must be added before super.createBodyContents builds the body from them. The
		// show option comes first and quit second.
		addOption(createShowOption());
		addQuitOption(DeliveryFatalErrorKeys.QUIT_DESCRIPTION);

		super.createBodyContents(parent);
	}

	public DeliveryFatalErrorPage() {
		super(DeliveryFatalErrorKeys.TITLE, DeliveryFatalErrorKeys.MESSAGE);
	}

	protected ErrorHandlingOption createShowOption() {
		return new ErrorHandlingOption(DeliveryFatalErrorKeys.SHOW_IMAGE,
				DeliveryFatalErrorKeys.SHOW_LABEL,
				DeliveryFatalErrorKeys.SHOW_DESCRIPTION,
				new DeliveryFatalErrorPage.OpenSupportBundleListener());
	}

	/**
	 * Every selection change starts another thread, so the support bundle work does not run on the
	 * thread that delivers the event.
	 */
	public class OpenSupportBundleListener implements
			ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			new Thread(new OpenSupportBundleRunnable(
					DeliveryFatalErrorPage.this.getContextProvider(),
					DeliveryFatalErrorPage.this.getContainer(),
					DeliveryFatalErrorPage.this.getToolkit())).start();
		}
	}

}
