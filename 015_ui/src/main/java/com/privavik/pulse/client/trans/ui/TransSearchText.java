/*
 * Creates a single-line, bordered text field and passes the given placeholder string to setMessage
 * right after it is built.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TransSearchText extends TransText {

	public TransSearchText(String text,
			ITransBrandingProvider brandingProvider, Composite parent,
			String placeholder) {
		super(text, brandingProvider, parent, SWT.BORDER | SWT.SINGLE);
		setMessage(placeholder);
	}
}
