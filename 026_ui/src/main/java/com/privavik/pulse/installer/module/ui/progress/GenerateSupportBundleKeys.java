/*
 * Declares the three text keys the support bundle progress screen consumes, each bound through
 * KeyMeta to a name under generate.support.bundle.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface GenerateSupportBundleKeys
	extends ConsumedKeySet
{
	@KeyMeta(name="generate.support.bundle.progress.title") //$NON-NLS-1$
	TextKey TITLE = new TextKey( );

	@KeyMeta(name="generate.support.bundle.progress.description") //$NON-NLS-1$
	TextKey DESCRIPTION = new TextKey( );

	@KeyMeta(name="generate.support.bundle.progress.message") //$NON-NLS-1$
	TextKey MESSAGE = new TextKey( );
}
