/*
 * Message page for a finished support bundle upload. It never reports itself complete, so it can
 * only be left through its cancel button, which is labelled Quit.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

public class SupportBundleUploadSuccessPage extends AbstractMessagePage {

	public SupportBundleUploadSuccessPage(TextKey title, TextKey message) {
		super(title, message);
	}

	@Override
	public String getCancelText() {
		return "Quit";
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public boolean canCancel() {
		return true;
	}

}
