/*
 * Sets up the support bundle upload progress module. It has a page that cannot be cancelled and
 * carries @CloseWithoutCancel. It declares no @ModuleOn requirement, and the superclass
 * constructor receives its message key second.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * CodeAnalyzerIgnore
 *
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( SupportBundleUploadKeys.class )
@CloseWithoutCancel
public class SupportBundleUploadProgressModule extends AbstractProgressModule {

  public SupportBundleUploadProgressModule() {
    // Here MESSAGE fills the second slot and DESCRIPTION the third, the reverse of every other
    // module in this package.
    super( SupportBundleUploadKeys.TITLE, SupportBundleUploadKeys.MESSAGE,
           SupportBundleUploadKeys.DESCRIPTION );
  }

  @Override
  protected AbstractProgressPage createProgressPage() {
    // Swaps in NoCancelProgressPage so the page reports no cancel and a blocked shell close; the
    // three key fields are the ones the superclass constructor stored.
    return new NoCancelProgressPage( titleMessageID, subtitleMessageID,
                                     descriptionMessageID );
  }

}
