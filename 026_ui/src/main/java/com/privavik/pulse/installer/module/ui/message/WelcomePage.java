/*
 * A message page built from the welcome title and message text keys.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

public class WelcomePage
	extends AbstractMessagePage
{
	public WelcomePage( )
	{
		super( WelcomeKeys.TITLE, WelcomeKeys.MESSAGE );
	}
}
