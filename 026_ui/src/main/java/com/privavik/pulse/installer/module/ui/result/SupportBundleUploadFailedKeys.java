package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Declares the configuration text keys for the page shown when a support bundle upload fails: its
 * title and message, plus the descriptions of the retry and quit options.
 */
public interface SupportBundleUploadFailedKeys extends ConsumedKeySet {

	@KeyMeta(name = "support.bundle.upload.failed.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "support.bundle.upload.failed.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "support.bundle.upload.failed.retry.description")
	TextKey RETRY_DESCRIPTION = new TextKey();

	@KeyMeta(name = "support.bundle.upload.failed.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
