/*
 * Declares the text keys for the fatal error page: a title, two alternative descriptions, and
 * descriptions for the details and quit options.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface FatalErrorKeys extends ConsumedKeySet {

	@KeyMeta( name="error.title" )
	TextKey TITLE = new TextKey( );
	
	@KeyMeta( name="error.description" )
	TextKey DESCRIPTION = new TextKey( );
	
	/**
	 * Chosen instead of DESCRIPTION when the support bundle context holds no bundle.
	 */
	@KeyMeta( name="error.description.without.bundle" )
	TextKey DESCRIPTION_WITHOUT_BUNDLE = new TextKey( );
	
	@KeyMeta( name="error.details.description" )
	TextKey DETAILS_DESCRIPTION = new TextKey( );
	
	@KeyMeta( name="error.quit.description" )
	TextKey QUIT_DESCRIPTION = new TextKey( );
}
