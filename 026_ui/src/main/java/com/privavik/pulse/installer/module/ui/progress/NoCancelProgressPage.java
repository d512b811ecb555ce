/*
 * Marks a generic progress page as one that cannot be cancelled and that blocks the shell from
 * closing. SupportBundleUploadProgressModule builds its page from this class.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;

/**
 * CodeAnalyzerIgnore
 *
 */
public class NoCancelProgressPage extends GenericProgressPage {

  public NoCancelProgressPage( final TextKey titleMessageID,
                               final TextKey subtitleMessageID,
                               final TextKey descriptionMessageID ) {
    super( titleMessageID, subtitleMessageID, descriptionMessageID );
  }

  @Override
  public boolean blocksShellClose() {
    return true;
  }

  @Override
  public boolean canCancel() {
    return false;
  }

}
