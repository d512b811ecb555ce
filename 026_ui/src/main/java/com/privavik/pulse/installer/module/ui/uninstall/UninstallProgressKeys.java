/*
 * Declares the three text keys for the uninstall progress page. UninstallProgressModule passes
 * them to its progress base constructor in title, description, message order.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UninstallProgressKeys extends ConsumedKeySet {

	@KeyMeta(name = "uninstall.progress.title")
	public static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "uninstall.progress.description")
	public static final TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "uninstall.progress.message")
	public static final TextKey MESSAGE = new TextKey();

}
