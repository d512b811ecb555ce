/*
 * Sets up the progress module for the unattended.progress keys in the GUI container. It declares
 * no @ModuleOn requirement and adds no behavior beyond AbstractProgressModule.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * CodeAnalyzerIgnore
 *
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( UnattendedProgressKeys.class )
public class UnattendedProgressModule extends AbstractProgressModule {

  public UnattendedProgressModule() {
    super( UnattendedProgressKeys.TITLE, UnattendedProgressKeys.DESCRIPTION, UnattendedProgressKeys.MESSAGE );
  }

}
