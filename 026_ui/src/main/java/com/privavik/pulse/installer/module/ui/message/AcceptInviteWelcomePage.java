/*
 * A message page whose title and message come from AcceptInviteWelcomeKeys.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

public class AcceptInviteWelcomePage extends AbstractMessagePage {

	public AcceptInviteWelcomePage() {
		super(AcceptInviteWelcomeKeys.TITLE, AcceptInviteWelcomeKeys.MESSAGE);
	}
}
