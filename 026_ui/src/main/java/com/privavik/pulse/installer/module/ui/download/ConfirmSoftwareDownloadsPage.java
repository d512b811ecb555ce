/*
 * A category page with no controls of its own: both hooks are empty, so everything it shows comes
 * from the wrapper array, title key and message key passed to the superclass.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.TextKey;

import org.eclipse.swt.widgets.Composite;

public class ConfirmSoftwareDownloadsPage extends AbstractIUCategoryPage {

    public ConfirmSoftwareDownloadsPage( final ICategoryWrapper[] categoryWrappers, final TextKey titleKey,
                    final TextKey messageKey ) {
        super( categoryWrappers, titleKey, messageKey );
    }

    @Override
    protected void addControlsBefore( final Composite parent ) {
    }

    @Override
    protected void addControlsAfter( final Composite parent ) {

    }
}
