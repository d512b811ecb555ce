/*
 * Declares the title, message and quit-description keys for the incomplete-download error page.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface IncompleteDownloadKeys extends ConsumedKeySet {

	@KeyMeta(name = "incomplete.download.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "incomplete.download.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "incomplete.download.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
