/*
 * Declares the three text keys the applicability progress screen consumes, each bound through
 * KeyMeta to a name under eclipse.applicability.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface EclipseApplicabilityProgressKeys
	extends ConsumedKeySet
{
	@KeyMeta(name="eclipse.applicability.progress.title") //$NON-NLS-1$
	TextKey TITLE = new TextKey( );

	@KeyMeta(name="eclipse.applicability.progress.description") //$NON-NLS-1$
	TextKey DESCRIPTION = new TextKey( );

	@KeyMeta(name="eclipse.applicability.progress.message") //$NON-NLS-1$
	TextKey MESSAGE = new TextKey( );
}
