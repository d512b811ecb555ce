/*
 * Variant of the help page that allows going back; going back hides the address and notes error
 * markers before it returns a back result.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.module.SequenceResult;

public class OfferHelpWithBackPage extends OfferHelpPage {

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public SequenceResult goBackward() {
		addressError.hide();
		notesError.hide();
		
		return SequenceResult.createBack();
	}
}
