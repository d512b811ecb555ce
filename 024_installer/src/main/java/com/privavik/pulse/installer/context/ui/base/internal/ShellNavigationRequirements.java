/*
 * Declares three required text keys, named button.back.label, button.forward.label and
 * button.cancel.label, for the back, forward and cancel button labels. Each is a single shared
 * TextKey instance whose KeyMeta marks it as required.
 */
package com.privavik.pulse.installer.context.ui.base.internal;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyDesc;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ShellNavigationRequirements extends ConsumedKeySet {
	@KeyMeta(name = "button.back.label", required = true)
	@KeyDesc("The title of the installer shell")
	public static final TextKey BACK = new TextKey();

	@KeyMeta(name = "button.forward.label", required = true)
	@KeyDesc("The title of the installer shell")
	public static final TextKey FORWARD = new TextKey();

	@KeyMeta(name = "button.cancel.label", required = true)
	@KeyDesc("The title of the installer shell")
	public static final TextKey CANCEL = new TextKey();
}
