package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

/**
 * The first page of the uninstall wizard: what is about to be removed, as the configuration words
 * it; forward starts the uninstall.
 */
public class UninstallSummaryPage extends AbstractMessagePage {

	public UninstallSummaryPage() {
		super(UninstallKeys.TITLE, UninstallKeys.MESSAGE);
	}
}
