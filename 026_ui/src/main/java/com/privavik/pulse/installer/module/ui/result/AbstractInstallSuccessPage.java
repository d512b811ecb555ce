package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;

/**
 * The finish page for a successful installation.
 */

public abstract class AbstractInstallSuccessPage extends TitledContentPage {

	/**
	 * Creates an instance of AbstractInstallSuccessPage
	 */
	public AbstractInstallSuccessPage( TextKey titleKey ) {
		super( titleKey );
	}
	
	/**
	 * Subclasses decide whether launching should follow this page.
	 */
	public abstract boolean shouldLaunch( );

}
