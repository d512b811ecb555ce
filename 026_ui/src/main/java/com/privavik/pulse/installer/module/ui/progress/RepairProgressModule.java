/*
 * Sets up the progress module for the repair.progress keys in the GUI container. Unlike the
 * install, upgrade and validation modules, it declares no @ModuleOn requirement.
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
@ConfigurationConsumer( RepairProgressKeys.class )
public class RepairProgressModule extends AbstractProgressModule {

  public RepairProgressModule() {
    // Same title, description, message order as the sibling modules.
    super( RepairProgressKeys.TITLE, RepairProgressKeys.DESCRIPTION,
           RepairProgressKeys.MESSAGE );
  }

}
