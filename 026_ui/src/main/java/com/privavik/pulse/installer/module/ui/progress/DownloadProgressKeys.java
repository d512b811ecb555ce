/*
 * Declares the three text keys the download progress screen consumes, each bound through KeyMeta
 * to a configuration name under download.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DownloadProgressKeys
	extends ConsumedKeySet
{
	@KeyMeta(name="download.progress.title") //$NON-NLS-1$
	TextKey TITLE = new TextKey( );

	@KeyMeta(name="download.progress.description") //$NON-NLS-1$
	TextKey DESCRIPTION = new TextKey( );

	@KeyMeta(name="download.progress.message") //$NON-NLS-1$
	TextKey MESSAGE = new TextKey( );
}
