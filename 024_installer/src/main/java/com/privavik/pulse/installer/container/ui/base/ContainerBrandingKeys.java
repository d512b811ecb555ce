/*
 * Declares the text keys for the back, forward and cancel button labels, one of the key sets that
 * IShellBrandingContext lists as consumed configuration.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ContainerBrandingKeys extends ConsumedKeySet
{
	@KeyMeta( name = "button.back.label" )
	TextKey BACK = new TextKey( );
	
	@KeyMeta( name = "button.forward.label" )
	TextKey FORWARD = new TextKey( );
	
	@KeyMeta( name = "button.cancel.label" )
	TextKey CANCEL = new TextKey( );
}
