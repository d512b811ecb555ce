/*
 * Declares the three text keys the error cleanup progress screen consumes, each bound through
 * KeyMeta to a name under error.cleanup.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ErrorCleanupKeys
	extends ConsumedKeySet
{
	@KeyMeta(name="error.cleanup.progress.title") //$NON-NLS-1$
	TextKey TITLE = new TextKey( );

	@KeyMeta(name="error.cleanup.progress.description") //$NON-NLS-1$
	TextKey DESCRIPTION = new TextKey( );

	@KeyMeta(name="error.cleanup.progress.message") //$NON-NLS-1$
	TextKey MESSAGE = new TextKey( );
}
