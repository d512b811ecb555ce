/*
 * An error page that treats its text as a MessageFormat pattern, filling in the current error's
 * simple description.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

import java.text.MessageFormat;

public class GenericIncompatibleErrorPage extends GenericErrorPage {

	public GenericIncompatibleErrorPage(TextKey titleKey, TextKey messageKey) {
		super(titleKey, messageKey);
	}

	/**
	 * The incoming text is the pattern and the description is argument {0}. For example, "Needs
	 * {0}" with description "Java" gives "Needs Java". MessageFormat quoting rules apply, so a
	 * single quote in the text affects the output.
	 */
	@Override
	protected String handleParameterizationIfNeeded(String key) {
		IUnexpectedErrorContext errorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
		return MessageFormat.format(key, errorContext.getSimpleErrorDescription());
	}

}
